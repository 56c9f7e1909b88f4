/*
 * Seals and opens debug media datagrams with AES-GCM under a 32-byte key. encode checks the
 * fields, packs a 19-byte big-endian header and encrypts the payload with that header as
 * authenticated data. decode checks the length and header fields, then decrypts. Both sides derive
 * the same nonce from stream id and sequence, so no nonce travels on the wire. Every rejection
 * surfaces as DebugLoopbackProtocolException, including failed authentication.
 */
package com.zenvaren.twog.network

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object DebugLoopbackPacketCodec {
    const val MAX_DATAGRAM_BYTES = 1200
    /**
     * Equals MAX_DATAGRAM_BYTES minus the 19-byte header and 16-byte tag, so a full payload still
     * fits: 1200 − 19 − 16 = 1165.
     */
    const val MAX_PLAINTEXT_BYTES = 1165

    private const val VERSION = 3
    private const val VERSION_SHIFT = 4
    private const val KIND_MASK = 0x07
    private const val REFERENCE_FRAME_FLAG = 0x08
    /**
     * Type byte, stream id, sequence, frame id, fragment index, fragment count and send time: 1 +
     * 4 + 4 + 4 + 1 + 1 + 4 = 19.
     */
    private const val HEADER_BYTES = 19
    private const val MAX_FRAGMENTS = 64
    private const val TAG_BYTES = 16
    private const val UINT32_MASK = 0xffff_ffffL

    fun encode(
        key: ByteArray,
        kind: DebugMediaKind,
        streamId: Int,
        sequence: Long,
        frameId: Int,
        fragmentIndex: Int,
        fragmentCount: Int,
        sentNanos: Long,
        payload: ByteArray,
        referenceFrame: Boolean = false,
    ): ByteArray {
        validateKey(key)
        // Sequence must fit in unsigned 32 bits and fragment count in 1..64 so that both survive
        // their narrower wire fields. The reference flag is allowed only on images.
        if (sequence !in 0..UINT32_MASK || frameId < 0 || sentNanos < 0L ||
            fragmentCount !in 1..MAX_FRAGMENTS || fragmentIndex !in 0 until fragmentCount ||
            payload.size > MAX_PLAINTEXT_BYTES ||
            (referenceFrame && kind != DebugMediaKind.IMAGE)
        ) {
            throw DebugLoopbackProtocolException("Invalid debug media packet fields")
        }

        // Version sits in the high nibble, kind in the low three bits and the flag in bit 3; for
        // example, an image reference frame gives 0x30 | 1 | 0x08 = 0x39.
        val typeByte = (VERSION shl VERSION_SHIFT) or kind.wireValue or
            if (referenceFrame) REFERENCE_FRAME_FLAG else 0
        // Only the low 32 bits of the send time in milliseconds go on the wire.
        val compactSentTimeMs = (sentNanos / 1_000_000L) and UINT32_MASK
        val header = ByteBuffer.allocate(HEADER_BYTES)
            .order(ByteOrder.BIG_ENDIAN)
            .put(typeByte.toByte())
            .putInt(streamId)
            .putInt(sequence.toInt())
            .putInt(frameId)
            .put(fragmentIndex.toByte())
            .put(fragmentCount.toByte())
            .putInt(compactSentTimeMs.toInt())
            .array()
        val ciphertext = crypt(
            mode = Cipher.ENCRYPT_MODE,
            key = key,
            nonce = nonce(streamId, sequence),
            aad = header,
            input = payload,
        )
        // The datagram is the clear header followed by the ciphertext, which carries its 16-byte
        // tag at the end.
        return header + ciphertext
    }

    fun decode(key: ByteArray, expectedStreamId: Int, datagram: ByteArray): DebugLoopbackPacket {
        validateKey(key)
        // The shortest accepted datagram is 35 bytes: a header and a tag around an empty payload.
        if (datagram.size !in (HEADER_BYTES + TAG_BYTES)..MAX_DATAGRAM_BYTES) {
            throw DebugLoopbackProtocolException("Invalid debug media datagram length")
        }
        val header = datagram.copyOfRange(0, HEADER_BYTES)
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
        val typeByte = buffer.get().toInt() and 0xff
        if (typeByte ushr VERSION_SHIFT != VERSION) {
            throw DebugLoopbackProtocolException("Invalid debug media datagram header")
        }
        val kind = DebugMediaKind.fromWireValue(typeByte and KIND_MASK)
        val referenceFrame = typeByte and REFERENCE_FRAME_FLAG != 0
        if (referenceFrame && kind != DebugMediaKind.IMAGE) {
            throw DebugLoopbackProtocolException("Invalid reference-frame flag")
        }
        val streamId = buffer.int
        val sequence = buffer.int.toLong() and UINT32_MASK
        val frameId = buffer.int
        val fragmentIndex = buffer.get().toInt() and 0xff
        val fragmentCount = buffer.get().toInt() and 0xff
        val compactSentTimeMs = buffer.int.toLong() and UINT32_MASK
        // Rebuild the full send time as the latest value not after now whose low 32 bits match.
        val nowMs = System.nanoTime() / 1_000_000L
        // Example: with now at 10_000 and compact at 9_000 the masked difference is 1_000, giving
        // 9_000. With compact at 10_500 the difference wraps to near 2^32, the result goes
        // negative, and the next line clamps it to zero.
        val reconstructedSentTimeMs = nowMs - ((nowMs - compactSentTimeMs) and UINT32_MASK)
        val sentNanos = reconstructedSentTimeMs.coerceAtLeast(0L) * 1_000_000L
        if (streamId != expectedStreamId ||
            frameId < 0 ||
            fragmentCount !in 1..MAX_FRAGMENTS ||
            fragmentIndex !in 0 until fragmentCount
        ) {
            throw DebugLoopbackProtocolException("Unexpected debug media datagram fields")
        }

        // Passing the received header as AAD means that any altered header byte makes GCM
        // verification fail.
        val payload = crypt(
            mode = Cipher.DECRYPT_MODE,
            key = key,
            nonce = nonce(streamId, sequence),
            aad = header,
            input = datagram.copyOfRange(HEADER_BYTES, datagram.size),
        )
        return DebugLoopbackPacket(
            kind = kind,
            streamId = streamId,
            sequence = sequence,
            frameId = frameId,
            fragmentIndex = fragmentIndex,
            fragmentCount = fragmentCount,
            sentNanos = sentNanos,
            payload = payload,
            referenceFrame = referenceFrame,
        )
    }

    private fun validateKey(key: ByteArray) {
        if (key.size != 32) {
            throw DebugLoopbackProtocolException("Invalid debug media key")
        }
    }

    /**
     * Four bytes of stream id and eight of sequence make the 12-byte GCM nonce, so encoder and
     * decoder compute it identically.
     */
    private fun nonce(streamId: Int, sequence: Long): ByteArray =
        ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN).putInt(streamId).putLong(sequence).array()

    private fun crypt(
        mode: Int,
        key: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        input: ByteArray,
    ): ByteArray = try {
        // A new Cipher is built on each call, so no state carries between packets.
        // GeneralSecurityException, including a tag mismatch, is rethrown with its cause.
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
            updateAAD(aad)
        }.doFinal(input)
    } catch (error: GeneralSecurityException) {
        throw DebugLoopbackProtocolException("Debug media authentication failed", error)
    }
}
