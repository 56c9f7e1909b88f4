/*
 * Holds encoded audio bytes with a capture time in nanoseconds; wipe() zeroes the array in place.
 */
package com.zenvaren.twog.network

data class EncodedAudioPacket(
    val opus: ByteArray,
    val capturedNanos: Long,
) {
    fun wipe() {
        opus.fill(0)
    }
}
