/*
 * Draws the scrollable main screen from one FoundationUiState snapshot, the call state and the
 * media permission state, and wires each button to a CallViewModel method. The class only stores
 * its inputs. Rendering happens in invoke, so a caller builds a fresh instance with current state
 * on each recomposition. ActiveCall puts the call screen at the top unless the call phase is
 * STOPPED. The identity, native core, relay, presence test and loopback test sections follow, each
 * showing its status text and an ErrorText when its error field is set. Actions that need an
 * account are disabled while no user code is assigned.
 */
package com.zenvaren.twog.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvaren.twog.call.AuthenticatedCallPhase
import com.zenvaren.twog.call.AuthenticatedCallUiState
import com.zenvaren.twog.core.MicrophoneMode

internal class MainScreenContent(
    private val state: FoundationUiState,
    private val callState: AuthenticatedCallUiState,
    private val viewModel: CallViewModel,
    private val permissions: MediaPermissionState,
) {
	@Composable
	operator fun invoke(padding: PaddingValues) {
		// The scaffold padding comes before the horizontal inset and the scroll, so the scrolling
		// area itself stays clear of the bars.
		Column(
			modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 18.dp)
				.verticalScroll(rememberScrollState()),
			verticalArrangement = Arrangement.spacedBy(10.dp)
		) {
			ActiveCall(callState, state, viewModel)

			Title("Identity")
			// A null user code shows the placeholder, and the relay check and presence test
			// buttons below stay disabled.
			Text("User code: ${state.assignedUserCode ?: "no account yet"}")
			state.deviceId?.let { Text("Device: $it", style = MaterialTheme.typography.bodySmall) }
			state.identityEpoch?.let { Text("Identity epoch: $it") }
			Text("Keystore: ${state.identityStatus}")
			state.identityError?.let { ErrorText(it) }

			HorizontalDivider()
			Title("Native core")
			Text(state.nativeLabel)
			state.nativeError?.let { ErrorText(it) }
			// The self-test can run only once the view model reports the native core ready.
			Button(onClick = viewModel::runNativeSelfTest, enabled = state.nativeReady) { Text("Run native self-test") }
			Text("Self-test: ${state.nativeSelfTests}")

			HorizontalDivider()
			Title("Relay")
			OutlinedTextField(
				value = state.relayUri,
				onValueChange = viewModel::setRelayUri,
				label = { Text("Relay URI") },
				singleLine = true,
				modifier = Modifier.fillMaxWidth()
			)
			// Verification needs an account, so the button is enabled only when a user code is
			// assigned.
			Button(onClick = viewModel::verifyRelayIdentity, enabled = state.assignedUserCode != null) {
				Text("Verify relay identity")
			}
			Text(state.identityLifecycleStatus)
			state.relayIdentityError?.let { ErrorText(it) }

			HorizontalDivider()
			Title("Persistent presence test")
			val presence = state.debugPresence
			// While the test runs only Stop and the countdown show; Start is shown otherwise and
			// is also gated on having an account.
			if (presence.running) {
				OutlinedButton(onClick = viewModel::stopDebugPresenceTest) { Text("Stop presence test") }
				Text("${presence.remainingSeconds} s remaining")
			} else {
				Button(onClick = viewModel::startDebugPresenceTest, enabled = state.assignedUserCode != null) {
					Text("Start presence test")
				}
			}
			Text(presence.statusMessage)
			Text(
				"Registrations ${presence.successfulRegistrations}, refreshes ${presence.successfulRefreshes}, " +
					"reconnects ${presence.reconnects}, network change ${if (presence.networkTransitionSeen) "seen" else "not seen"}",
				style = MaterialTheme.typography.bodySmall
			)
			presence.errorMessage?.let { ErrorText(it) }

			HorizontalDivider()
			Title("Network loopback test")
			val loopback = state.debugLoopback
			// The grant button stays until both camera and microphone are granted; the loopback
			// button below is not gated on them.
			if (!permissions.allGranted) {
				OutlinedButton(onClick = permissions.request) { Text("Allow camera and microphone") }
			}
			if (loopback.running) {
				OutlinedButton(onClick = viewModel::stopDebugNetworkLoopback) { Text("Stop loopback") }
			} else {
				// The label shows the current media mode, so the user sees which mode the run will
				// use.
				Button(onClick = viewModel::runDebugNetworkLoopback) { Text("Run loopback (${loopback.mediaMode.label})") }
			}
			Text(loopback.statusMessage)
			loopback.errorMessage?.let { ErrorText(it) }
			Text(
				"Frames sent ${loopback.imageFramesSent}, received ${loopback.imageFramesReceived}; " +
					"audio sent ${loopback.audioPacketsSent}, received ${loopback.audioPacketsReceived}, " +
					"played ${loopback.audioPacketsPlayed}; microphone blocked ${loopback.microphoneFramesBlocked}; " +
					"round trip ${loopback.averageRoundTripMs} ms (p95 ${loopback.p95RoundTripMs} ms), " +
					"loss ${loopback.packetLossPercent} %; echo control ${loopback.microphoneEchoControl}",
				style = MaterialTheme.typography.bodySmall
			)
			// The hold-to-talk control appears only during a running loopback in HOLD_TO_TALK
			// mode, and it is told whether the mode lacks video.
			if (loopback.running && loopback.microphoneMode == MicrophoneMode.HOLD_TO_TALK) {
				HoldToTalk(!loopback.mediaMode.hasVideo, viewModel::setDebugMicrophoneButtonPressed)
			}
			if (loopback.running && loopback.mediaMode.hasVideo) {
				// One zoom value, derived from the mode and the stored zoom fraction, is applied
				// to both surfaces so they match.
				val zoom = displayZoomFor(loopback.mediaMode, state.videoZoomFraction)
				Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
					// The remote view takes two thirds of the row at 4:3, and the self view takes
					// one third at 3:4.
					RendererSurface(viewModel.loopbackSurfaceRenderer, zoom, Modifier.weight(2f).aspectRatio(4f / 3f))
					RendererSurface(viewModel.selfViewRenderer, zoom, Modifier.weight(1f).aspectRatio(3f / 4f))
				}
			}
		}
	}
}

/** The call screen, while presence or a call runs, on the view model's handlers. */
@Composable
internal fun ActiveCall(callState: AuthenticatedCallUiState, state: FoundationUiState, viewModel: CallViewModel) {
	// When the call is STOPPED nothing is drawn, not even the divider, so the screen starts
	// directly with the identity section.
	if (callState.phase == AuthenticatedCallPhase.STOPPED) return
	CallScreen(
		state = callState,
		videoZoomFraction = state.videoZoomFraction,
		surfaceRenderer = viewModel.loopbackSurfaceRenderer,
		selfViewRenderer = viewModel.selfViewRenderer,
		onAccept = viewModel::acceptIncomingCall,
		onDecline = viewModel::declineIncomingCall,
		onHangUp = viewModel::hangUpAuthenticatedCall,
		onPushToTalk = viewModel::setCallMicrophoneButtonPressed,
		onFlipCamera = viewModel::flipCallCamera,
		onZoomChange = viewModel::setVideoZoomFraction
	)
	// The divider follows the call screen only when the call screen is shown.
	HorizontalDivider()
}

@Composable
private fun Title(text: String) {
	Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun ErrorText(text: String) {
	// The error color and small body text mark a message as an error in every section.
	Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}
