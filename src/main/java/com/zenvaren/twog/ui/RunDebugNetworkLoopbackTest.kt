/*
 * Builds a deferred suspend action that runs a network loopback diagnostic against a relay and
 * writes the outcome into the view model's debugLoopback state. Progress goes through
 * updateLoopbackProgress while the test runs. On success every result counter is copied into
 * state. On failure the state records either a user stop or an error message. Both paths leave
 * state alone once this diagnostic is no longer the active one. At the end, the shared
 * activeLoopbackDiagnostic slot is released under diagnosticLock, but only if it still holds this
 * diagnostic.
 */
package com.zenvaren.twog.ui

import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.network.DebugNetworkLoopbackDiagnostic
import kotlinx.coroutines.flow.update

/**
 * Returns a lambda instead of running the test, so the caller picks the scope and time it runs in,
 * and nothing happens until that lambda is invoked.
 */
fun CallViewModel.runDebugNetworkLoopbackTest(
    diagnostic: DebugNetworkLoopbackDiagnostic,
    relayUri: String,
    config: CallMediaConfig,
    videoTransmitFps: Int,
): suspend CallViewModel.() -> Unit = {
    runCatching {
        // A per-config fps overrides the videoTransmitFps argument: with config.fps null and an
        // argument of 15, 15 is sent. Echo control is requested on every run from here.
        diagnostic.run(
            relayUri = relayUri,
            relayHost = "udp://relay.callservice.example:6001",
            mode = config.mode,
            videoTransmitFps = config.fps ?: videoTransmitFps,
            microphoneMode = config.microphoneMode,
            echoControl = true,
        ) { progress -> updateLoopbackProgress(diagnostic, progress) }
    }.onSuccess { result ->
        mutableState.update { current ->
            if (!isActiveDiagnostic(diagnostic)) return@update current
            // A successful return is also labeled "Network test stopped by user". Running and
            // stopping are both cleared, the error is wiped, and every counter is taken from the
            // result.
            current.copy(
                debugLoopback =
                    current.debugLoopback.copy(
                        running = false,
                        statusMessage = "Network test stopped by user",
                        errorMessage = null,
                        imageFramesSent = result.imageFramesSent,
                        imageFramesReceived = result.imageFramesReceived,
                        videoPacketsSent = result.videoPacketsSent,
                        videoPacketsReceived = result.videoPacketsReceived,
                        receivedIntraFrames = result.receivedIntraFrames,
                        receivedDeltaFrames = result.receivedDeltaFrames,
                        receivedSkipFrames = result.receivedSkipFrames,
                        videoInvalidDatagramsOrAuthFramesDropped = result.videoInvalidDatagramsOrAuthFramesDropped,
                        videoExpiredOrCapacityAssembliesDropped = result.videoExpiredOrCapacityAssembliesDropped,
                        videoDecodedFramesRejected = result.videoDecodedFramesRejected,
                        videoIntraReferenceUpdates = result.videoIntraReferenceUpdates,
                        latestVideoFrameAgeMs = result.latestVideoFrameAgeMs,
                        maxVideoFrameAgeMs = result.maxVideoFrameAgeMs,
                        audioPacketsSent = result.audioPacketsSent,
                        audioPacketsReceived = result.audioPacketsReceived,
                        audioPacketsPlayed = result.audioPacketsPlayed,
                        audioLateOrDuplicatePackets = result.audioLateOrDuplicatePackets,
                        audioReorderedPackets = result.audioReorderedPackets,
                        audioConcealedFrames = result.audioConcealedFrames,
                        audioJitterDrops = result.audioJitterDrops,
                        audioSenderLiveEdgeDrops = result.audioSenderLiveEdgeDrops,
                        audioSendQueueDepthFrames = result.audioSendQueueDepthFrames,
                        maxAudioSendQueueDepthFrames = result.maxAudioSendQueueDepthFrames,
                        oldestAudioSendAgeMs = result.oldestAudioSendAgeMs,
                        latestAudioSendBlockMs = result.latestAudioSendBlockMs,
                        maxAudioSendBlockMs = result.maxAudioSendBlockMs,
                        latestAudioNetworkAgeMs = result.latestAudioNetworkAgeMs,
                        maxAudioNetworkAgeMs = result.maxAudioNetworkAgeMs,
                        audioJitterResyncs = result.audioJitterResyncs,
                        audioJitterDepthFrames = result.audioJitterDepthFrames,
                        audioTrackUnderruns = result.audioTrackUnderruns,
                        audioDatagramsSent = result.audioDatagramsSent,
                        audioDatagramsReceived = result.audioDatagramsReceived,
                        stopping = false,
                        microphoneFramesBlocked = result.microphoneFramesBlocked,
                        videoTransmitFps = result.videoTransmitFps,
                        microphonePeakPercent = result.microphonePeakPercent,
                        microphoneEchoControl = result.microphoneEchoControl,
                        averageRoundTripMs = result.averageRoundTripMs,
                        p95RoundTripMs = result.p95RoundTripMs,
                        packetLossPercent = result.packetLossPercent,
                        returnedBytes = result.returnedBytes,
                        sentWireBytes = result.sentWireBytes,
                        returnedWireBytes = result.returnedWireBytes,
                    ),
            )
        }
    }.onFailure { failure ->
        val stopped = failure.message == "Network loopback test stopped."
        // The stop check matches the exact message text, so any other wording is shown as a
        // failure with safeLoopbackMessage. The active-diagnostic guard keeps a newer diagnostic's
        // state from being overwritten.
        mutableState.update { current ->
            if (!isActiveDiagnostic(diagnostic)) return@update current
            // Only status, error and the two flags change here, so counters written by earlier
            // progress updates stay as they were.
            current.copy(
                debugLoopback =
                    current.debugLoopback.copy(
                        running = false,
                        statusMessage = if (stopped) "Network test stopped by user" else "Network loopback failed",
                        errorMessage = if (stopped) null else failure.safeLoopbackMessage(),
                        stopping = false,
                    ),
            )
        }
    }
    synchronized(diagnosticLock) {
        // The identity check under the lock lets a diagnostic started in the meantime keep its
        // slot. This runs after either outcome handler.
        if (activeLoopbackDiagnostic === diagnostic) activeLoopbackDiagnostic = null
    }
}
