/*
 * Builds the scrollable settings column for calls. It covers the call media profile, the video
 * frame rate, the microphone policy, airplane mode, background reception and account settings.
 * Every value shown comes from the FoundationUiState held by the class, and every chip click is
 * forwarded to a CallViewModel setter, so a selection changes on screen only when a newer state is
 * recomposed. The call-profile chips lock while the debug loopback is running, and the video and
 * microphone chips also depend on the chosen media mode. The battery-exemption flag is the only
 * local state, and it is refreshed on each resume.
 */
package com.zenvaren.twog.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zenvaren.twog.call.BatteryOptimizationExemption
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.FIXED_CALL_VIDEO_FPS
import com.zenvaren.twog.core.MicrophoneMode
import com.zenvaren.twog.network.debugAudioBitrateKbpsFor

/**
 * invoke reads state as captured at construction, so the screen stays current only if this
 * instance is built again with the newer state.
 */
internal class ConfigurationScreenContent(
    private val state: FoundationUiState,
    private val context: Context,
    private val viewModel: CallViewModel,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val surfaceRenderer: LatestFrameSurfaceRenderer,
    private val accountRecovery: MutableState<Boolean>
) {
	@Composable
	operator fun invoke(padding: PaddingValues) {
		// The scaffold padding is applied before the 18 dp inset, and verticalScroll comes last so
		// scrolling happens inside both paddings.
		Column(
			modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 18.dp)
				.verticalScroll(rememberScrollState()),
			verticalArrangement = Arrangement.spacedBy(14.dp)
		) {
			Text(
				"Fixed call profile",
				fontWeight = FontWeight.Bold,
				style = MaterialTheme.typography.titleMedium
			)

			// chunked(2) lays the media modes out two per row, so the four modes give two rows of 2.
			// An odd count always leaves a single chip in the last row.
			for (modes in CallMediaMode.entries.chunked(2)) {
				Row(
					modifier = Modifier.fillMaxWidth(),
					horizontalArrangement = Arrangement.spacedBy(8.dp)
				) {
					for (mode in modes) {
						val selected: Boolean = state.debugLoopback.mediaMode == mode
						// A running loopback freezes the mode choice; the current mode still shows
						// as selected, just greyed out.
						val enabled: Boolean = !state.debugLoopback.running
						FilterChip(
							selected = selected,
							onClick = { viewModel.setDebugMediaMode(mode) },
							label = {
								Text(
									text = mode.label,
									style = MaterialTheme.typography.labelLarge,
									maxLines = 2,
									overflow = TextOverflow.Ellipsis
								)
							},
							modifier = Modifier.weight(1.0f),
							enabled = enabled
						)
					}
					// Keep a lone chip at half width
					if (modes.size == 1) {
						// The weighted spacer takes the empty second slot, so a single chip in a
						// row keeps the same width as chips in full rows.
						Spacer(Modifier.weight(1.0f))
					}
				}
			}

			// The bitrate is recomputed from the current media mode on every recomposition, so it
			// follows the selected chip.
			Text(
				"Audio: ${debugAudioBitrateKbpsFor(state.debugLoopback.mediaMode)} kbit/s compressed Ogg/Opus",
				style = MaterialTheme.typography.bodySmall
			)

			Text("Video frame rate")
			Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
				for (frameRate in FIXED_CALL_VIDEO_FPS) {
					val selected: Boolean = state.debugLoopback.videoTransmitFps == frameRate
					// Frame-rate chips unlock only for video modes with no loopback running; in
					// audio-only modes the stored rate stays visibly selected but inert.
					val enabled: Boolean = state.debugLoopback.mediaMode.hasVideo && !state.debugLoopback.running
					FilterChip(
						selected = selected,
						onClick = { viewModel.setDebugVideoTransmitFps(frameRate) },
						label = {
							Text(
								text = frameRate.toString(),
								style = MaterialTheme.typography.labelLarge,
								maxLines = 1
							)
						},
						enabled = enabled
					)
				}
			}

			Text("Microphone policy")
			Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
				for (mode in MicrophoneMode.entries) {
					val selected: Boolean = state.debugLoopback.microphoneMode == mode
					// Modes that require hold-to-talk lock these chips whatever microphoneMode
					// holds, and the text below explains why.
					val enabled: Boolean = !state.debugLoopback.running && !state.debugLoopback.mediaMode.requiresHoldToTalk
					FilterChip(
						selected = selected,
						onClick = { viewModel.setDebugMicrophoneMode(mode) },
						label = {
							Text(
								text = mode.label,
								style = MaterialTheme.typography.labelLarge,
								maxLines = 1
							)
						},
						enabled = enabled
					)
				}
			}

			// This text follows the same requiresHoldToTalk flag that disables the microphone
			// chips, so the explanation always matches the enabled state.
			Text(
				if (state.debugLoopback.mediaMode.requiresHoldToTalk)
					"Extra2G always uses hold-to-talk. The microphone opens only while the physical control is held."
				else
					"Open microphone or hold-to-talk is fixed before the call. Both users may speak simultaneously.",
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.bodySmall
			)

			HorizontalDivider()

			Text(
				"Airplane mode",
				fontWeight = FontWeight.Bold,
				style = MaterialTheme.typography.titleMedium
			)
			Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
				// Both chips read the same boolean, so exactly one is ever selected. Clicking the
				// selected chip still calls the setter with the unchanged value.
				FilterChip(
					selected = state.airplaneMode,
					onClick = { viewModel.setAirplaneMode(true) },
					label = { Text("On") }
				)
				FilterChip(
					selected = !state.airplaneMode,
					onClick = { viewModel.setAirplaneMode(false) },
					label = { Text("Off") }
				)
			}

			Text(
				"With airplane mode on you appear disconnected from the network: authenticated calling stops, your presence is removed and nobody can reach you until you turn it off.",
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.bodySmall
			)

			HorizontalDivider()

			Text(
				"Background call reception",
				fontWeight = FontWeight.Bold,
				style = MaterialTheme.typography.titleMedium
			)

			// remember has no key, so the check runs once when this enters composition; after
			// that, only the resume observer updates it.
			var granted by remember { mutableStateOf(BatteryOptimizationExemption.isGranted(context)) }
			val lifecycleOwner = LocalLifecycleOwner.current
			DisposableEffect(lifecycleOwner) {
				// Re-check the exemption each time the screen resumes
				val observer = LifecycleEventObserver { _, event ->
					if (event == Lifecycle.Event.ON_RESUME) {
						// Writing the state triggers recomposition, which swaps between the
						// granted text and the request button.
						granted = BatteryOptimizationExemption.isGranted(context)
					}
				}
				// A newly added observer is brought up to the lifecycle's current state, so an
				// already resumed screen also gets an ON_RESUME check.
				lifecycleOwner.lifecycle.addObserver(observer)
				// Removing the observer on dispose, or when lifecycleOwner changes, stops an old
				// observer from writing granted after this content has left.
				onDispose {
					lifecycleOwner.lifecycle.removeObserver(observer)
				}
			}

			if (granted) {
				Text(
					"Battery optimization is off for this app: calls keep arriving even after the screen has been off for a long time.",
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodySmall
				)
			} else {
				Text(
					"After a while with the screen off Android can suspend this app's network to save battery: callers would see you as offline and calls would not arrive. Allow background reception and confirm the system dialog.",
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodySmall
				)
				// request returns no result here; a new grant is only noticed by the ON_RESUME
				// check after the user comes back from the system dialog.
				Button(
					onClick = { BatteryOptimizationExemption.request(context) },
					modifier = Modifier.fillMaxWidth()
				) {
					Text("Allow background reception")
				}
			}

			// The first callback clears the shared accountRecovery flag and the second sets it, so
			// whoever owns that MutableState sees the change.
			AccountConfiguration(
				state,
				{ accountRecovery.value = false },
				{ accountRecovery.value = true }
			)
			// Trailing space lets the last item scroll clear of the bottom edge.
			Spacer(Modifier.height(28.dp))
		}
	}
}
