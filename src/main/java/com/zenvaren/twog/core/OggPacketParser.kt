/*
 * Rebuilds packets from an Ogg byte stream that arrives in arbitrary chunks. offer appends each
 * chunk to a buffer, scans it for page captures, checks the CRC of every complete page and splits
 * the page's lacing into packets. A packet that spans pages waits in continuedPacket until its
 * last segment arrives. Unused bytes stay buffered between calls, and reset clears both buffers.
 */
package com.zenvaren.twog.core

import java.io.ByteArrayOutputStream

class OggPacketParser(private val verifyChecksum: Boolean = true) {
    private var buffered = ByteArray(0)
    private val continuedPacket = ByteArrayOutputStream()

    fun offer(chunk: ByteArray): List<ByteArray> {
        if (chunk.isNotEmpty()) {
            // On overflow this throws, and nothing is appended.
            require(buffered.size + chunk.size <= MAX_BUFFER_BYTES) { "Ogg parser buffer limit exceeded" }
            buffered += chunk
        }
        val packets = mutableListOf<ByteArray>()
        var offset = 0
        var keepFrom = 0
        while (true) {
            val capture = findCapture(buffered, offset)
            if (capture < 0) {
                // Keep the tail in case it holds the start of a capture pattern.
                keepFrom = maxOf(offset, buffered.size - 3)
                break
            }
            keepFrom = capture
            // Fewer than 27 bytes means the fixed header is incomplete, so keep from the capture
            // and wait.
            if (buffered.size - capture < 27) break
            if (buffered[capture + 4] != 0.toByte()) {
                offset = capture + 1
                continue
            }
            val segmentCount = buffered[capture + 26].toInt() and 0xFF
            if (buffered.size - capture < 27 + segmentCount) break
            var payloadSize = 0
            repeat(segmentCount) { payloadSize += buffered[capture + 27 + it].toInt() and 0xFF }
            val pageSize = 27 + segmentCount + payloadSize
            // If a later capture exists, the incomplete page is taken as a false match and any
            // partial packet is dropped. Otherwise the loop waits for more bytes.
            if (buffered.size - capture < pageSize) {
                offset = findCapture(buffered, capture + 4).takeIf { it >= 0 }?.also {
                    continuedPacket.reset()
                } ?: break
                continue
            }
            val page = buffered.copyOfRange(capture, capture + pageSize)
            if (!verifyChecksum || page.hasValidChecksum()) {
                parsePage(page, packets)
                offset = capture + pageSize
            } else {
                // A bad checksum drops any pending packet, and scanning resumes one byte later.
                continuedPacket.reset()
                offset = capture + 1
            }
        }
        // This drops consumed or skipped bytes. For example, with 100 bytes buffered and the last
        // page ending at 100, keepFrom is max(100, 97) = 100, so the buffer empties.
        buffered = if (keepFrom > 0) buffered.copyOfRange(keepFrom, buffered.size) else buffered
        return packets
    }

    fun reset() {
        buffered = ByteArray(0)
        continuedPacket.reset()
    }

    private fun parsePage(page: ByteArray, output: MutableList<ByteArray>) {
        val segmentCount = page[26].toInt() and 0xFF
        val continuation = page[5].toInt() and 0x01 != 0
        // A non-continuation page drops any unfinished packet. A continuation page with nothing
        // pending skips segments up to its first lacing value below 255.
        if (!continuation && continuedPacket.size() != 0) continuedPacket.reset()
        var discardLeadingContinuation = continuation && continuedPacket.size() == 0
        var payloadOffset = 27 + segmentCount
        repeat(segmentCount) { index ->
            val length = page[27 + index].toInt() and 0xFF
            if (!discardLeadingContinuation && length > 0) {
                continuedPacket.write(page, payloadOffset, length)
            }
            payloadOffset += length
            // A value below 255 ends a packet. If the page's last value is 255, the packet carries
            // over to the next page.
            if (length < 255) {
                if (!discardLeadingContinuation) output += continuedPacket.toByteArray()
                continuedPacket.reset()
                discardLeadingContinuation = false
            }
        }
    }

    private fun ByteArray.hasValidChecksum(): Boolean {
        val expected = le32(this, 22)
        val checked = copyOf().also { putLe32(it, 22, 0) }
        return expected == oggCrc(checked).toLong() and 0xFFFF_FFFFL
    }

    private fun findCapture(bytes: ByteArray, from: Int): Int {
        // The range is empty when fewer than four bytes remain, giving -1.
        for (index in from..(bytes.size - 4)) {
            if (
                bytes[index] == 'O'.code.toByte() &&
                bytes[index + 1] == 'g'.code.toByte() &&
                bytes[index + 2] == 'g'.code.toByte() &&
                bytes[index + 3] == 'S'.code.toByte()
            ) {
                return index
            }
        }
        return -1
    }

    companion object {
        private const val MAX_BUFFER_BYTES = 128 * 1024
    }
}
