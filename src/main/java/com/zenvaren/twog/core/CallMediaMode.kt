/*
 * Lists the call modes, each pairing a signaling token, a display label, an optional video profile
 * and an Opus bitrate. A mode carries video exactly when it has a profile.
 */
package com.zenvaren.twog.core

enum class CallMediaMode(
    val signalingToken: String,
    val label: String,
    val videoProfile: VideoProfile?,
    val opusBitrate: Int,
) {
    EXTRA_2G("extra2g", "Extra2G", VideoProfile.EXTRA_2G, 16_000),
    EXTRA("extra", "Extra", VideoProfile.EXTRA, 16_000),
    MEDIUM("medium", "Medium", VideoProfile.MEDIUM, 16_000),
    ONLY_AUDIO("only-audio", "Only Audio", null, 16_000),
    ;

    val hasVideo: Boolean get() = videoProfile != null
    val requiresHoldToTalk: Boolean get() = this == EXTRA_2G

    companion object {
        /**
         * Finds the mode by exact, case-sensitive token match and throws on an unknown token,
         * which decode relies on to reject input.
         */
        fun fromSignalingToken(token: String): CallMediaMode =
            entries.firstOrNull { it.signalingToken == token }
                ?: throw IllegalArgumentException("Unknown call media mode")
    }
}

val FIXED_CALL_VIDEO_FPS = setOf(3, 5, 10)
