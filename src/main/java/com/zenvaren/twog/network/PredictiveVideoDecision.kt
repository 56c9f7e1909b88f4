/*
 * Result for one frame: whether it was accepted and whether it resynchronized.
 */
package com.zenvaren.twog.network

data class PredictiveVideoDecision(
    val accept: Boolean,
    val resynchronized: Boolean,
)
