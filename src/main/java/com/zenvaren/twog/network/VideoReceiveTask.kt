/*
 * Wraps one call to DebugNetworkLoopbackDiagnostic.runDualRouteTask as a Runnable. The constructor
 * captures a label, the diagnostic, both media routes, the capture, audio-route and echo-guard
 * objects, two fixed settings and many mutable holders, and run forwards every one of them
 * unchanged. The counters, gauges, failure reference, nextProgressNanos and roundTrips list are
 * the same objects the creator passed in, so results reach other code through those holders rather
 * than through a return value. The atomic holders can be updated from other threads, but
 * roundTrips is a plain MutableList, so any coordination around it lies outside this class.
 */
package com.zenvaren.twog.network

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Runnable that hands its captured state to [DebugNetworkLoopbackDiagnostic.runDualRouteTask]. */
internal class VideoReceiveTask(
    private val label: String,
    private val diagnostic: DebugNetworkLoopbackDiagnostic,
    private val receiveRoute: DuplexMediaRoute,
    private val returnedWireBytes: AtomicLong,
    private val imageFramesReceived: AtomicInteger,
    private val videoPacketsReceived: AtomicInteger,
    private val receivedIntraFrames: AtomicInteger,
    private val receivedDeltaFrames: AtomicInteger,
    private val receivedSkipFrames: AtomicInteger,
    private val roundTrips: MutableList<Int>,
    private val returnedBytes: AtomicLong,
    private val videoInvalidDatagramsOrAuthFramesDropped: AtomicInteger,
    private val videoExpiredOrCapacityAssembliesDropped: AtomicInteger,
    private val videoDecodedFramesRejected: AtomicInteger,
    private val videoIntraReferenceUpdates: AtomicInteger,
    private val latestVideoFrameAgeMs: AtomicInteger,
    private val maxVideoFrameAgeMs: AtomicInteger,
    private val failure: AtomicReference<Throwable?>,
    private val sentWireBytes: AtomicLong,
    private val sendRoute: DuplexMediaRoute,
    private val holdToTalk: Boolean,
    private val onProgress: (DebugLoopbackProgress) -> Unit,
    private val imageFramesSent: AtomicInteger,
    private val videoPacketsSent: AtomicInteger,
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
    private val capture: LiveDebugMediaCapture,
    private val routeState: CallAudioRouteState,
    private val echoGuard: PlayoutEchoGuard,
    private val nextProgressNanos: AtomicLong
) : Runnable {

    // Each call passes the same captured objects to runDualRouteTask, so repeated runs keep
    // building on the same counters and failure, and nothing here resets them. holdToTalk and
    // videoTransmitFps keep the values they had when this object was built.
    override fun run() {
        // Every argument is positional, and many neighbouring ones share a type (AtomicInteger,
        // AtomicLong, DuplexMediaRoute). Swapping two of them, such as receiveRoute and sendRoute
        // or a latest gauge and its max gauge, still compiles but feeds the wrong holder. This
        // order also differs from the constructor's, so a new parameter has to be placed by
        // position in both.
        DebugNetworkLoopbackDiagnostic.runDualRouteTask(label, diagnostic, receiveRoute, returnedWireBytes, imageFramesReceived, videoPacketsReceived, receivedIntraFrames, receivedDeltaFrames, receivedSkipFrames, roundTrips, returnedBytes, videoInvalidDatagramsOrAuthFramesDropped, videoExpiredOrCapacityAssembliesDropped, videoDecodedFramesRejected, videoIntraReferenceUpdates, latestVideoFrameAgeMs, maxVideoFrameAgeMs, failure, sentWireBytes, sendRoute, holdToTalk, onProgress, imageFramesSent, videoPacketsSent, audioPacketsSent, audioPacketsReceived, audioPacketsPlayed, audioLateOrDuplicatePackets, audioReorderedPackets, audioConcealedFrames, audioJitterDrops, audioSenderLiveEdgeDrops, audioSendQueueDepthFrames, maxAudioSendQueueDepthFrames, oldestAudioSendAgeMs, latestAudioSendBlockMs, maxAudioSendBlockMs, latestAudioNetworkAgeMs, maxAudioNetworkAgeMs, audioJitterResyncs, audioJitterDepthFrames, audioTrackUnderruns, audioDatagramsSent, audioDatagramsReceived, microphoneFramesBlocked, videoTransmitFps, capture, routeState, echoGuard, nextProgressNanos)
    }
}
