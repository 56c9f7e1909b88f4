/*
 * Wraps packets into one Ogg logical stream. streamHeaders must be called exactly once before any
 * audio, and it emits the identification and comment headers on two pages. audioPage then packs
 * one or more packets into each page. Every page takes the next value of the shared sequence
 * counter, and only audio pages advance the granule position.
 */
package com.zenvaren.twog.core

import java.io.ByteArrayOutputStream
import java.security.SecureRandom

class OggOpusMuxer(
    private val serialNumber: Int = SecureRandom().nextInt(),
    private val preSkip: Int = 312
) {
    private var pageSequence = 0
    private var granulePosition = 0L
    private var started = false

    fun streamHeaders(vendor: String = "Holographic 2G libopus 1.6.1"): ByteArray {
        check(!started) { "Ogg stream headers were already emitted" }
        started = true
        // The identification header holds version 1, one channel, the pre-skip, a 48000 Hz input
        // rate, zero output gain and channel mapping family 0.
        val identification = ByteArray(19).also {
            OPUS_HEAD.encodeToByteArray().copyInto(it)
            it[8] = 1
            it[9] = 1
            putLe16(it, 10, preSkip)
            putLe32(it, 12, 48000)
            putLe16(it, 16, 0)
            it[18] = 0
        }
        val vendorBytes = vendor.encodeToByteArray()
        val commentBytes = ByteArrayOutputStream().apply {
            write(OPUS_TAGS.encodeToByteArray())
            writeLe32(this, vendorBytes.size)
            write(vendorBytes)
            writeLe32(this, 0)
        }.toByteArray()
        // Header type 2 flags the first page as beginning of stream.
        return makePage(identification, headerType = 2, granule = 0) +
            makePage(commentBytes, headerType = 0, granule = 0)
    }

    fun audioPage(opusPacket: ByteArray): ByteArray = audioPage(listOf(opusPacket))

    fun audioPage(opusPackets: List<ByteArray>): ByteArray {
        check(started) { "Emit Ogg stream headers before audio" }
        require(opusPackets.isNotEmpty())
        require(opusPackets.all { it.isNotEmpty() && it.size <= MAX_PACKET_BYTES })
        // Each packet counts as 960 samples, so a page of three packets advances the granule by
        // 2880.
        granulePosition += opusPackets.size * WINDOWS_OPUS_SAMPLES_PER_FRAME.toLong()
        return makePage(opusPackets, headerType = 0, granule = granulePosition)
    }

    private fun makePage(packet: ByteArray, headerType: Int, granule: Long): ByteArray =
        makePage(listOf(packet), headerType, granule)

    private fun makePage(packets: List<ByteArray>, headerType: Int, granule: Long): ByteArray {
        require(packets.isNotEmpty())
        // Lacing gives 255-valued segments plus one final value below 255: a 600-byte packet gives
        // 255, 255, 90, and a 1275-byte packet gives five 255s and a 0.
        val segments = packets.flatMap { packet ->
            val result = mutableListOf<Int>()
            var remaining = packet.size
            while (remaining >= 255) {
                result += 255
                remaining -= 255
            }
            result += remaining
            result
        }
        // A page holds at most 255 lacing values, and this runs before the sequence counter
        // advances.
        require(segments.size <= 255)
        val payloadSize = packets.sumOf { it.size }
        val page = ByteArray(27 + segments.size + payloadSize)
        OGG_CAPTURE.encodeToByteArray().copyInto(page)
        page[4] = 0
        page[5] = headerType.toByte()
        putLe64(page, 6, granule)
        putLe32(page, 14, serialNumber.toLong() and 0xFFFF_FFFFL)
        putLe32(page, 18, pageSequence++.toLong() and 0xFFFF_FFFFL)
        putLe32(page, 22, 0)
        page[26] = segments.size.toByte()
        segments.indices.forEach { page[27 + it] = segments[it].toByte() }
        var payloadOffset = 27 + segments.size
        packets.forEach { packet ->
            packet.copyInto(page, payloadOffset)
            payloadOffset += packet.size
        }
        // The CRC field was zeroed above, so the checksum covers the page exactly as a reader
        // recomputes it.
        putLe32(page, 22, oggCrc(page).toLong() and 0xFFFF_FFFFL)
        return page
    }
}
