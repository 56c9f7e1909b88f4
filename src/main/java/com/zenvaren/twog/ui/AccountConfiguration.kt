/*
 * Renders the account section from FoundationUiState alone and holds no state of its own. Both
 * buttons only invoke the callbacks, so whatever follows a tap is up to the caller.
 */
package com.zenvaren.twog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The account section of the configuration screen: the stored identity (user code, device, epoch,
 * Keystore status) and the two choices. [onCreate] chooses creating an account, [onRecover]
 * recovering one; the account flow then runs in that mode.
 */
@Composable
internal fun AccountConfiguration(state: FoundationUiState, onCreate: () -> Unit, onRecover: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider()
        Text("Account", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text("User code: ${state.assignedUserCode ?: "none yet"}")
        // The device and epoch lines appear only once a user code is assigned. Before that, the
        // section shows "none yet" and neither value is displayed.
        if (state.assignedUserCode != null) {
            Text("Device: ${state.deviceId}", style = MaterialTheme.typography.bodySmall)
            Text("Identity epoch: ${state.identityEpoch}", style = MaterialTheme.typography.bodySmall)
        }
        Text(
            state.identityStatus,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The error line is drawn only when identityError is non-null, in the error colour, below
        // the status line that is always shown.
        state.identityError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons have weight 1, so they split the row's width equally. Neither is ever
            // disabled here, so a tap still reaches its callback while an account flow is running.
            Button(onClick = onCreate, modifier = Modifier.weight(1.0f)) {
                Text("Create account")
            }
            OutlinedButton(onClick = onRecover, modifier = Modifier.weight(1.0f)) {
                Text("Recover account")
            }
        }
    }
}
