/*
 * Wraps the diagnostic's queued single-route task in a Runnable that a thread can start without
 * arguments. It carries the send route, the encoded-audio send queue, a stream ID, the capture,
 * route state and echo guard, a progress callback, a failure slot and largely the same counters as
 * AudioReceiveTask. run passes them on in the order they are declared. It has no receive route or
 * label, and its parameter order differs from AudioReceiveTask's, so code that builds both must
 * match each list separately.
 */
package com.zenvaren.twog.network

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Runnable that hands its captured state to [DebugNetworkLoopbackDiagnostic.runQueuedRouteTask]. */
internal class AudioSendTask(
    private val diagnostic: DebugNetworkLoopbackDiagnostic,
    private val routeState: CallAudioRouteState,
    private val sendQueue: ArrayBlockingQueue<EncodedAudioPacket>,
    private val streamId: Int,
    private val oldestAudioSendAgeMs: AtomicInteger,
    private val echoGuard: PlayoutEchoGuard,
    private val latestAudioSendBlockMs: AtomicInteger,
    private val maxAudioSendBlockMs: AtomicInteger,
    private val audioDatagramsSent: AtomicInteger,
    private val failure: AtomicReference<Throwable?>,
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
    private val audioPacketsReceived: AtomicInteger,
    private val audioPacketsPlayed: AtomicInteger,
    private val audioLateOrDuplicatePackets: AtomicInteger,
    private val audioReorderedPackets: AtomicInteger,
    private val audioConcealedFrames: AtomicInteger,
    private val audioJitterDrops: AtomicInteger,
    private val audioSenderLiveEdgeDrops: AtomicInteger,
    private val audioSendQueueDepthFrames: AtomicInteger,
    private val maxAudioSendQueueDepthFrames: AtomicInteger,
    private val latestAudioNetworkAgeMs: AtomicInteger,
    private val maxAudioNetworkAgeMs: AtomicInteger,
    private val audioJitterResyncs: AtomicInteger,
    private val audioJitterDepthFrames: AtomicInteger,
    private val audioTrackUnderruns: AtomicInteger,
    private val audioDatagramsReceived: AtomicInteger,
    private val microphoneFramesBlocked: AtomicInteger,
    private val videoTransmitFps: Int,
    private val capture: LiveDebugMediaCapture,
    private val roundTrips: MutableList<Int>,
    private val returnedWireBytes: AtomicLong,
    private val returnedBytes: AtomicLong,
    private val nextProgressNanos: AtomicLong
) : Runnable {

    // Runs runQueuedRouteTask with the instances captured at construction. The queue and atomics
    // are shared, so repeated runs see the state that earlier runs left. streamId, videoTransmitFps
    // and holdToTalk are fixed when this object is created.
    override fun run() {
        // Every argument goes by position, and runs of neighbours share a type.
        // oldestAudioSendAgeMs, latestAudioSendBlockMs and maxAudioSendBlockMs are all
        // AtomicInteger near the front, so swapping two of them would still compile but feed each
        // value into the other's slot in runQueuedRouteTask. Any new or removed field has to
        // change the constructor, this call and the callee's parameters in step. No exception is
        // caught here, so one thrown by the callee leaves run to whatever thread runs the task;
        // the failure slot is only handed on.
        DebugNetworkLoopbackDiagnostic.runQueuedRouteTask(diagnostic, routeState, sendQueue, streamId, oldestAudioSendAgeMs, echoGuard, latestAudioSendBlockMs, maxAudioSendBlockMs, audioDatagramsSent, failure, sentWireBytes, sendRoute, holdToTalk, onProgress, imageFramesSent, imageFramesReceived, videoPacketsSent, videoPacketsReceived, receivedIntraFrames, receivedDeltaFrames, receivedSkipFrames, videoInvalidDatagramsOrAuthFramesDropped, videoExpiredOrCapacityAssembliesDropped, videoDecodedFramesRejected, videoIntraReferenceUpdates, latestVideoFrameAgeMs, maxVideoFrameAgeMs, audioPacketsSent, audioPacketsReceived, audioPacketsPlayed, audioLateOrDuplicatePackets, audioReorderedPackets, audioConcealedFrames, audioJitterDrops, audioSenderLiveEdgeDrops, audioSendQueueDepthFrames, maxAudioSendQueueDepthFrames, latestAudioNetworkAgeMs, maxAudioNetworkAgeMs, audioJitterResyncs, audioJitterDepthFrames, audioTrackUnderruns, audioDatagramsReceived, microphoneFramesBlocked, videoTransmitFps, capture, roundTrips, returnedWireBytes, returnedBytes, nextProgressNanos)
    }
}
