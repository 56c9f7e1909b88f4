/*
 * Parses Ogg bytes into packets and decodes the audio packets, dropping the OpusHead and OpusTags
 * header packets as nulls. sawHead records a valid OpusHead, and by default audio that arrives
 * before it throws.
 */
package com.zenvaren.twog.core

class OggOpusDecoder(private val requireStreamHead: Boolean = true) : AutoCloseable {
    private val parser = OggPacketParser()
    private val decoder = OpusDecoder(WINDOWS_OPUS_PROFILE)
    private var sawHead = false

    fun offer(oggBytes: ByteArray): List<ByteArray> =
        parser.offer(oggBytes).mapNotNull { packet ->
            when {
                packet.startsWithAscii(OPUS_HEAD) -> {
                    // 19 bytes is the smallest OpusHead and byte 9 is its channel count, so only
                    // mono streams pass.
                    require(packet.size >= 19 && packet[9] == 1.toByte()) { "Unsupported OpusHead" }
                    sawHead = true
                    null
                }
                packet.startsWithAscii(OPUS_TAGS) -> null
                else -> {
                    check(sawHead || !requireStreamHead) { "Ogg audio arrived before OpusHead" }
                    decoder.decode(packet)
                }
            }
        }

    override fun close() = decoder.close()
}
