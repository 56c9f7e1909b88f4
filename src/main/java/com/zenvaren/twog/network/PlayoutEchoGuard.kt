/*
 * Lowers microphone capture gain for a hangover period after loud playout. The playout path calls
 * onPlayoutFrame to stamp the time of each loud frame. For each capture frame,
 * gainQ15ForCaptureFrame moves a shared gain toward an attenuated or open target in bounded steps,
 * and applyPcmGainQ15 scales the frame by that gain. Gains are Q15 fixed point, where 32768 is
 * unity.
 */
package com.zenvaren.twog.network

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

class PlayoutEchoGuard(
    private val attenuatedGainQ15: Int = ATTENUATED_GAIN_Q15,
    private val openGainQ15: Int = OPEN_GAIN_Q15,
    private val maxStepQ15: Int = MAX_STEP_Q15,
    private val hangoverNanos: Long = HANGOVER_NANOS,
    private val loudPeakThreshold: Int = LOUD_PEAK_THRESHOLD,
) {
    /**
     * This starts far in the past so that early capture frames see no recent loud playout. Halving
     * the value keeps the subtraction from overflowing.
     */
    private val lastLoudPlayoutNanos = AtomicLong(Long.MIN_VALUE / 2L)
    private val currentGainQ15 = AtomicInteger(OPEN_GAIN_Q15)

    fun onPlayoutFrame(peakAmplitude: Int, nowNanos: Long) {
        if (peakAmplitude >= loudPeakThreshold) {
            lastLoudPlayoutNanos.set(nowNanos)
        }
    }

    fun gainQ15ForCaptureFrame(nowNanos: Long): Int {
        val lastLoud = lastLoudPlayoutNanos.get()
        // A loud timestamp later than nowNanos is ignored. For example, loud playout at 1.0 s and
        // capture at 1.2 s falls within the 320 ms hangover, so the target is 1464.
        val target = if (nowNanos >= lastLoud && nowNanos - lastLoud < hangoverNanos) {
            attenuatedGainQ15
        } else {
            openGainQ15
        }
        var current = currentGainQ15.get()
        // Going from 32768 to 1464 in steps of 15652 passes through 17116 and reaches 1464 on the
        // second frame. Going back up also takes two frames.
        current = when {
            current < target -> min(current + maxStepQ15, target)
            current > target -> max(current - maxStepQ15, target)
            else -> current
        }
        currentGainQ15.set(current)
        return current
    }

    val isSuppressing: Boolean
        get() = currentGainQ15.get() < openGainQ15

    companion object {
        const val ATTENUATED_GAIN_Q15 = 1464
        const val OPEN_GAIN_Q15 = 32768
        const val MAX_STEP_Q15 = 15652
        const val HANGOVER_NANOS = 320_000_000L
        const val LOUD_PEAK_THRESHOLD = 768

        const val MEDIA_FALLBACK_ATTENUATED_GAIN_Q15 = 734
        const val MEDIA_FALLBACK_MAX_STEP_Q15 = 16017
        const val MEDIA_FALLBACK_HANGOVER_NANOS = 480_000_000L

        /**
         * The media fallback attenuates harder (734) and holds longer (480 ms). It still reaches
         * its floor in two steps: 32768, 16751, 734.
         */
        fun forRoute(voiceCommunicationActive: Boolean): PlayoutEchoGuard =
            if (voiceCommunicationActive) {
                PlayoutEchoGuard()
            } else {
                PlayoutEchoGuard(
                    attenuatedGainQ15 = MEDIA_FALLBACK_ATTENUATED_GAIN_Q15,
                    maxStepQ15 = MEDIA_FALLBACK_MAX_STEP_Q15,
                    hangoverNanos = MEDIA_FALLBACK_HANGOVER_NANOS,
                )
            }
    }
}

fun applyPcmGainQ15(pcm: ByteArray, gainQ15: Int) {
    require(gainQ15 in 0..PlayoutEchoGuard.OPEN_GAIN_Q15) { "Gain out of range" }
    // At unity gain the buffer is left untouched.
    if (gainQ15 == PlayoutEchoGuard.OPEN_GAIN_Q15) return
    var index = 0
    // Samples are 16-bit signed little-endian. A trailing odd byte is not changed.
    while (index + 1 < pcm.size) {
        val low = pcm[index].toInt() and 0xff
        val high = pcm[index + 1].toInt() shl 8
        val sample = (high or low).toShort().toInt()
        // The product stays within 2^30, so it fits in an Int. Because the gain never exceeds
        // unity, the result cannot clip. For example, 1000 at gain 1464 gives 44.
        val scaled = (sample * gainQ15) shr 15
        pcm[index] = (scaled and 0xff).toByte()
        pcm[index + 1] = ((scaled shr 8) and 0xff).toByte()
        index += 2
    }
}

/**
 * Produces a label such as "aec|route|guardatt".
 */
fun composeMicrophoneEchoControlLabel(
    aecLabel: String,
    routeLabel: String,
    guardSuppressing: Boolean,
): String = "$aecLabel|$routeLabel|guard${if (guardSuppressing) "att" else "open"}"
