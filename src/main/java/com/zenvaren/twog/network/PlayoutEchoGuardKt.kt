@file:JvmName("PlayoutEchoGuardKt")

package com.zenvaren.twog.network

/**
 * Scales 16-bit little-endian signed samples in place. A trailing odd byte is left untouched.
 */
fun applyPcmGainQ15(pcm: ByteArray, gainQ15: Int) {
    require(gainQ15 in 0..32768) { "Gain out of range" }
    if (gainQ15 == 32768) return
    var index = 0
    while (index + 1 < pcm.size) {
        val low = pcm[index].toInt() and 0xff
        val high = pcm[index + 1].toInt() shl 8
        val sample = (high or low).toShort().toInt()
        // -20000 at gain 16384 gives -10000. The product fits an Int because it is at most 2^30.
        val scaled = (sample * gainQ15) shr 15
        pcm[index] = (scaled and 0xff).toByte()
        pcm[index + 1] = ((scaled shr 8) and 0xff).toByte()
        index += 2
    }
}

fun composeMicrophoneEchoControlLabel(
    aecLabel: String,
    routeLabel: String,
    guardSuppressing: Boolean,
): String = "$aecLabel|$routeLabel|guard${if (guardSuppressing) "att" else "open"}"
