package com.zenvaren.twog.network

import java.util.zip.CRC32

/**
 * CRC-32 framed fragmentation of DesktopStream chunks into little-endian datagrams.
 * Header: sequence (4), ptsMs (8), flags (1), fragment index (2), fragment count (2),
 * payload length (4); the payload is followed by a CRC-32 over header and payload.
 */
internal object DesktopStreamPacketizer {
    const val MTU = 1_200
    const val CRC_BYTES = 4
    const val HEADER_BYTES = 21
    /**
     * 1,200 - 21 - 4 = 1,175 payload bytes per fragment.
     */
    const val MAX_PAYLOAD_BYTES = MTU - HEADER_BYTES - CRC_BYTES

    /** Splits one chunk into datagrams of at most [mtu] bytes each. */
    fun packetize(
        chunk: ByteArray,
        ptsMs: Long,
        sequence: Long,
        mtu: Int = MTU,
    ): List<ByteArray> {
        // sequence is written as an unsigned 32-bit field.
        require(sequence in 0L..0xFFFF_FFFFL)
        require(mtu > HEADER_BYTES + CRC_BYTES)
        val maxPayload = mtu - HEADER_BYTES - CRC_BYTES
        // Ceiling division; for example, 2,400 bytes gives fragments of 1,175, 1,175 and 50 bytes.
        val fragmentCount = if (chunk.isEmpty()) 1 else (chunk.size + maxPayload - 1) / maxPayload
        // Fragment index and count are written as 16-bit fields.
        require(fragmentCount in 1..0xFFFF) { "Desktop fragment count exceeds uint16" }

        // Empty chunks still produce one fragment.
        val datagrams = ArrayList<ByteArray>(fragmentCount)
        for (fragment in 0 until fragmentCount) {
            val offset = fragment * maxPayload
            val length = if (chunk.isEmpty()) 0 else minOf(maxPayload, chunk.size - offset)
            // Bit 0 marks the first fragment, bit 1 the last one.
            val flag = (if (fragment == 0) 1 else 0) or
                (if (fragment + 1 == fragmentCount) 2 else 0)
            val crcOffset = HEADER_BYTES + length
            val buffer = ByteArray(HEADER_BYTES + CRC_BYTES + length)
            buffer.putLe32(0, sequence)
            buffer.putLe64(4, ptsMs)
            buffer[12] = flag.toByte()
            buffer.putLe16(13, fragment)
            buffer.putLe16(15, fragmentCount)
            buffer.putLe32(17, length.toLong())
            if (length > 0) chunk.copyInto(buffer, HEADER_BYTES, offset, offset + length)
            // The CRC covers the header and payload and sits right after the payload.
            buffer.putLe32(crcOffset, crc32(buffer, 0, crcOffset))
            datagrams += buffer
        }
        return datagrams
    }

    /** Returns null for malformed, corrupt, impossible, or error-flagged datagrams. */
    fun parse(datagram: ByteArray): DesktopStreamPacket? {
        if (datagram.size < HEADER_BYTES + CRC_BYTES) return null
        val length = datagram.le32(17)
        // Rejecting lengths above Int.MAX_VALUE stops toInt from wrapping to a negative size.
        if (length > Int.MAX_VALUE) return null
        val payloadSize = length.toInt()
        // Long arithmetic cannot overflow here; bytes after the CRC are ignored.
        if (payloadSize < 0 || HEADER_BYTES + payloadSize.toLong() + CRC_BYTES > datagram.size) return null
        val crcOffset = HEADER_BYTES + payloadSize
        // CRC is checked before any other header field is trusted.
        if (datagram.le32(crcOffset) != crc32(datagram, 0, crcOffset)) return null
        val fragmentIndex = datagram.le16(13)
        val fragmentCount = datagram.le16(15)
        val flags = datagram[12].toInt() and 0xff
        if (
            fragmentCount == 0 ||
            fragmentIndex >= fragmentCount ||
            flags and 4 != 0
        ) return null
        return DesktopStreamPacket(
            sequence = datagram.le32(0),
            ptsMs = datagram.le64(4),
            flags = flags,
            fragmentIndex = fragmentIndex,
            fragmentCount = fragmentCount,
            payload = datagram.copyOfRange(HEADER_BYTES, crcOffset),
        )
    }

    private fun crc32(bytes: ByteArray, offset: Int, length: Int): Long =
        CRC32().apply { update(bytes, offset, length) }.value
}
