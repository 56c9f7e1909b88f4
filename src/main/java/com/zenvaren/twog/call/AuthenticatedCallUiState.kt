/*
 * Holds an immutable snapshot of the call state for display. By default it is stopped, with all
 * counters at zero and no peer, call, offer or error.
 */
package com.zenvaren.twog.call

import com.zenvaren.twog.core.CallMediaConfig

data class AuthenticatedCallUiState(
    val phase: AuthenticatedCallPhase = AuthenticatedCallPhase.STOPPED,
    val status: String = "Authenticated calling is stopped",
    val peerUserCode: String? = null,
    val callId: String? = null,
    val offer: CallMediaConfig? = null,
    val microphonePushToTalkOpen: Boolean = false,
    val microphoneEchoControl: String = "",
    val imageFramesSent: Int = 0,
    val imageFramesReceived: Int = 0,
    val audioPacketsSent: Int = 0,
    val audioPacketsReceived: Int = 0,
    val audioPacketsPlayed: Int = 0,
    val latestVideoFrameAgeMs: Int = 0,
    val latestAudioNetworkAgeMs: Int = 0,
    val error: String? = null,
) {
    /**
     * True only for the two ringing phases, ESTABLISHING_MEDIA and ACTIVE. CONNECTING, AVAILABLE,
     * ENDED and FAILED report no call even when callId is set.
     */
    val hasCall: Boolean
        get() = phase in setOf(
            AuthenticatedCallPhase.OUTGOING_RINGING,
            AuthenticatedCallPhase.INCOMING_RINGING,
            AuthenticatedCallPhase.ESTABLISHING_MEDIA,
            AuthenticatedCallPhase.ACTIVE,
        )
}
