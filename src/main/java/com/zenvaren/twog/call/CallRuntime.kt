/*
 * Keeps one shared call UI state in a StateFlow that readers observe and writers replace through
 * set, update or updateProgress. The last two retry compare-and-set loops, so a concurrent write
 * is not lost. Two renderers live beside the state for the whole process.
 */
package com.zenvaren.twog.call

import com.zenvaren.twog.network.DebugLoopbackProgress
import com.zenvaren.twog.ui.LatestFrameSurfaceRenderer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide holder of the call UI state and the frame renderers. */
object CallRuntime {
    private val mutableState = MutableStateFlow(AuthenticatedCallUiState())
    val state: StateFlow<AuthenticatedCallUiState> = mutableState.asStateFlow()
    val surfaceRenderer: LatestFrameSurfaceRenderer = LatestFrameSurfaceRenderer()
    val selfViewRenderer: LatestFrameSurfaceRenderer = LatestFrameSurfaceRenderer()

    /**
     * Overwrites without checking, so any write made since the caller last read the state is
     * discarded.
     */
    internal fun set(value: AuthenticatedCallUiState) {
        mutableState.value = value
    }

    /**
     * If another writer wins the race, transform runs again on the newer value, so it may run
     * several times and should have no side effects.
     */
    internal fun update(transform: (AuthenticatedCallUiState) -> AuthenticatedCallUiState) {
        while (true) {
            val previous = mutableState.value
            val next = transform(previous)
            if (mutableState.compareAndSet(previous, next)) return
        }
    }

    internal fun updateProgress(progress: DebugLoopbackProgress) {
        while (true) {
            val previous = mutableState.value
            // Progress arriving in any other phase, such as after the call has left media setup or
            // active, is dropped rather than written into that state.
            if (previous.phase != AuthenticatedCallPhase.ACTIVE &&
                previous.phase != AuthenticatedCallPhase.ESTABLISHING_MEDIA
            ) {
                return
            }
            // Only the microphone flags, packet and frame counters and age values are taken from
            // progress; phase and every other field keep their current values.
            val next = previous.copy(
                microphonePushToTalkOpen = progress.microphonePushToTalkOpen,
                microphoneEchoControl = progress.microphoneEchoControl,
                imageFramesSent = progress.imageFramesSent,
                imageFramesReceived = progress.imageFramesReceived,
                audioPacketsSent = progress.audioPacketsSent,
                audioPacketsReceived = progress.audioPacketsReceived,
                audioPacketsPlayed = progress.audioPacketsPlayed,
                latestVideoFrameAgeMs = progress.latestVideoFrameAgeMs,
                latestAudioNetworkAgeMs = progress.latestAudioNetworkAgeMs,
            )
            if (mutableState.compareAndSet(previous, next)) return
        }
    }
}
