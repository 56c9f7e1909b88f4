/*
 * Wraps one call to DebugNetworkLoopbackDiagnostic.runVideoProfileTask as a Runnable. The
 * constructor captures a VideoProfile, an intra MSE threshold, a frame interval in nanoseconds,
 * both media routes, the capture, audio-route and echo-guard objects, and a large set of shared
 * atomic counters, gauges and a failure reference, and run forwards all of them unchanged. Results
 * are not returned; they land in those holders, which the creator still owns and reads. roundTrips
 * is a plain MutableList among the atomic holders, so any coordination around it lies outside this
 * class.
 */
package com.zenvaren.twog.network

import com.zenvaren.twog.core.VideoProfile
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Runnable that hands its captured state to [DebugNetworkLoopbackDiagnostic.runVideoProfileTask]. */
internal class VideoSendTask(
    private val label: String,
    private val diagnostic: DebugNetworkLoopbackDiagnostic,
    private val capture: LiveDebugMediaCapture,
    private val profile: VideoProfile,
    private val intraMseThreshold: Double,
    private val imageFramesSent: AtomicInteger,
    private val frameIntervalNanos: Long,
    private val failure: AtomicReference<Throwable?>,
    private val videoPacketsSent: AtomicInteger,
    private val sentWireBytes: AtomicLong,
    private val sendRoute: DuplexMediaRoute,
    private val returnedWireBytes: AtomicLong,
    private val receiveRoute: DuplexMediaRoute,
    private val holdToTalk: Boolean,
    private val onProgress: (DebugLoopbackProgress) -> Unit,
    private val imageFramesReceived: AtomicInteger,
    private val videoPacketsReceived: AtomicInteger,
    private val receivedIntraFrames: AtomicInteger,
    private val receivedDeltaFrames: AtomicInteger,
    private val receivedSkipFrames: AtomicInteger,
    private val videoInvalidDatagramsOrAuthFramesDropped: AtomicInteger,
    private val videoExpiredOrCapacityAssembliesDropped: AtomicInteger,
    private val videoDecodedFramesRejected: AtomicInteger,
    private val videoIntraReferenceUpdates: AtomicInteger,
    private val latestVideoFrameAgeMs: AtomicInteger,
    private val maxVideoFrameAgeMs: AtomicInteger,
    private val audioPacketsSent: AtomicInteger,
    private val audioPacketsReceived: AtomicInteger,
    private val audioPacketsPlayed: AtomicInteger,
    private val audioLateOrDuplicatePackets: AtomicInteger,
    private val audioReorderedPackets: AtomicInteger,
    private val audioConcealedFrames: AtomicInteger,
    private val audioJitterDrops: AtomicInteger,
    private val audioSenderLiveEdgeDrops: AtomicInteger,
    private val audioSendQueueDepthFrames: AtomicInteger,
    private val maxAudioSendQueueDepthFrames: AtomicInteger,
    private val oldestAudioSendAgeMs: AtomicInteger,
    private val latestAudioSendBlockMs: AtomicInteger,
    private val maxAudioSendBlockMs: AtomicInteger,
    private val latestAudioNetworkAgeMs: AtomicInteger,
    private val maxAudioNetworkAgeMs: AtomicInteger,
    private val audioJitterResyncs: AtomicInteger,
    private val audioJitterDepthFrames: AtomicInteger,
    private val audioTrackUnderruns: AtomicInteger,
    private val audioDatagramsSent: AtomicInteger,
    private val audioDatagramsReceived: AtomicInteger,
    private val microphoneFramesBlocked: AtomicInteger,
    private val videoTransmitFps: Int,
    private val routeState: CallAudioRouteState,
    private val echoGuard: PlayoutEchoGuard,
    private val roundTrips: MutableList<Int>,
    private val returnedBytes: AtomicLong,
    private val nextProgressNanos: AtomicLong
) : Runnable {

    // Each call runs runVideoProfileTask again with the same captured objects, so running this
    // Runnable twice applies the task twice to the same counters, references and routes.
    // intraMseThreshold, frameIntervalNanos, holdToTalk and videoTransmitFps keep the values they
    // had when this object was built and do not follow later changes at the creation site.
    override fun run() {
        // All arguments are positional, and many adjacent ones share a type, so a reordering
        // compiles yet sends a value to the wrong parameter. For example, sendRoute and
        // receiveRoute, or latestVideoFrameAgeMs and maxVideoFrameAgeMs, would swap without any
        // error. The sequence here does not follow the constructor's order, and it also differs
        // from the one VideoReceiveTask uses, so a new parameter has to be placed by position in
        // each spot.
        DebugNetworkLoopbackDiagnostic.runVideoProfileTask(label, diagnostic, capture, profile, intraMseThreshold, imageFramesSent, frameIntervalNanos, failure, videoPacketsSent, sentWireBytes, sendRoute, returnedWireBytes, receiveRoute, holdToTalk, onProgress, imageFramesReceived, videoPacketsReceived, receivedIntraFrames, receivedDeltaFrames, receivedSkipFrames, videoInvalidDatagramsOrAuthFramesDropped, videoExpiredOrCapacityAssembliesDropped, videoDecodedFramesRejected, videoIntraReferenceUpdates, latestVideoFrameAgeMs, maxVideoFrameAgeMs, audioPacketsSent, audioPacketsReceived, audioPacketsPlayed, audioLateOrDuplicatePackets, audioReorderedPackets, audioConcealedFrames, audioJitterDrops, audioSenderLiveEdgeDrops, audioSendQueueDepthFrames, maxAudioSendQueueDepthFrames, oldestAudioSendAgeMs, latestAudioSendBlockMs, maxAudioSendBlockMs, latestAudioNetworkAgeMs, maxAudioNetworkAgeMs, audioJitterResyncs, audioJitterDepthFrames, audioTrackUnderruns, audioDatagramsSent, audioDatagramsReceived, microphoneFramesBlocked, videoTransmitFps, routeState, echoGuard, roundTrips, returnedBytes, nextProgressNanos)
    }
}
