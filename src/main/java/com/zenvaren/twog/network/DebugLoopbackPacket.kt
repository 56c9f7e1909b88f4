/*
 * Holds one decoded media fragment: its stream, sequence, frame position, send time and plaintext
 * payload.
 */
package com.zenvaren.twog.network

internal data class DebugLoopbackPacket(
    val kind: DebugMediaKind,
    val streamId: Int,
    val sequence: Long,
    val frameId: Int,
    val fragmentIndex: Int,
    val fragmentCount: Int,
    val sentNanos: Long,
    val payload: ByteArray,
    val referenceFrame: Boolean = false,
)
