/*
 * Drives the e-mail and one-time-code steps of account creation or recovery from
 * FoundationUiState.accountFlow. The stage chooses which input is shown, and each button sends the
 * typed text plus a recovery flag back through a callback. The typed e-mail and code live in
 * saveable local state, so they survive recreation, while busy, stage, status and error come from
 * the flow state and are never changed here. Every input and button is disabled while the flow is
 * busy.
 */
package com.zenvaren.twog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenvaren.twog.account.AccountMode

/**
 * The account flow in the mode the view model started it in (RECOVER recovers, otherwise it
 * creates): e-mail, then the mailed six-digit code, then the resulting user code, with the flow's
 * status and error. The callbacks are the view model's requestAccountCode, verifyAccountCode,
 * restartAccountFlow and cancelAccountFlow.
 */
@Composable
internal fun AccountFlow(
    state: FoundationUiState,
    onRequestCode: (email: String, recovery: Boolean) -> Unit,
    onVerifyCode: (otp: String, recovery: Boolean) -> Unit,
    onRestart: (recovery: Boolean) -> Unit,
    onCancel: () -> Unit
) {
    val flow = state.accountFlow
    // Any mode other than RECOVER counts as creation, and this flag is passed along with every
    // callback.
    val recovery = flow.mode == AccountMode.RECOVER
    // The e-mail has no key, so it survives a new request ID and is still available to the message
    // in the OTP stage.
    var email by rememberSaveable { mutableStateOf("") }
    // A new request ID clears the code typed for the previous one.
    var otp by rememberSaveable(flow.requestId) { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            if (recovery) "Recover account" else "Create account",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        when (flow.stage) {
            AccountFlowStage.EMAIL -> {
                FieldAndButton(email, { email = it }, "E-mail", KeyboardType.Email, !flow.busy, "Send code") {
                    onRequestCode(email.trim(), recovery)
                }
            }
            AccountFlowStage.OTP -> {
                Text(
                    "Code sent to $email, valid for ${flow.expiresInSeconds} s.",
                    style = MaterialTheme.typography.bodySmall
                )
                FieldAndButton(otp, { otp = it }, "Six-digit code", KeyboardType.NumberPassword, !flow.busy, "Verify") {
                    onVerifyCode(otp.trim(), recovery)
                }
                TextButton(onClick = { onRestart(recovery) }, enabled = !flow.busy) {
                    Text("Start again")
                }
            }
            // If assignedUserCode is still null at this stage, the string template prints the word
            // null.
            AccountFlowStage.COMPLETE -> Text(
                "Your user code: ${state.assignedUserCode}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        }
        flow.statusMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        flow.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onCancel, enabled = !flow.busy) {
            Text(if (flow.stage == AccountFlowStage.COMPLETE) "Done" else "Cancel")
        }
    }
}

/**
 * The field and its button share one enabled flag, so the busy state locks both of them together.
 */
@Composable
private fun FieldAndButton(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    enabled: Boolean,
    buttonText: String,
    onClick: () -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text(buttonText)
    }
}
