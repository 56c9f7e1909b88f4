package com.zenvaren.twog.network

/**
 * Result of one offer. overwrittenFrames and depthFrames are counted in frames.
 */
data class AudioJitterOfferResult(
    val accepted: Boolean,
    val duplicate: Boolean,
    val reordered: Boolean,
    val overwrittenFrames: Int,
    val resynchronized: Boolean,
    val depthFrames: Int,
)
