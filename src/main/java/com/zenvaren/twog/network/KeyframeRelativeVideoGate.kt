package com.zenvaren.twog.network

import com.zenvaren.twog.core.HvdfPatchMode

/**
 * Admission policy for keyframe-relative video.
 *
 * Every `framesPerGop`th encoded frame must be an intra reference. Later frames may depend only on
 * the active reference in the same group. Lost predecessors starve until the next reference, bounding
 * error propagation to one group and allowing a future reference to supersede a failed group.
 * Callers must complete each frame immediately after packet admission.
 */
class KeyframeRelativeVideoGate(private val framesPerGop: Int) {
    init { require(framesPerGop > 0) }

    /**
     * -1 means no reference has been promoted, so only a reference at a group boundary is admitted
     * first.
     */
    private var activeEpoch = -1
    private var pendingFrameId = -1
    private var pendingReference = false

    /** Checks whether a packet of the given frame can be admitted, without changing state. */
    fun acceptsPacket(frameId: Int, referenceFrame: Boolean): Boolean {
        require(frameId >= 0)
        // With framesPerGop 30, frame 65 is in epoch 2, and only frames 60, 90 and so on qualify
        // as references.
        val epoch = frameId / framesPerGop
        // Earlier groups are never readmitted.
        if (epoch < activeEpoch) return false
        return if (referenceFrame) frameId % framesPerGop == 0 else epoch == activeEpoch
    }

    fun resetReferenceFor(frameId: Int, referenceFrame: Boolean): Boolean {
        // Only admissible frames become pending, and a second call before complete replaces the
        // pending frame.
        require(acceptsPacket(frameId, referenceFrame))
        pendingFrameId = frameId
        pendingReference = referenceFrame
        return referenceFrame
    }

    fun complete(frameId: Int, mode: HvdfPatchMode): PredictiveVideoDecision {
        // Only the most recently reset frame may complete.
        check(frameId == pendingFrameId) { "Keyframe-relative completion is out of order" }
        val epoch = frameId / framesPerGop
        val accepted = if (pendingReference) mode == HvdfPatchMode.INTRA
        else epoch == activeEpoch && mode != HvdfPatchMode.INTRA
        val promoted = accepted && pendingReference
        // A failed reference leaves the old epoch active, so the dependents of its group starve.
        if (promoted) activeEpoch = epoch
        // Clearing the pending frame makes a second complete for the same frame fail.
        pendingFrameId = -1
        pendingReference = false
        return PredictiveVideoDecision(accepted, promoted)
    }
}
