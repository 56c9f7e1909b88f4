/*
 * Holds Opus encoder settings and derives 20 ms frame sizes: 16 kHz gives 320 samples, 640 bytes.
 */
package com.zenvaren.twog.core

data class OpusProfile(
    val sampleRate: Int,
    val bitrate: Int,
    val application: Int,
    val complexity: Int,
    val constrainedVbr: Boolean
) {
    val samplesPerFrame: Int = sampleRate / 50
    val pcmBytesPerFrame: Int = samplesPerFrame * Short.SIZE_BYTES
}
