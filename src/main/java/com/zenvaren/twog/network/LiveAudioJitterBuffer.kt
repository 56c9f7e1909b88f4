/*
 * Buffers audio payloads in a map sorted by sequence number, holds them until playout starts, then
 * hands them out one sequence at a time. offer stores a frame; it rejects late, stale or repeated
 * sequences and evicts the oldest frames past maxFrames. startIfReady fixes the playout cursor at
 * the lowest buffered key. takeNext advances that cursor by one on each call. Every public method
 * locks the instance, and payload arrays that are evicted or cleared are zero-filled in place.
 */
package com.zenvaren.twog.network

import java.util.TreeMap

internal class LiveAudioJitterBuffer(
    private val targetFrames: Int,
    private val maxFrames: Int
) : AutoCloseable {
    private val frames = TreeMap<Long, ByteArray>()
    private var nextSequence: Long? = null
    private var highestSequence = -1L
    private var closed = false

    init {
        // Because depth is capped at maxFrames, a smaller maxFrames would mean the target could
        // never be reached without force.
        require(targetFrames > 0 && maxFrames >= targetFrames)
    }

    @Synchronized
    fun offer(sequence: Long, payload: ByteArray): AudioJitterOfferResult {
        if (closed) return rejected(0)
        val next = nextSequence
        val highest = highestSequence
        // No cursor exists before playout, so age is judged against the highest sequence seen:
        // with highest 100 and maxFrames 10, sequence 90 is dropped and 91 is kept.
        val staleBeforePlayout = next == null &&
            highest >= 0L &&
            highest - sequence >= maxFrames

        if (
            next != null && sequence < next ||
            staleBeforePlayout ||
            frames.containsKey(sequence)
        ) {
            // Late, stale and repeated frames are all reported as duplicates, and the buffer is
            // left unchanged.
            return AudioJitterOfferResult(
                accepted = false,
                duplicate = true,
                reordered = false,
                overwrittenFrames = 0,
                resynchronized = false,
                depthFrames = frames.size
            )
        }

        // A frame that arrives after a higher sequence is filling a gap.
        val reordered = sequence < highestSequence
        if (sequence > highestSequence) highestSequence = sequence

        var overwritten = 0
        var resynchronized = false
        if (next == null) {
            // Before playout, buffered frames maxFrames or more older than the new one are
            // evicted: sequence 120 with maxFrames 10 removes every key up to 110.
            while (frames.isNotEmpty() && sequence - frames.firstKey() >= maxFrames) {
                frames.pollFirstEntry().value.fill(0)
                overwritten += 1
            }
        } else if (sequence - next >= maxFrames) {
            // A jump of maxFrames or more past the cursor discards the whole buffer and restarts
            // playout at the new sequence.
            overwritten += clearLocked()
            resynchronized = true
            nextSequence = sequence
        }

        frames[sequence] = payload
        // If an evicted key is at or past the cursor, the cursor moves beyond it; with the cursor
        // at 5, evicting 5 moves it to 6.
        while (frames.size > maxFrames) {
            val removed = frames.pollFirstEntry()
            removed.value.fill(0)
            overwritten += 1
            val playout = nextSequence
            if (playout != null && removed.key >= playout) {
                nextSequence = removed.key + 1L
            }
        }

        return AudioJitterOfferResult(
            accepted = true,
            duplicate = false,
            reordered = reordered,
            overwrittenFrames = overwritten,
            resynchronized = resynchronized,
            depthFrames = frames.size
        )
    }

    @Synchronized
    fun startIfReady(force: Boolean = false): Boolean {
        // force lowers the threshold to one buffered frame. Later calls return true without moving
        // a cursor that is already set.
        if (closed || frames.size < if (force) 1 else targetFrames) return false
        if (nextSequence == null) nextSequence = frames.firstKey()
        return true
    }

    @Synchronized
    fun takeNext(): ByteArray? {
        if (closed) return null
        val sequence = nextSequence ?: return null
        // A missing frame yields null, but the cursor still advances, so a gap is skipped rather
        // than waited for; the returned array is not zeroed.
        val payload = frames.remove(sequence)
        nextSequence = sequence + 1L
        return payload
    }

    @Synchronized
    fun depthFrames(): Int = frames.size

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        clearLocked()
    }

    /**
     * Called only from synchronized methods; the count it returns feeds overwrittenFrames.
     */
    private fun clearLocked(): Int {
        val count = frames.size
        frames.values.forEach { it.fill(0) }
        frames.clear()
        return count
    }

    /**
     * Used only once the buffer is closed, to report the frame as a duplicate.
     */
    private fun rejected(depth: Int): AudioJitterOfferResult =
        AudioJitterOfferResult(false, true, false, 0, false, depth)
}
