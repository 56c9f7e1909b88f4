/*
 * Pairs each microphone mode with a signaling token and a display label; lookup matches "open" or
 * "ptt" exactly and throws for anything else.
 */
package com.zenvaren.twog.core

enum class MicrophoneMode(val signalingToken: String, val label: String) {
    OPEN("open", "Open microphone"),
    HOLD_TO_TALK("ptt", "Hold to talk");

    companion object {
        fun fromSignalingToken(token: String): MicrophoneMode =
            entries.firstOrNull { it.signalingToken == token }
                ?: throw IllegalArgumentException("Unknown microphone mode")
    }
}
