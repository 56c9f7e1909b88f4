/*
 * Rebuilds debug images from fragmented loopback packets, keeping at most one pending frame under
 * the instance lock. acceptFrame drops non-image packets, ids at or below the last completed one,
 * and packets older than maxFrameAgeNanos. It lets newer ids or reference frames replace the
 * pending frame, zeroing the replaced data, and returns the joined payload once every fragment
 * slot is filled. stats exposes the drop counters, and reset clears all state.
 */
package com.zenvaren.twog.network

/** Monotonic image reassembly. A frame replaces older frames and stale fragments cannot resurrect it. */
internal class DebugImageReassembler(
    private val maxFrameAgeNanos: Long = MAX_FRAME_AGE_NANOS,
) {
    /**
     * fragments holds one slot per declared fragment; totalBytes sums the filled slots so the size
     * cap and output allocation need no rescan.
     */
    private data class Frame(
        val frameId: Int,
        val createdNanos: Long,
        val sentNanos: Long,
        val referenceFrame: Boolean,
        val fragments: Array<ByteArray?>,
        var totalBytes: Int = 0,
    )

    private var pending: Frame? = null
    private var stalePacketsDropped = 0
    private var supersededFramesDropped = 0
    /**
     * Starts at -1 so frame id 0 is accepted after construction or reset.
     */
    private var lastCompletedFrameId = -1

    @Synchronized
    fun accept(packet: DebugLoopbackPacket, nowNanos: Long = System.nanoTime()): ByteArray? =
        acceptFrame(packet, nowNanos)?.payload

    @Synchronized
    fun acceptFrame(
        packet: DebugLoopbackPacket,
        nowNanos: Long = System.nanoTime(),
    ): ReassembledDebugImage? {
        if (packet.kind != DebugMediaKind.IMAGE) return null
        if (packet.frameId <= lastCompletedFrameId ||
            nowNanos - packet.sentNanos > maxFrameAgeNanos
        ) {
            stalePacketsDropped++
            return null
        }

        // A pending frame older than the age limit is discarded before the packet is matched, so a
        // frame missing fragments is dropped once a packet arrives after the limit.
        pending?.let {
            if (nowNanos - it.createdNanos > maxFrameAgeNanos) {
                it.wipe()
                pending = null
                supersededFramesDropped++
            }
        }
        var frame = pending ?: newFrame(packet, nowNanos).also { pending = it }
        // A reference frame in progress is kept over later non-reference frames: with pending
        // reference frame 5, a non-reference packet for frame 6 is dropped.
        if (packet.frameId > frame.frameId) {
            if (frame.referenceFrame && !packet.referenceFrame) {
                stalePacketsDropped++
                return null
            }
            frame.wipe()
            supersededFramesDropped++
            frame = newFrame(packet, nowNanos).also { pending = it }
        } else if (packet.frameId < frame.frameId) {
            // An older id wins only when it is a reference frame replacing a non-reference one.
            if (!packet.referenceFrame || frame.referenceFrame) {
                stalePacketsDropped++
                return null
            }
            frame.wipe()
            supersededFramesDropped++
            frame = newFrame(packet, nowNanos).also { pending = it }
        }

        // Every packet of a frame must agree on fragment count, send time and reference flag; a
        // mismatch discards the frame and throws.
        if (frame.fragments.size != packet.fragmentCount ||
            frame.sentNanos != packet.sentNanos ||
            frame.referenceFrame != packet.referenceFrame
        ) {
            frame.wipe()
            pending = null
            throw DebugLoopbackProtocolException("Conflicting debug image fragments")
        }
        // Duplicate fragments are ignored, and the payload is copied so later changes to the
        // packet's array do not alter the frame.
        if (frame.fragments[packet.fragmentIndex] == null) {
            frame.fragments[packet.fragmentIndex] = packet.payload.copyOf()
            frame.totalBytes += packet.payload.size
            if (frame.totalBytes > MAX_FRAME_BYTES) {
                frame.wipe()
                pending = null
                throw DebugLoopbackProtocolException("Debug image frame is too large")
            }
        }

        if (frame.fragments.any { it == null }) return null
        val image = ByteArray(frame.totalBytes)
        var offset = 0
        frame.fragments.forEach { fragment ->
            val bytes = checkNotNull(fragment)
            bytes.copyInto(image, offset)
            offset += bytes.size
            // Fragments are zeroed once copied, leaving the returned image as the only holder of
            // the bytes.
            bytes.fill(0)
        }
        pending = null
        lastCompletedFrameId = frame.frameId
        return ReassembledDebugImage(
            frameId = frame.frameId,
            sentNanos = frame.sentNanos,
            payload = image,
            referenceFrame = frame.referenceFrame,
        )
    }

    @Synchronized
    fun stats(): DebugImageReassemblyStats = DebugImageReassemblyStats(
        stalePacketsDropped = stalePacketsDropped,
        supersededFramesDropped = supersededFramesDropped,
    )

    @Synchronized
    fun reset() {
        pending?.wipe()
        pending = null
        lastCompletedFrameId = -1
        stalePacketsDropped = 0
        supersededFramesDropped = 0
    }

    private fun newFrame(packet: DebugLoopbackPacket, nowNanos: Long): Frame = Frame(
        frameId = packet.frameId,
        createdNanos = nowNanos,
        sentNanos = packet.sentNanos,
        referenceFrame = packet.referenceFrame,
        fragments = arrayOfNulls(packet.fragmentCount),
    )

    private fun Frame.wipe() {
        fragments.forEach { fragment -> fragment?.fill(0) }
    }

    companion object {
        private const val MAX_FRAME_BYTES = 128 * 1024
        const val MAX_FRAME_AGE_NANOS = 1_000_000_000L
    }
}
