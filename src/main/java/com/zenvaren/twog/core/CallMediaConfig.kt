/*
 * Holds a call media choice and converts it to and from a four-field pipe-separated string.
 * Decoding builds a config, which runs the init checks, and then requires that it re-encodes to
 * the exact input. As a result, each valid config has only one accepted spelling.
 */
package com.zenvaren.twog.core

/**
 * Canonical wire value: M2|mode|fpsOrZero|microphoneModeToken.
 */
data class CallMediaConfig(
    val mode: CallMediaMode,
    val fps: Int?,
    val microphoneMode: MicrophoneMode = if (mode.requiresHoldToTalk) {
        MicrophoneMode.HOLD_TO_TALK
    } else {
        MicrophoneMode.OPEN
    },
) {
    // These checks run on every construction, decode included: video modes need an FPS from the
    // fixed set, audio-only must have none, and Extra2G forces hold-to-talk.
    init {
        if (mode.hasVideo) {
            require(fps != null && fps in FIXED_CALL_VIDEO_FPS) { "Video FPS must be 3, 5 or 10" }
        } else {
            require(fps == null) { "Only-audio mode must not carry an FPS value" }
        }
        require(!mode.requiresHoldToTalk || microphoneMode == MicrophoneMode.HOLD_TO_TALK) {
            "Extra2G requires hold-to-talk"
        }
    }

    val opusBitrate: Int get() = mode.opusBitrate

    // Audio-only writes 0 for its missing FPS, for example "M2|only-audio|0|" followed by the
    // microphone token.
    fun encode(): String = "M2|${mode.signalingToken}|${fps ?: 0}|${microphoneMode.signalingToken}"

    // Accepts only a structurally equal config, so no field is relaxed.
    fun acceptsExactly(offered: CallMediaConfig): Boolean = this == offered

    companion object {
        fun decode(value: String): CallMediaConfig {
            val fields = value.split('|')
            require(fields.size == 4 && fields[0] == "M2") { "Malformed call media configuration" }
            val mode = CallMediaMode.fromSignalingToken(fields[1])
            val rawFps = fields[2].toIntOrNull() ?: throw IllegalArgumentException("Malformed call media FPS")
            // For audio-only, 0 becomes null and any other number is kept so that init rejects it.
            // For video modes, 0 is kept and fails the FPS check.
            val fps = if (mode.hasVideo) rawFps else rawFps.takeUnless { it == 0 }
            val microphoneMode = MicrophoneMode.fromSignalingToken(fields[3])
            val config = CallMediaConfig(mode = mode, fps = fps, microphoneMode = microphoneMode)
            // Rejects other spellings of a valid config, such as FPS "05", which parses to 5 but
            // re-encodes as "5".
            require(config.encode() == value) { "Non-canonical call media configuration" }
            return config
        }
    }
}
