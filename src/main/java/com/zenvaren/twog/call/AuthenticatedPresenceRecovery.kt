/*
 * Chooses a recovery action after a presence failure and computes how much reconnect time an
 * active call has left.
 */
package com.zenvaren.twog.call

object AuthenticatedPresenceRecovery {
    /**
     * A 35-second window, counted from the last authenticated elapsed time.
     */
    const val MAX_ACTIVE_CALL_RECONNECT_AGE_MS: Long = 35_000L

    fun actionFor(recoveryRequired: Boolean): AuthenticatedPresenceFailureAction =
        if (recoveryRequired) {
            AuthenticatedPresenceFailureAction.PRESERVE_IDENTITY_AND_REQUIRE_ACCOUNT_RECOVERY
        } else {
            AuthenticatedPresenceFailureAction.RESTART_FRESH_SESSION
        }

    /**
     * Returns how much reconnect grace remains after an existing active call
     * loses authenticated presence.
     */
    fun callReconnectGraceRemainingMs(
        nowElapsedMs: Long,
        lastAuthenticatedElapsedMs: Long,
    ): Long {
        // A last time of zero or less, or a clock reading before it, gives no grace.
        if (lastAuthenticatedElapsedMs <= 0L || nowElapsedMs < lastAuthenticatedElapsedMs) return 0L
        // For example, last 10_000 and now 30_000 give 15_000, while now 50_000 clamps to 0.
        return (lastAuthenticatedElapsedMs + MAX_ACTIVE_CALL_RECONNECT_AGE_MS - nowElapsedMs)
            .coerceAtLeast(0L)
    }
}
