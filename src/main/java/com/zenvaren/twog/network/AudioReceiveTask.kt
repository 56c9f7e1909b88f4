/*
 * Wraps one run of the loopback diagnostic's queued dual-route task in a Runnable, so a thread can
 * start it without arguments. The constructor takes the diagnostic, a label, both media routes,
 * the encoded-audio send queue, the capture, route state and echo guard, a progress callback, a
 * failure slot and the diagnostic's counters. run passes all of them on in the order they are
 * declared. Counters and the failure slot are atomic types, so other threads that hold the same
 * instances can read them while the task runs.
 */
package com.zenvaren.twog.network

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Runnable that hands its captured state to [DebugNetworkLoopbackDiagnostic.runQueuedDualRouteTask]. */
internal class AudioReceiveTask(
    private val diagnostic: DebugNetworkLoopbackDiagnostic,
    private val label: String,
    private val failure: AtomicReference<Throwable?>,
    private val receiveRoute: DuplexMediaRoute,
    private val returnedWireBytes: AtomicLong,
    private val audioPacketsReceived: AtomicInteger,
    private val roundTrips: MutableList<Int>,
    private val audioLateOrDuplicatePackets: AtomicInteger,
    private val audioReorderedPackets: AtomicInteger,
    private val audioJitterDrops: AtomicInteger,
    private val latestAudioNetworkAgeMs: AtomicInteger,
    private val returnedBytes: AtomicLong,
    private val maxAudioNetworkAgeMs: AtomicInteger,
    private val sendQueue: ArrayBlockingQueue<EncodedAudioPacket>,
    private val audioJitterResyncs: AtomicInteger,
    private val audioDatagramsReceived: AtomicInteger,
    private val sentWireBytes: AtomicLong,
    private val sendRoute: DuplexMediaRoute,
    private val holdToTalk: Boolean,
    private val onProgress: (DebugLoopbackProgress) -> Unit,
    private val imageFramesSent: AtomicInteger,
    private val imageFramesReceived: AtomicInteger,
    private val videoPacketsSent: AtomicInteger,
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
    private val audioPacketsPlayed: AtomicInteger,
    private val audioConcealedFrames: AtomicInteger,
    private val audioSenderLiveEdgeDrops: AtomicInteger,
    private val audioSendQueueDepthFrames: AtomicInteger,
    private val maxAudioSendQueueDepthFrames: AtomicInteger,
    private val oldestAudioSendAgeMs: AtomicInteger,
    private val latestAudioSendBlockMs: AtomicInteger,
    private val maxAudioSendBlockMs: AtomicInteger,
    private val audioJitterDepthFrames: AtomicInteger,
    private val audioTrackUnderruns: AtomicInteger,
    private val audioDatagramsSent: AtomicInteger,
    private val microphoneFramesBlocked: AtomicInteger,
    private val videoTransmitFps: Int,
    private val capture: LiveDebugMediaCapture,
    private val routeState: CallAudioRouteState,
    private val echoGuard: PlayoutEchoGuard,
    private val nextProgressNanos: AtomicLong
) : Runnable {

    // Every call re-invokes runQueuedDualRouteTask with the same captured instances, including the
    // shared queue and atomics, so a second run acts on whatever state the first one left behind
    // rather than on fresh values. holdToTalk and videoTransmitFps stay as they were at
    // construction.
    override fun run() {
        // The arguments are positional, and most neighbours share a type, so the compiler accepts
        // two AtomicIntegers in swapped places. For example, passing audioJitterDrops where
        // runQueuedDualRouteTask expects audioJitterResyncs would compile and count each event
        // under the other name. Adding or removing a field means changing the constructor, this
        // call and the callee's parameters together, with the three orders kept aligned. Nothing
        // here catches exceptions, so whatever the callee throws leaves run to the thread that
        // started the task; this class passes the failure slot on and never reads it itself.
        DebugNetworkLoopbackDiagnostic.runQueuedDualRouteTask(diagnostic, label, failure, receiveRoute, returnedWireBytes, audioPacketsReceived, roundTrips, audioLateOrDuplicatePackets, audioReorderedPackets, audioJitterDrops, latestAudioNetworkAgeMs, returnedBytes, maxAudioNetworkAgeMs, sendQueue, audioJitterResyncs, audioDatagramsReceived, sentWireBytes, sendRoute, holdToTalk, onProgress, imageFramesSent, imageFramesReceived, videoPacketsSent, videoPacketsReceived, receivedIntraFrames, receivedDeltaFrames, receivedSkipFrames, videoInvalidDatagramsOrAuthFramesDropped, videoExpiredOrCapacityAssembliesDropped, videoDecodedFramesRejected, videoIntraReferenceUpdates, latestVideoFrameAgeMs, maxVideoFrameAgeMs, audioPacketsSent, audioPacketsPlayed, audioConcealedFrames, audioSenderLiveEdgeDrops, audioSendQueueDepthFrames, maxAudioSendQueueDepthFrames, oldestAudioSendAgeMs, latestAudioSendBlockMs, maxAudioSendBlockMs, audioJitterDepthFrames, audioTrackUnderruns, audioDatagramsSent, microphoneFramesBlocked, videoTransmitFps, capture, routeState, echoGuard, nextProgressNanos)
    }
}
