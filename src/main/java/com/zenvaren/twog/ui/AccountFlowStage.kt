/*
 * Steps of the account flow, in order: email, OTP, complete.
 */
package com.zenvaren.twog.ui

enum class AccountFlowStage {
    EMAIL,
    OTP,
    COMPLETE,
}
