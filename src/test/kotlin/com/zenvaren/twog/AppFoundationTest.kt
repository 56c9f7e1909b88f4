/*
 * Robolectric tests of the packaged resources and of the pure rules the app's jobs depend on. Each
 * test builds its inputs directly and checks both accepted and refused forms. Media configs must
 * have one canonical text form, and account JSON answers are decoded strictly. Call phases follow
 * a fixed transition table, and the jitter buffer reorders frames and flags duplicates and jumps.
 * Loopback datagrams are authenticated with a key, and the Ogg parser rebuilds whole packets from
 * arbitrary chunks.
 */
package com.zenvaren.twog

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenvaren.twog.account.AccountApiCodec
import com.zenvaren.twog.account.AccountApiException
import com.zenvaren.twog.call.AuthenticatedCallPhase
import com.zenvaren.twog.call.AuthenticatedCallTransitions
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.MicrophoneMode
import com.zenvaren.twog.core.OggOpusMuxer
import com.zenvaren.twog.core.OggPacketParser
import com.zenvaren.twog.network.DebugLoopbackPacketCodec
import com.zenvaren.twog.network.DebugLoopbackProtocolException
import com.zenvaren.twog.network.DebugMediaKind
import com.zenvaren.twog.network.LiveAudioJitterBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The build's resources under Robolectric, and the rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AppFoundationTest {
    @Test
    fun resourcesResolveFromTheAppPackage() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Resources are resolved under the app package, so R ids from the build map to real
        // values.
        assertEquals("com.zenvaren.twog", app.packageName)
        assertEquals("Holographic 2G", app.getString(R.string.app_name))
        assertNotNull(app.getDrawable(R.drawable.ic_phone_call))
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher))
        // The theme is set on the application before the color is looked up.
        app.setTheme(R.style.Theme_Holographic2G)
        assertEquals(0xFF004D40.toInt(), app.getColor(R.color.launcher_background))
    }

    @Test
    fun callMediaConfigIsCanonicalAndExact() {
        val config = CallMediaConfig(CallMediaMode.EXTRA_2G, 5)
        // The encoded form is a prefix, the mode name, the number and the microphone mode;
        // EXTRA_2G with 5 encodes with ptt.
        assertEquals("M2|extra2g|5|ptt", config.encode())
        assertEquals(config, CallMediaConfig.decode("M2|extra2g|5|ptt"))
        // A 0 in the text form decodes to a null number for ONLY_AUDIO, and the microphone field
        // reads open.
        assertEquals(CallMediaConfig(CallMediaMode.ONLY_AUDIO, null), CallMediaConfig.decode("M2|only-audio|0|open"))
        // A leading zero is refused, so each config has exactly one text form.
        assertThrows(IllegalArgumentException::class.java) { CallMediaConfig.decode("M2|extra2g|05|ptt") }
        // EXTRA_2G with the OPEN microphone is refused at construction, matching its encoding with
        // ptt.
        assertThrows(IllegalArgumentException::class.java) { CallMediaConfig(CallMediaMode.EXTRA_2G, 5, MicrophoneMode.OPEN) }
        // The MEDIUM mode with 4 is refused at construction.
        assertThrows(IllegalArgumentException::class.java) { CallMediaConfig(CallMediaMode.MEDIUM, 4) }
        // The same mode with a different number (5 against 3) is not an exact match.
        assertFalse(config.acceptsExactly(CallMediaConfig(CallMediaMode.EXTRA_2G, 3)))
    }

    @Test
    fun accountAnswersAreDecodedStrictly() {
        // One 32-character hex value serves as both request id and device id.
        val requestId = "0123456789abcdef0123456789abcdef"
        val receipt = AccountApiCodec.decodeRequestReceipt(
            """{"status":"accepted","requestId":"$requestId","expiresInSeconds":600}""",
        )
        assertEquals(requestId, receipt.requestId)
        val verified = AccountApiCodec.decodeVerification(
            """{"status":"verified","userCode":"H2G-ABCD-2345","deviceId":"$requestId","identityEpoch":2}""",
        )
        assertEquals(2, verified.identityEpoch)
        assertThrows(AccountApiException::class.java) {
            // An otherwise valid receipt with an expiry of 0 seconds is refused.
            AccountApiCodec.decodeRequestReceipt("""{"status":"accepted","requestId":"$requestId","expiresInSeconds":0}""")
        }
        assertThrows(AccountApiException::class.java) {
            // The same answer with another user code and epoch 1 is refused.
            AccountApiCodec.decodeVerification("""{"status":"verified","userCode":"H2G-ABCD-2341","deviceId":"$requestId","identityEpoch":1}""")
        }
        assertEquals("invalid_otp", AccountApiCodec.decodeError("""{"error":"invalid_otp"}"""))
        // An error object with an extra field decodes to unknown_error, not to its stated code.
        assertEquals("unknown_error", AccountApiCodec.decodeError("""{"error":"x","more":1}"""))
    }

    @Test
    fun callPhasesMoveOnlyAlongAllowedTransitions() {
        assertTrue(AuthenticatedCallTransitions.isAllowed(AuthenticatedCallPhase.INCOMING_RINGING, AuthenticatedCallPhase.ESTABLISHING_MEDIA))
        assertTrue(AuthenticatedCallTransitions.isAllowed(AuthenticatedCallPhase.ACTIVE, AuthenticatedCallPhase.STOPPED))
        assertFalse(AuthenticatedCallTransitions.isAllowed(AuthenticatedCallPhase.AVAILABLE, AuthenticatedCallPhase.ACTIVE))
        assertFalse(AuthenticatedCallTransitions.isAllowed(AuthenticatedCallPhase.CONNECTING, AuthenticatedCallPhase.ENDED))
        assertFalse(AuthenticatedCallTransitions.isAllowed(AuthenticatedCallPhase.ENDED, AuthenticatedCallPhase.ACTIVE))
    }

    @Test
    fun jitterBufferOrdersFramesAndReportsDuplicatesAndGaps() {
        // Playback may start once 2 frames are buffered; at most 4 are held.
        val buffer = LiveAudioJitterBuffer(targetFrames = 2, maxFrames = 4)
        assertTrue(buffer.offer(1, byteArrayOf(1)).accepted)
        // One frame is below the target of 2, so playback does not start yet.
        assertFalse(buffer.startIfReady())
        // Sequence 0 arriving after sequence 1 is accepted but flagged as reordered.
        assertTrue(buffer.offer(0, byteArrayOf(0)).reordered)
        // A second frame 1 is flagged as a duplicate; the later takeNext still returns the first
        // payload, 1 and not 9.
        assertTrue(buffer.offer(1, byteArrayOf(9)).duplicate)
        // Frames 0 and 1 now meet the target, so playback starts and frames come out in sequence
        // order.
        assertTrue(buffer.startIfReady())
        assertArrayEquals(byteArrayOf(0), buffer.takeNext())
        assertArrayEquals(byteArrayOf(1), buffer.takeNext())
        // An empty buffer returns null and not a frame.
        assertEquals(null, buffer.takeNext())
        // A jump from sequence 1 to 10 flags a resynchronization, and frame 10 is playable at
        // once.
        val jump = buffer.offer(10, byteArrayOf(10))
        assertTrue(jump.resynchronized)
        assertArrayEquals(byteArrayOf(10), buffer.takeNext())
    }

    @Test
    fun loopbackPacketsAreAuthenticated() {
        // The key is the 32 bytes 0 to 31.
        val key = ByteArray(32) { it.toByte() }
        val datagram = DebugLoopbackPacketCodec.encode(key, DebugMediaKind.AUDIO, 7, 3, 3, 0, 1, 5_000_000L, byteArrayOf(4, 5))
        val packet = DebugLoopbackPacketCodec.decode(key, 7, datagram)
        assertEquals(3L, packet.sequence)
        assertArrayEquals(byteArrayOf(4, 5), packet.payload)
        // Changing a single byte of the datagram makes decoding throw.
        datagram[2] = (datagram[2] + 1).toByte()
        assertThrows(DebugLoopbackProtocolException::class.java) { DebugLoopbackPacketCodec.decode(key, 7, datagram) }
        assertThrows(DebugLoopbackProtocolException::class.java) {
            // A 1166-byte payload is refused at encoding, whereas the 2-byte one was accepted.
            DebugLoopbackPacketCodec.encode(key, DebugMediaKind.AUDIO, 7, 3, 3, 0, 1, 0, ByteArray(1166))
        }
    }

    @Test
    fun oggPagesSplitAcrossChunksYieldWholePackets() {
        val muxer = OggOpusMuxer()
        // The stream holds the header pages and two audio pages, one of which carries a 300-byte
        // packet.
        val stream = muxer.streamHeaders() + muxer.audioPage(byteArrayOf(1, 2, 3)) + muxer.audioPage(ByteArray(300) { 7 })
        val parser = OggPacketParser()
        // Feeding 50-byte chunks splits pages across offers, so the parser must buffer partial
        // pages between calls.
        val packets = stream.toList().chunked(50).flatMap { parser.offer(it.toByteArray()) }
        // The two header packets come first, so the audio packets sit at indices 2 and 3.
        assertEquals(4, packets.size)
        assertArrayEquals(byteArrayOf(1, 2, 3), packets[2])
        assertEquals(300, packets[3].size)
        // With its last byte altered, the page yields no packet.
        val corrupt = muxer.audioPage(byteArrayOf(9)).also { it[it.size - 1] = 0 }
        assertTrue(OggPacketParser().offer(corrupt).isEmpty())
    }
}
