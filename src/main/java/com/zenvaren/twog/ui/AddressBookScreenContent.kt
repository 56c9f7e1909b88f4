/*
 * Builds the address book screen as a callable object. invoke lays out the active-call panel, the
 * name and user-code fields and the saved contacts, and every action goes straight to
 * CallViewModel. The contact name is local saveable state. The user-code field reads
 * state.peerUserCode and writes through setPeerUserCode, so it reflects the view model's value.
 * The state objects are fixed at construction, so the screen shows the values it was built with.
 */
package com.zenvaren.twog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvaren.twog.call.AuthenticatedCallUiState

internal class AddressBookScreenContent(
    private val state: FoundationUiState,
    private val callState: AuthenticatedCallUiState,
    private val viewModel: CallViewModel,
) {
	@Composable
	operator fun invoke(padding: PaddingValues) {
		// Nothing here clears the name after a save, so it stays in the field until it is edited.
		var name by rememberSaveable { mutableStateOf("") }
		Column(
			modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 18.dp)
				.verticalScroll(rememberScrollState()),
			verticalArrangement = Arrangement.spacedBy(10.dp)
		) {
			ActiveCall(callState, state, viewModel)
			Text("Address book", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
			OutlinedTextField(
				value = name,
				onValueChange = { name = it },
				label = { Text("Contact name") },
				singleLine = true,
				modifier = Modifier.fillMaxWidth()
			)
			OutlinedTextField(
				value = state.peerUserCode,
				onValueChange = viewModel::setPeerUserCode,
				label = { Text("H2G user code") },
				singleLine = true,
				modifier = Modifier.fillMaxWidth()
			)
			Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
				// Save and Call code both read the user code from state rather than a local copy,
				// so they act on the value the view model holds after setPeerUserCode.
				Button(onClick = { viewModel.saveContact(name, state.peerUserCode) }) { Text("Save contact") }
				OutlinedButton(onClick = { viewModel.stageCallTo(state.peerUserCode) }) { Text("Call code") }
			}
			state.contactError?.let { ErrorText(it) }
			state.callError?.let { ErrorText(it) }
			if (state.contacts.isEmpty()) Text("No contacts saved")
			for (contact in state.contacts) {
				Row(
					modifier = Modifier.fillMaxWidth(),
					horizontalArrangement = Arrangement.spacedBy(8.dp),
					verticalAlignment = Alignment.CenterVertically
				) {
					// The text column has weight 1, so the name and code take whatever width the
					// two buttons leave.
					Column(Modifier.weight(1f)) {
						Text(contact.name)
						Text(contact.userCode, style = MaterialTheme.typography.bodySmall)
					}
					Button(onClick = { viewModel.stageCallTo(contact.userCode) }) { Text("Call") }
					OutlinedButton(onClick = { viewModel.removeContact(contact.userCode) }) { Text("Remove") }
				}
			}
		}
	}
}
