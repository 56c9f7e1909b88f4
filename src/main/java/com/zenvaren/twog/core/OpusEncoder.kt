/*
 * Owns one native encoder handle built from the profile. Encode and close are synchronized on the
 * instance, and any encode after close throws.
 */
package com.zenvaren.twog.core

import java.io.Closeable

class OpusEncoder(val profile: OpusProfile = LOW_BANDWIDTH_OPUS_PROFILE) : Closeable {
    private var handle = NativeCore.nativeCreateOpusEncoder(
        profile.sampleRate,
        profile.bitrate,
        profile.application,
        profile.complexity,
        profile.constrainedVbr
    ).also { check(it != 0L) { "Native Opus encoder creation failed" } }

    @Synchronized
    fun encode(pcm16le: ByteArray): ByteArray {
        // For example, input is 640 bytes at 16 kHz or 1920 bytes at 48 kHz, and the native result
        // must be 1 to 1275 bytes.
        require(pcm16le.size == profile.pcmBytesPerFrame) {
            "Opus input must be one 20 ms ${profile.sampleRate}-Hz mono PCM16LE frame"
        }
        val packet = NativeCore.nativeOpusEncode(requireOpen(), pcm16le)
        check(packet.size in 1..MAX_PACKET_BYTES) { "Native Opus encoder returned an invalid packet" }
        return packet
    }

    @Synchronized
    override fun close() {
        if (handle != 0L) {
            NativeCore.nativeDestroyOpusEncoder(handle)
            handle = 0L
        }
    }

    private fun requireOpen(): Long {
        check(handle != 0L) { "Opus encoder is closed" }
        return handle
    }
}
