/*
 * Owns one native encoder handle from construction to close; encode validates the audio and
 * thresholds, then passes the frame's size, its planes and the profile's wire id to native code
 * under the object's lock.
 */
package com.zenvaren.twog.core

import java.io.Closeable

class HvdfEncoder : Closeable {
    private var handle: Long = NativeCore.nativeCreateHvdfEncoder().also {
        check(it != 0L) { "Native HVDF encoder creation failed" }
    }

    @Synchronized
    fun encode(
        frame: HvdfPlanarFrame,
        profile: VideoProfile,
        audio: ByteArray = ByteArray(0),
        audioType: Int = 0,
        intraMseThreshold: Double = -1.0,
        unchangedMseThreshold: Double = -1.0,
        resetReference: Boolean = false,
        keyframeRelative: Boolean = false,
    ): ByteArray {
        require(audio.size <= MAX_AUDIO_BYTES) { "HVDF audio payload is too large" }
        require(audioType in 0..0xFF) { "HVDF audio type must fit one byte" }
        // Only finiteness is checked, so the default -1.0 passes while NaN or infinity throws.
        require(intraMseThreshold.isFinite() && unchangedMseThreshold.isFinite())
        return NativeCore.nativeHvdfEncode(
            requireOpen(),
            frame.width,
            frame.height,
            frame.y,
            frame.cr,
            frame.cb,
            profile.wireId,
            audio,
            audioType,
            intraMseThreshold,
            unchangedMseThreshold,
            resetReference,
            keyframeRelative,
        )
    }

    @Synchronized
    override fun close() {
        if (handle != 0L) {
            NativeCore.nativeDestroyHvdfEncoder(handle)
            // Zeroing the handle makes a repeat close a no-op, and later encode calls hit
            // requireOpen's error instead of using a freed handle.
            handle = 0L
        }
    }

    private fun requireOpen(): Long = handle.takeIf { it != 0L } ?: error("HVDF encoder is closed")
}
