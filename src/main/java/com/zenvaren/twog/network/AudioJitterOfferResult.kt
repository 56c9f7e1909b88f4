package com.zenvaren.twog.network

/**
 * Result of one offer. droppedFrames and depthFrames are counted in frames.
 */
data class AudioJitterOfferResult(
    val accepted: Boolean,
    val lateOrDuplicate: Boolean,
    val reordered: Boolean,
    val droppedFrames: Int,
    val resynced: Boolean,
    val depthFrames: Int,
)
