package com.zenvaren.twog.network

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Switches audio to communication mode on the built-in speaker and restores
 * the previous mode when closed.
 */
internal class CallAudioRoute(private val operations: CommunicationRouteOperations) : AutoCloseable {
    private var savedMode = CallAudioRouteModes.MODE_NORMAL
    private val closed = AtomicBoolean(false)
    private val state = AtomicReference(CallAudioRoutePolicy.MEDIA)

    fun apply(): CallAudioRouteState {
        // After close, apply changes nothing and returns the media state set by close.
        if (closed.get()) return state.get()
        // Saved before switching so close, or a failed route, can restore the caller's mode; a
        // repeated apply keeps the mode saved before communication mode began.
        if (!state.get().voiceCommunicationActive) savedMode = operations.currentMode
        operations.setMode(CallAudioRouteModes.MODE_IN_COMMUNICATION)
        val speakerDeviceAvailable = operations.hasBuiltinSpeaker()
        val speakerRouteVerified = speakerDeviceAvailable &&
            operations.selectSpeakerRoute() &&
            operations.isSpeakerRouteActive()
        val routeState = CallAudioRoutePolicy.decide(
            speakerDeviceAvailable = speakerDeviceAvailable,
            speakerRouteVerified = speakerRouteVerified,
        )
        // An unverified speaker route undoes communication mode at once, leaving media state so
        // close skips the restore.
        if (!routeState.voiceCommunicationActive) {
            operations.clearSpeakerRoute()
            operations.setMode(savedMode)
        }
        state.set(routeState)
        return routeState
    }

    override fun close() {
        // Only the first close does anything; later calls return.
        if (!closed.compareAndSet(false, true)) return
        runCatching { operations.clearSpeakerRoute() }
        // The mode is restored only if apply left communication active.
        if (state.get().voiceCommunicationActive) {
            runCatching { operations.setMode(savedMode) }
        }
        state.set(CallAudioRoutePolicy.MEDIA)
    }
}
