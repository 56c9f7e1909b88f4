package com.zenvaren.twog.network

/**
 * One CRC-checked fragment in the DesktopStream transport.
 * Byte order on the wire is little-endian.
 */
data class DesktopStreamPacket(
    val sequence: Long,
    val ptsMs: Long,
    val flags: Int,
    val fragmentIndex: Int,
    val fragmentCount: Int,
    val payload: ByteArray,
)
