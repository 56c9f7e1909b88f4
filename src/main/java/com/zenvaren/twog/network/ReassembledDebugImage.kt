/*
 * Carries one reassembled frame's id, send time, payload and reference-frame flag.
 */
package com.zenvaren.twog.network

internal data class ReassembledDebugImage(
    val frameId: Int,
    val sentNanos: Long,
    val payload: ByteArray,
    val referenceFrame: Boolean,
)
