/*
 * Gates frames in two calls. resetReferenceFor opens a frame, then complete must follow with the
 * same id and decides acceptance from its HvdfPatchMode.
 */
package com.zenvaren.twog.network

import com.zenvaren.twog.core.HvdfPatchMode

/** Rejects predictive frames after a gap in frame ids until an intra frame resynchronizes the reference. */
class PredictiveVideoGate {
    private var lastAcceptedFrameId = -1
    /**
     * This starts true, so the first frame must be intra.
     */
    private var awaitingIntra = true
    private var pendingFrameId = -1

    fun resetReferenceFor(frameId: Int): Boolean {
        require(frameId >= 0)
        val previous = lastAcceptedFrameId
        // For example, if 7 was last accepted and 9 arrives, the gap forces waiting for an intra
        // frame. Rejected frames never advance lastAcceptedFrameId.
        if (previous >= 0 && frameId != previous + 1) awaitingIntra = true
        pendingFrameId = frameId
        return awaitingIntra
    }

    fun complete(frameId: Int, mode: HvdfPatchMode): PredictiveVideoDecision {
        check(frameId == pendingFrameId) { "Predictive frame completion is out of order" }
        if (awaitingIntra && mode != HvdfPatchMode.INTRA) {
            return PredictiveVideoDecision(accept = false, resynchronized = false)
        }
        // resynchronized is true only for the intra frame that ends a wait.
        val wasAwaitingIntra = awaitingIntra
        awaitingIntra = false
        lastAcceptedFrameId = frameId
        pendingFrameId = -1
        return PredictiveVideoDecision(accept = true, resynchronized = wasAwaitingIntra)
    }
}
