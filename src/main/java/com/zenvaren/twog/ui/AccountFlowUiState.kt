/*
 * Immutable account flow screen state that starts at the EMAIL stage, idle, with no mode, request
 * or messages.
 */
package com.zenvaren.twog.ui

import com.zenvaren.twog.account.AccountMode

data class AccountFlowUiState(
    val mode: AccountMode? = null,
    val stage: AccountFlowStage = AccountFlowStage.EMAIL,
    val requestId: String? = null,
    val expiresInSeconds: Int = 0,
    val busy: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
)
