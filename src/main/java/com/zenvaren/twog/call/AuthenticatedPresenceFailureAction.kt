/*
 * Gives the two outcomes that AuthenticatedPresenceRecovery.actionFor chooses between.
 */
package com.zenvaren.twog.call

enum class AuthenticatedPresenceFailureAction {
    RESTART_FRESH_SESSION,
    PRESERVE_IDENTITY_AND_REQUIRE_ACCOUNT_RECOVERY,
}
