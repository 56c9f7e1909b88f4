/*
 * Owns one native decoder handle created for the profile's sample rate. Every public call is
 * synchronized, so decoding cannot overlap close, and a second close does nothing.
 */
package com.zenvaren.twog.core

import java.io.Closeable

class OpusDecoder(val profile: OpusProfile = LOW_BANDWIDTH_OPUS_PROFILE) : Closeable {
    private var handle = NativeCore.nativeCreateOpusDecoder(profile.sampleRate)
        .also { check(it != 0L) { "Native Opus decoder creation failed" } }

    @Synchronized
    fun decode(packet: ByteArray): ByteArray {
        require(packet.size in 1..MAX_PACKET_BYTES) { "Invalid Opus packet length" }
        return decodeNative(packet)
    }

    @Synchronized
    fun concealLoss(): ByteArray = decodeNative(ByteArray(0))

    @Synchronized
    override fun close() {
        if (handle != 0L) {
            NativeCore.nativeDestroyOpusDecoder(handle)
            handle = 0L
        }
    }

    /**
     * Decode and concealLoss, which passes an empty packet, must both return exactly one frame,
     * for example 640 bytes for the default 16 kHz profile.
     */
    private fun decodeNative(packet: ByteArray): ByteArray {
        val pcm = NativeCore.nativeOpusDecode(requireOpen(), packet)
        check(pcm.size == profile.pcmBytesPerFrame) { "Native Opus decoder returned an invalid frame" }
        return pcm
    }

    private fun requireOpen(): Long {
        check(handle != 0L) { "Opus decoder is closed" }
        return handle
    }
}
