/*
 * Tests the JNI core through the Kotlin wrappers the app uses: call-key agreement, Opus
 * encode/decode with loss concealment, the HVDF video codec, DesktopE1 wrapping and the native
 * self-tests. Each codec object is closed by use. The helpers build a continuous sine wave and a
 * 160x120 planar frame and measure errors as unsigned bytes, so tests can require a close
 * reconstruction of lossy media rather than an exact one.
 */
package com.zenvaren.twog.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** The JNI core through the Kotlin wrappers that the app uses. */
@RunWith(RobolectricTestRunner::class)
class NativeCoreTest {
    @Test
    fun bothRolesAgreeOnTheCallKeyAndAThirdKeyDiffers() {
        EphemeralCallKeyPair.generate().use { caller ->
            EphemeralCallKeyPair.generate().use { callee ->
                EphemeralCallKeyPair.generate().use { other ->
                    val callerKey = caller.deriveCallKey(callee.publicKeyHex, CallRole.CALLER)
                    val calleeKey = callee.deriveCallKey(caller.publicKeyHex, CallRole.CALLEE)
                    // A third key pair paired with the callee must reach a different key.
                    val otherKey = other.deriveCallKey(callee.publicKeyHex, CallRole.CALLER)
                    assertEquals(32, callerKey.size)
                    assertArrayEquals(callerKey, calleeKey)
                    assertFalse(callerKey.contentEquals(otherKey))
                }
            }
        }
    }

    @Test
    fun opusRoundTripsFramesAndConcealsALostOne() {
        val profile = LOW_BANDWIDTH_OPUS_PROFILE
        OpusEncoder(profile).use { encoder ->
            OpusDecoder(profile).use { decoder ->
                var decoded = ByteArray(0)
                // The decoder keeps its state across the 10 frames; only the last decoded frame is
                // kept for the loudness check.
                for (frame in 0 until 10) {
                    val packet = encoder.encode(sineFrame(profile, frame))
                    assertTrue(packet.size in 1..MAX_PACKET_BYTES)
                    decoded = decoder.decode(packet)
                    assertEquals(profile.pcmBytesPerFrame, decoded.size)
                }
                // The source tone has amplitude 8000, so a peak above 1000 shows the decoder
                // produced the tone and not silence.
                assertTrue("decoded tone is silent", peak(decoded) > 1000)
                // Concealing a lost packet must still yield a full PCM frame.
                assertEquals(profile.pcmBytesPerFrame, decoder.concealLoss().size)
            }
        }
    }

    @Test
    fun hvdfSendsIntraThenSkipThenDeltaAndRebuildsThePicture() {
        val first = testFrame(brightBlock = false)
        val changed = testFrame(brightBlock = true)
        HvdfEncoder().use { encoder ->
            HvdfDecoder().use { decoder ->
                val audio = byteArrayOf(1, 2, 3)
                val intra = decoder.decode(
                    encoder.encode(first, VideoProfile.MEDIUM, audio, audioType = 7, unchangedMseThreshold = 1.0),
                )
                assertEquals(HvdfPatchMode.INTRA, intra.mode)
                assertArrayEquals(audio, intra.audio)
                assertEquals(7, intra.audioType)
                assertLumaClose(first, intra.frame)

                // With a threshold of 1.0, sending the same frame again must be coded as SKIP, and
                // the decoder must still return the previous picture.
                val skip = decoder.decode(encoder.encode(first, VideoProfile.MEDIUM, unchangedMseThreshold = 1.0))
                assertEquals(HvdfPatchMode.SKIP, skip.mode)
                assertLumaClose(first, skip.frame)

                // The lit block changes the luma, so the next packet must be a DELTA built on the
                // picture the decoder already holds.
                val delta = decoder.decode(encoder.encode(changed, VideoProfile.MEDIUM, unchangedMseThreshold = 1.0))
                assertEquals(HvdfPatchMode.DELTA, delta.mode)
                assertLumaClose(changed, delta.frame)
            }
        }
    }

    @Test
    fun hvdfKeepsCrAndCbApart() {
        val frame = testFrame(brightBlock = false)
        HvdfEncoder().use { encoder ->
            HvdfDecoder().use { decoder ->
                val decoded = decoder.decode(encoder.encode(frame, VideoProfile.MEDIUM)).frame
                // Cr falls with the column and Cb rises with the row, so swapping the planes would
                // fail here; at pixel (0,0), for example, Cr is 180 and Cb is 70, a difference of
                // 110.
                assertTrue("Cr differs", meanAbsError(frame.cr, decoded.cr) < 10.0)
                assertTrue("Cb differs", meanAbsError(frame.cb, decoded.cb) < 10.0)
            }
        }
    }

    @Test
    fun desktopE1RoundTripsAndRefusesAChangedByte() {
        val sender = DesktopE1Sender("shared secret")
        val receiver = DesktopE1Receiver("shared secret")
        val payload = "desktop frame".toByteArray()
        val wrapped = sender.wrap(payload)
        assertArrayEquals(payload, receiver.unwrap(wrapped))
        // Flipping the lowest bit of the last byte must make unwrap refuse the envelope.
        val changed = wrapped.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertThrows(IllegalArgumentException::class.java) { receiver.unwrap(changed) }
    }

    @Test
    fun nativeSelfTestsPass() {
        val result = NativeCore.nativeRunSelfTests()
        // On failure the native result string becomes the assertion message.
        assertTrue(result, result.startsWith("PASS"))
    }

    @Test
    fun nativeCoreRefusesBadInput() {
        val wrapped = DesktopE1Sender("shared secret").wrap(byteArrayOf(1))
        assertThrows(IllegalArgumentException::class.java) { DesktopE1Receiver("another secret").unwrap(wrapped) }
        assertThrows(IllegalArgumentException::class.java) { DesktopE1Receiver("shared secret").unwrap(ByteArray(10)) }

        // use returns the last expression, so delta is the second encode: a packet that needs the
        // picture from the first.
        val delta = HvdfEncoder().use { encoder ->
            encoder.encode(testFrame(brightBlock = false), VideoProfile.LOW)
            encoder.encode(testFrame(brightBlock = true), VideoProfile.LOW)
        }
        HvdfDecoder().use { decoder ->
            assertThrows(IllegalStateException::class.java) { decoder.decode(delta) }
            // Forty zero bytes do not form a valid packet and are refused as bad input.
            assertThrows(IllegalArgumentException::class.java) { decoder.decode(ByteArray(40)) }
        }

        assertThrows(IllegalArgumentException::class.java) {
            NativeCore.nativeRelayRegistrationProof(
                ByteArray(32) { 1 }, "H2G-ABCD-2345", 1, ByteArray(16), null, ByteArray(16), ByteArray(32),
            )
        }
        // A key input of 31 bytes, one short of X25519's 32-byte keys, is refused.
        assertThrows(IllegalArgumentException::class.java) { NativeCore.nativeX25519PublicKey(ByteArray(31)) }
    }

    /**
     * Each sample's time counts from the start of frame 0, so the tone's phase runs on across
     * frames; for example, sample 5 of frame 2 uses index 2 × samplesPerFrame + 5. Samples are
     * written as 16-bit little-endian values.
     */
    private fun sineFrame(profile: OpusProfile, frame: Int): ByteArray {
        val buffer = ByteBuffer.allocate(profile.pcmBytesPerFrame).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until profile.samplesPerFrame) {
            val t = (frame * profile.samplesPerFrame + i).toDouble() / profile.sampleRate
            buffer.putShort((8000 * sin(2 * PI * 440 * t)).toInt().toShort())
        }
        return buffer.array()
    }

    private fun peak(pcm16le: ByteArray): Int {
        val samples = ByteBuffer.wrap(pcm16le).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // The largest absolute sample value in a 16-bit little-endian PCM buffer.
        return (0 until samples.limit()).maxOf { abs(samples.get(it).toInt()) }
    }

    /** A 160x120 gradient with distinct Cr and Cb; brightBlock lights a 40x30 block of luma. */
    private fun testFrame(brightBlock: Boolean): HvdfPlanarFrame {
        val width = 160
        val height = 120
        val y = ByteArray(width * height)
        val cr = ByteArray(width * height)
        val cb = ByteArray(width * height)
        for (row in 0 until height) {
            for (column in 0 until width) {
                val i = row * width + column
                val lit = brightBlock && row in 40 until 70 && column in 60 until 100
                // Luma is column + row/2, for example 20 + 10/2 = 25 at row 10, column 20, with a
                // maximum of 218; the lit block is 230. toByte stores values above 127 as negative
                // numbers, which meanAbsError reads back as unsigned.
                y[i] = (if (lit) 230 else column + row / 2).toByte()
                // Both chroma planes are full resolution, width × height. Cr runs from 180 down to
                // 141 across the columns; Cb runs from 70 up to 129 down the rows.
                cr[i] = (180 - column / 4).toByte()
                cb[i] = (70 + row / 2).toByte()
            }
        }
        return HvdfPlanarFrame(width, height, y, cr, cb)
    }

    private fun assertLumaClose(expected: HvdfPlanarFrame, actual: HvdfPlanarFrame) {
        assertEquals(expected.width, actual.width)
        assertEquals(expected.height, actual.height)
        val error = meanAbsError(expected.y, actual.y)
        assertTrue("luma mean abs error $error", error < 10.0)
    }

    /**
     * Masking each byte with 0xFF compares pixels as unsigned 0–255. Indexes follow expected, so
     * actual must be at least as long as expected.
     */
    private fun meanAbsError(expected: ByteArray, actual: ByteArray): Double =
        expected.indices.sumOf { abs((expected[it].toInt() and 0xFF) - (actual[it].toInt() and 0xFF)) }
            .toDouble() / expected.size
}
