package examples

import com.zenvaren.twog.core.DesktopE1Receiver
import com.zenvaren.twog.core.DesktopE1Sender
import com.zenvaren.twog.core.OggChunkCollector
import com.zenvaren.twog.core.OggOpusDecoder
import com.zenvaren.twog.core.OggOpusMuxer
import com.zenvaren.twog.core.OpusEncoder
import com.zenvaren.twog.core.WINDOWS_OPUS_PROFILE
import com.zenvaren.twog.network.DesktopStreamPacketizer
import com.zenvaren.twog.network.DesktopStreamReassembler
import kotlin.math.PI
import kotlin.math.sin

private const val SECRET = "desktop example secret"
private const val FRAMES = 50
private const val PACKETS_PER_PAGE = 25

/** [frameCount] 20 ms frames of a 440 Hz tone as Ogg chunks: the stream headers, then audio pages. */
fun oggOpusChunks(frameCount: Int): List<ByteArray> {
    val muxer = OggOpusMuxer()
    val samples = WINDOWS_OPUS_PROFILE.samplesPerFrame
    val packets = OpusEncoder(WINDOWS_OPUS_PROFILE).use { encoder ->
        List(frameCount) { frame ->
            val pcm = ByteArray(WINDOWS_OPUS_PROFILE.pcmBytesPerFrame)
            for (i in 0 until samples) {
                val t = (frame * samples + i).toDouble() / WINDOWS_OPUS_PROFILE.sampleRate
                val value = (8_000 * sin(2 * PI * 440 * t)).toInt()
                pcm[2 * i] = value.toByte()
                pcm[2 * i + 1] = (value shr 8).toByte()
            }
            encoder.encode(pcm)
        }
    }
    return listOf(muxer.streamHeaders()) + packets.chunked(PACKETS_PER_PAGE).map { muxer.audioPage(it) }
}

/** Wraps and packetizes each chunk; returns the datagrams as they arrive: last first, one twice. */
fun sendChunks(chunks: List<ByteArray>, secret: String): List<ByteArray> {
    val sender = DesktopE1Sender(secret)
    val datagrams = chunks.flatMapIndexed { sequence, chunk ->
        val ptsMs = maxOf(sequence - 1, 0) * PACKETS_PER_PAGE * 20L
        DesktopStreamPacketizer.packetize(sender.wrap(chunk), ptsMs, sequence.toLong())
    }.reversed()
    return datagrams.take(1) + datagrams
}

/**
 * Reassembles and unwraps the datagrams, hands the chunks to the collector in sequence order,
 * each sequence once (the reassembler gives a chunk again when all its datagrams come again), and
 * decodes what the collector drains; returns the decoded PCM frames.
 */
fun receiveFrames(datagrams: List<ByteArray>, secret: String): List<ByteArray> {
    val reassembler = DesktopStreamReassembler()
    val receiver = DesktopE1Receiver(secret)
    val collector = OggChunkCollector()
    val waiting = sortedMapOf<Long, ByteArray>()
    var next = 0L
    return OggOpusDecoder().use { decoder ->
        datagrams.flatMapIndexed { index, datagram ->
            reassembler.acceptChunk(datagram, nowMs = index.toLong())
                ?.takeIf { it.sequence >= next }
                ?.let { waiting[it.sequence] = receiver.unwrap(it.payload) }
            while (next in waiting) collector.append(waiting.remove(next++)!!)
            decoder.offer(collector.drain())
        }
    }
}

/**
 * A desktop peer's transport for Ogg/Opus audio, end to end in one JVM: Opus frames muxed into
 * Ogg pages, each chunk wrapped in a Desktop E1 envelope and packetized; the datagrams arrive out
 * of order and one twice, are reassembled, unwrapped, collected in sequence order and decoded.
 * Prints what went in, what came out, and what an envelope made with another secret meets.
 */
fun main() {
    val chunks = oggOpusChunks(FRAMES)
    val datagrams = sendChunks(chunks, SECRET)
    println(
        "in:  $FRAMES Opus frames (${WINDOWS_OPUS_PROFILE.sampleRate} Hz, ${WINDOWS_OPUS_PROFILE.bitrate} bit/s) " +
            "in ${chunks.size} Ogg chunks of ${chunks.map { it.size }} bytes, " +
            "sent as ${datagrams.size - 1} datagrams, delivered last first with one twice",
    )
    val frames = receiveFrames(datagrams, SECRET)
    println("out: ${frames.size} decoded frames of ${frames.map { it.size }.distinct()} PCM bytes")
    val foreign = DesktopE1Sender("another secret").wrap(chunks.first())
    val refusal = runCatching { DesktopE1Receiver(SECRET).unwrap(foreign) }.exceptionOrNull()
    println("envelope made with another secret: ${refusal?.let { "refused ($it)" } ?: "ACCEPTED"}")
}
