/*
 * Carries one reassembled chunk as a value: its sequence number, ptsMs value and payload bytes.
 */
package com.zenvaren.twog.network

data class ReassembledDesktopChunk(
    val sequence: Long,
    val ptsMs: Long,
    val payload: ByteArray,
)
