package com.zenvaren.twog.network

import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.OpusProfile
import com.zenvaren.twog.core.STANDARD_2G_OPUS_PROFILE
import java.util.concurrent.ArrayBlockingQueue

private fun debugUsesExtraAudioBuffer(mode: CallMediaMode): Boolean =
    mode == CallMediaMode.EXTRA || mode == CallMediaMode.EXTRA_2G

/**
 * Every mode gets the same Opus profile; only buffer depth differs by mode.
 */
fun debugAudioProfileFor(mode: CallMediaMode): OpusProfile = STANDARD_2G_OPUS_PROFILE

fun debugAudioBitrateKbpsFor(mode: CallMediaMode): Int = debugAudioProfileFor(mode).bitrate / 1_000

/**
 * EXTRA and EXTRA_2G prefill 6 frames before playback instead of 2.
 */
fun debugAudioPrefillFramesFor(mode: CallMediaMode): Int = if (debugUsesExtraAudioBuffer(mode)) 6 else 2

fun debugAudioMaxFramesFor(mode: CallMediaMode): Int = if (debugUsesExtraAudioBuffer(mode)) 12 else 6

/** Returns whether the newest encoded frame replaced the oldest queued frame. */
internal fun offerBoundedAudioPacket(
    queue: ArrayBlockingQueue<EncodedAudioPacket>,
    packet: EncodedAudioPacket,
): Boolean {
    // offer fails only when the queue is full.
    if (queue.offer(packet)) return false
    // The evicted frame is wiped before it is dropped.
    queue.poll()?.wipe()
    // Throws IllegalStateException if another thread filled the freed slot first.
    check(queue.offer(packet))
    return true
}

/** Fragments of one frame are spaced 1 ms apart; a single fragment needs no spacing. */
internal fun videoFragmentSpacingNanos(
    videoIntervalNanos: Long,
    fragmentCount: Int,
): Long {
    require(videoIntervalNanos > 0L)
    require(fragmentCount > 0)
    return when {
        // Spacing is fixed regardless of interval; for example, 5 fragments span 4 ms.
        fragmentCount == 1 -> 0L
        else -> 1_000_000L
    }
}
