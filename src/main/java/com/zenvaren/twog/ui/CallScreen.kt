/*
 * Lays out a call from AuthenticatedCallUiState: a text summary, media counters, an optional video
 * area and zoom slider, a hold-to-talk control and the call buttons. CallUiPolicy.overlaysFor
 * chooses most optional parts from the phase and the offer, while the counters, the hold-to-talk
 * fallback and the answer buttons test the phase directly. RendererSurface attaches each
 * LatestFrameSurfaceRenderer to a SurfaceView while it is in the layout and pushes the zoom after
 * every composition. User input only calls the callbacks.
 */
package com.zenvaren.twog.ui

import android.view.SurfaceView
import androidx.annotation.DrawableRes
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zenvaren.twog.R
import com.zenvaren.twog.call.AuthenticatedCallPhase
import com.zenvaren.twog.call.AuthenticatedCallUiState
import com.zenvaren.twog.call.CallUiPolicy
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.MicrophoneMode

/**
 * The call: phase, peer, status and media counters, the answer and hang-up controls, and the
 * overlays [CallUiPolicy] decides, with the peer's video and the self view drawn by the renderers.
 */
@Composable
fun CallScreen(
    state: AuthenticatedCallUiState,
    videoZoomFraction: Float,
    surfaceRenderer: LatestFrameSurfaceRenderer,
    selfViewRenderer: LatestFrameSurfaceRenderer,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onHangUp: () -> Unit,
    onPushToTalk: (Boolean) -> Unit,
    onFlipCamera: () -> Unit,
    onZoomChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val overlays = CallUiPolicy.overlaysFor(state.phase, state.offer)
    // Without an offer, the mode falls back to ONLY_AUDIO, and that is the mode passed to
    // displayZoomFor.
    val mode = state.offer?.mode ?: CallMediaMode.ONLY_AUDIO
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Call: ${state.phase}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        state.peerUserCode?.let { Text("Peer: $it") }
        state.callId?.let { Text("Call id: $it", style = MaterialTheme.typography.bodySmall) }
        // A null fps prints as "0 fps".
        state.offer?.let { Text("Profile: ${it.mode.label}, ${it.fps ?: 0} fps, ${it.microphoneMode.label}") }
        Text(state.status)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (overlays.showConnectingIndicator) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                Text("Connecting…")
            }
        }
        if (overlays.showSelfView) {
            // The peer's view fills this 4:3 box and the self view is drawn second, so it lies on
            // top in the bottom-right corner. Both surfaces sit inside the showSelfView check, so
            // the peer's video is hidden too whenever that flag is false.
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f)) {
                RendererSurface(surfaceRenderer, displayZoomFor(mode, videoZoomFraction), Modifier.fillMaxSize())
                RendererSurface(
                    selfViewRenderer,
                    displayZoomFor(mode, videoZoomFraction),
                    Modifier.width(96.dp).aspectRatio(3f / 4f).align(Alignment.BottomEnd).padding(6.dp),
                )
            }
        }
        if (overlays.showZoomSlider) {
            Text("Zoom")
            Slider(
                value = videoZoomFraction,
                onValueChange = onZoomChange,
                valueRange = VIDEO_ZOOM_FRACTION_MIN..VIDEO_ZOOM_FRACTION_MAX,
            )
        }
        if (state.phase == AuthenticatedCallPhase.ACTIVE || state.phase == AuthenticatedCallPhase.ESTABLISHING_MEDIA) {
            Text(
                "Video frames sent ${state.imageFramesSent}, received ${state.imageFramesReceived} " +
                    "(latest ${state.latestVideoFrameAgeMs} ms)",
            )
            Text(
                "Audio packets sent ${state.audioPacketsSent}, received ${state.audioPacketsReceived}, " +
                    "played ${state.audioPacketsPlayed} (latest ${state.latestAudioNetworkAgeMs} ms)",
            )
            Text(
                "Microphone ${if (state.microphonePushToTalkOpen) "open" else "closed"} · ${state.microphoneEchoControl}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The vintage microphone is the audio-only overlay; video calls in hold-to-talk get the
        // same control without it.
        val holdToTalk = state.phase == AuthenticatedCallPhase.ACTIVE &&
            state.offer?.microphoneMode == MicrophoneMode.HOLD_TO_TALK
        // When both conditions hold, the control is drawn only once, and the vintage icon appears
        // only if the overlay asks for it.
        if (overlays.showVintageMicrophone || holdToTalk) HoldToTalk(overlays.showVintageMicrophone, onPushToTalk)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Ringing takes precedence: an incoming call shows Accept and Decline, never Hang up,
            // even when hasCall is true.
            if (state.phase == AuthenticatedCallPhase.INCOMING_RINGING) {
                CallButton(R.drawable.ic_phone_call, "Accept", onAccept)
                CallButton(R.drawable.ic_phone_hangup, "Decline", onDecline)
            } else if (state.hasCall) {
                CallButton(R.drawable.ic_phone_hangup, "Hang up", onHangUp)
            }
            if (overlays.showFlipCameraButton) CallButton(R.drawable.ic_camera_flip, "Flip", onFlipCamera)
        }
    }
}

/** A control that reports true while it is held and false once it is released. */
@Composable
internal fun HoldToTalk(vintageMicrophone: Boolean, onPushToTalk: (Boolean) -> Unit) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().pointerInput(onPushToTalk) {
            // tryAwaitRelease returns whether the press ends in a release or a cancel, so a
            // cancelled gesture still reports false afterwards.
            detectTapGestures(onPress = {
                onPushToTalk(true)
                tryAwaitRelease()
                onPushToTalk(false)
            })
        },
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (vintageMicrophone) {
                Icon(painterResource(R.drawable.ic_microphone_vintage), null, Modifier.size(32.dp), tint = Color.Unspecified)
            }
            Text("Hold to talk")
        }
    }
}

@Composable
private fun CallButton(@DrawableRes icon: Int, label: String, onClick: () -> Unit) {
    Button(onClick = onClick) {
        // A tint of Unspecified keeps the drawable's own colours. The icon has no content
        // description, so the label text is what names the action.
        Icon(painterResource(icon), null, Modifier.size(20.dp), tint = Color.Unspecified)
        Text(label, modifier = Modifier.padding(start = 6.dp))
    }
}

/** A SurfaceView the renderer draws on while it is shown, at the given display zoom. */
@Composable
internal fun RendererSurface(renderer: LatestFrameSurfaceRenderer, zoom: Float, modifier: Modifier) {
    // SideEffect runs after every successful composition, so the zoom is applied again each time,
    // even when it has not changed.
    SideEffect { renderer.setZoomMultiplier(zoom) }
    AndroidView(
        factory = { context -> SurfaceView(context).also(renderer::attach) },
        modifier = modifier,
        onRelease = { view -> renderer.detach(view) },
    )
}
