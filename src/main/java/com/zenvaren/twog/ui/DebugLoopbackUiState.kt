/*
 * Holds one immutable snapshot of a network loopback debug run: the running and stopping flags,
 * status and error text, counts of video and audio packets, frames, datagrams and drops, queue
 * depths, ages and round-trip times, byte totals, and the chosen media and microphone modes. It
 * carries no behaviour, so a change is made by building a new instance, usually through the
 * generated copy, and two snapshots compare equal only when every field matches.
 */
package com.zenvaren.twog.ui

import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.MicrophoneMode

/**
 * The defaults describe the state before any run: not running, every counter zero, no error,
 * status "Network loopback not run", echo control "n/a", 3 fps video, EXTRA_2G media and
 * HOLD_TO_TALK microphone.
 */
data class DebugLoopbackUiState(
    val running: Boolean = false,
    val stopping: Boolean = false,
    val statusMessage: String = "Network loopback not run",
    val errorMessage: String? = null,
    val imageFramesSent: Int = 0,
    val imageFramesReceived: Int = 0,
    val videoPacketsSent: Int = 0,
    val videoPacketsReceived: Int = 0,
    val receivedIntraFrames: Int = 0,
    val receivedDeltaFrames: Int = 0,
    val receivedSkipFrames: Int = 0,
    val videoInvalidDatagramsOrAuthFramesDropped: Int = 0,
    val videoExpiredOrCapacityAssembliesDropped: Int = 0,
    val videoDecodedFramesRejected: Int = 0,
    val videoIntraReferenceUpdates: Int = 0,
    val latestVideoFrameAgeMs: Int = 0,
    val maxVideoFrameAgeMs: Int = 0,
    val audioPacketsSent: Int = 0,
    val audioPacketsReceived: Int = 0,
    val audioPacketsPlayed: Int = 0,
    val audioLateOrDuplicatePackets: Int = 0,
    val audioReorderedPackets: Int = 0,
    val audioConcealedFrames: Int = 0,
    val audioJitterDrops: Int = 0,
    val audioSenderLiveEdgeDrops: Int = 0,
    val audioSendQueueDepthFrames: Int = 0,
    val maxAudioSendQueueDepthFrames: Int = 0,
    val oldestAudioSendAgeMs: Int = 0,
    val latestAudioSendBlockMs: Int = 0,
    val maxAudioSendBlockMs: Int = 0,
    val latestAudioNetworkAgeMs: Int = 0,
    val maxAudioNetworkAgeMs: Int = 0,
    val audioJitterResyncs: Int = 0,
    val audioJitterDepthFrames: Int = 0,
    val audioTrackUnderruns: Int = 0,
    val audioDatagramsSent: Int = 0,
    val audioDatagramsReceived: Int = 0,
    val microphonePushToTalkOpen: Boolean = false,
    val microphoneFramesBlocked: Int = 0,
    val videoTransmitFps: Int = 3,
    val mediaMode: CallMediaMode = CallMediaMode.EXTRA_2G,
    val microphoneMode: MicrophoneMode = MicrophoneMode.HOLD_TO_TALK,
    val microphonePeakPercent: Int = 0,
    val microphoneEchoControl: String = "n/a",
    val averageRoundTripMs: Int = 0,
    val p95RoundTripMs: Int = 0,
    val packetLossPercent: Float = 0f,
    val returnedBytes: Long = 0,
    val sentWireBytes: Long = 0,
    val returnedWireBytes: Long = 0
)
