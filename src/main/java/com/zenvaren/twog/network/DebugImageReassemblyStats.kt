/*
 * Snapshot of the reassembler's two drop counters, as returned by stats.
 */
package com.zenvaren.twog.network

data class DebugImageReassemblyStats(
    val stalePacketsDropped: Int,
    val supersededFramesDropped: Int,
)
