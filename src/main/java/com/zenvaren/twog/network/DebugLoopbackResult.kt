/*
 * Holds one immutable snapshot of the counters, ages and rates for a debug loopback run, covering
 * image, video, audio, microphone, round-trip and byte measures.
 */
package com.zenvaren.twog.network

/**
 * As a data class, its equals, hashCode, toString and copy are generated from every constructor
 * property, so two results are equal only when all values match, and copy can change one field
 * while keeping the rest. No defaults or checks exist, so callers must pass every value; counts
 * are Int, byte totals Long, loss a Float percent and echo control a String.
 */
data class DebugLoopbackResult(
    val imageFramesSent: Int,
    val imageFramesReceived: Int,
    val videoPacketsSent: Int,
    val videoPacketsReceived: Int,
    val receivedIntraFrames: Int,
    val receivedDeltaFrames: Int,
    val receivedSkipFrames: Int,
    val videoInvalidDatagramsOrAuthFramesDropped: Int,
    val videoExpiredOrCapacityAssembliesDropped: Int,
    val videoDecodedFramesRejected: Int,
    val videoIntraReferenceUpdates: Int,
    val latestVideoFrameAgeMs: Int,
    val maxVideoFrameAgeMs: Int,
    val audioPacketsSent: Int,
    val audioPacketsReceived: Int,
    val audioPacketsPlayed: Int,
    val audioLateOrDuplicatePackets: Int,
    val audioReorderedPackets: Int,
    val audioConcealedFrames: Int,
    val audioJitterDrops: Int,
    val audioSenderLiveEdgeDrops: Int,
    val audioSendQueueDepthFrames: Int,
    val maxAudioSendQueueDepthFrames: Int,
    val oldestAudioSendAgeMs: Int,
    val latestAudioSendBlockMs: Int,
    val maxAudioSendBlockMs: Int,
    val latestAudioNetworkAgeMs: Int,
    val maxAudioNetworkAgeMs: Int,
    val audioJitterResyncs: Int,
    val audioJitterDepthFrames: Int,
    val audioTrackUnderruns: Int,
    val audioDatagramsSent: Int,
    val audioDatagramsReceived: Int,
    val microphonePushToTalkOpen: Boolean,
    val microphoneFramesBlocked: Int,
    val videoTransmitFps: Int,
    val microphonePeakPercent: Int,
    val microphoneEchoControl: String,
    val averageRoundTripMs: Int,
    val p95RoundTripMs: Int,
    val packetLossPercent: Float,
    val returnedBytes: Long,
    val sentWireBytes: Long,
    val returnedWireBytes: Long
)
