/*
 * Runs Ogg/Opus audio through the desktop stream transport with the example helpers sendChunks and
 * receiveFrames, which share a secret. It also drives DesktopStreamReassembler directly to show
 * that damaged or expired datagrams are dropped, and that an Opus decoder refuses audio offered
 * before any header.
 */
package com.zenvaren.twog.core

import com.zenvaren.twog.network.DesktopStreamPacketizer
import com.zenvaren.twog.network.DesktopStreamReassembler
import com.zenvaren.twog.network.DesktopStreamReassemblyStats
import examples.oggOpusChunks
import examples.receiveFrames
import examples.sendChunks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ogg/Opus audio through the desktop stream transport, as the README example runs it. */
@RunWith(RobolectricTestRunner::class)
class DesktopStreamTransportTest {
    @Test
    fun everyEncodedFrameIsDecodedOnceAfterOutOfOrderAndDuplicateDelivery() {
        val frames = receiveFrames(sendChunks(oggOpusChunks(30), "secret"), "secret")
        // Each of the 30 encoded chunks must come out as exactly one decoded frame of
        // WINDOWS_PCM_BYTES_PER_FRAME bytes.
        assertEquals(30, frames.size)
        assertTrue(frames.all { it.size == WINDOWS_PCM_BYTES_PER_FRAME })
    }

    @Test
    fun anEnvelopeMadeWithAnotherSecretIsRefused() {
        val datagrams = sendChunks(oggOpusChunks(1), "another secret")
        // Datagrams made with a different secret must make receiveFrames throw rather than return
        // frames.
        assertThrows(IllegalArgumentException::class.java) { receiveFrames(datagrams, "secret") }
    }

    @Test
    fun damagedOrLateDatagramsAreDroppedAndAudioBeforeTheHeadersFails() {
        val reassembler = DesktopStreamReassembler(expiryMs = 1_000L)
        val damaged = DesktopStreamPacketizer.packetize(ByteArray(10), 0L, 1L).single()
        // Changing the byte at HEADER_BYTES damages the datagram, so the reassembler drops it and
        // returns null.
        damaged[DesktopStreamPacketizer.HEADER_BYTES] = 1
        assertNull(reassembler.acceptChunk(damaged, nowMs = 0L))
        // A 60-byte payload with an mtu of 60 splits into at least two datagrams; only the first
        // two are taken here.
        val (first, second) = DesktopStreamPacketizer.packetize(ByteArray(60), 0L, 2L, mtu = 60)
        assertNull(reassembler.acceptChunk(first, nowMs = 0L))
        // The second part arrives at 1001 ms, past the 1000 ms expiry counted from the first, so
        // the frame is never completed.
        assertNull(reassembler.acceptChunk(second, nowMs = 1_001L))
        assertEquals(DesktopStreamReassemblyStats(1, 1, 0), reassembler.stats())

        // Element 1 of the chunk list, offered to a fresh decoder with nothing before it, must
        // make offer throw IllegalStateException.
        val audio = oggOpusChunks(1)[1]
        OggOpusDecoder().use { decoder ->
            assertThrows(IllegalStateException::class.java) { decoder.offer(audio) }
        }
    }
}
