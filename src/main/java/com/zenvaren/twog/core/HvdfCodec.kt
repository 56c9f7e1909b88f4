/*
 * Unpacks a native frame-decode result. The result is a fixed big-endian header, followed by three
 * planes of width×height bytes each, followed by the audio bytes. Dimensions, pixel count and
 * audio size are capped, and the total length must match exactly before any plane is read.
 */
package com.zenvaren.twog.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val MAX_DIMENSION = 4096
private const val MAX_PIXELS = 8_847_360L
internal const val MAX_AUDIO_BYTES = 1_048_576
internal const val MAX_ENCODED_BYTES = 16_777_216
/**
 * The header has 4 bytes of magic, four one-byte fields, then 4-byte width, height and audio
 * length, 20 bytes in all.
 */
private const val JNI_HEADER_BYTES = 4 + 1 + 1 + 1 + 1 + 4 + 4 + 4
private const val JNI_MAGIC = 0x48324A44

internal fun decodeNativeResult(packed: ByteArray): HvdfDecodedFrame {
    require(packed.size >= JNI_HEADER_BYTES) { "Malformed native HVDF result" }
    val buffer = ByteBuffer.wrap(packed).order(ByteOrder.BIG_ENDIAN)
    val magic = buffer.int
    val version = buffer.get().toInt() and 0xFF
    val wireModeId = buffer.get().toInt() and 0xFF
    val wireAudioType = buffer.get().toInt() and 0xFF
    val reserved = buffer.get().toInt() and 0xFF
    val width = buffer.int
    val height = buffer.int
    val audioLength = buffer.int
    require(magic == JNI_MAGIC && version == 1 && reserved == 0 && audioLength >= 0) {
        "Malformed native HVDF metadata"
    }
    val pixels = checkedPixels(width, height)
    // The sum is done in Long arithmetic. For example, 640×480 gives 921,600 plane bytes, and
    // adding 20 header bytes and the audio length must equal packed.size.
    val planeBytes = pixels * 3L
    require(planeBytes + JNI_HEADER_BYTES + audioLength == packed.size.toLong() &&
        audioLength <= MAX_AUDIO_BYTES
    ) { "Malformed native HVDF payload lengths" }

    val y = ByteArray(pixels).also(buffer::get)
    val cb = ByteArray(pixels).also(buffer::get)
    val cr = ByteArray(pixels).also(buffer::get)
    val audio = ByteArray(audioLength).also(buffer::get)
    check(!buffer.hasRemaining())
    // Audio type is reported as 0 whenever there are no audio bytes.
    return HvdfDecodedFrame(
        frame = HvdfPlanarFrame(width, height, y, cr, cb),
        audio = audio,
        audioType = if (audioLength == 0) 0 else wireAudioType,
        mode = HvdfPatchMode.fromWireId(wireModeId),
    )
}

internal fun checkedPixels(width: Int, height: Int): Int {
    // Each side must be 1..4096, and the product is then checked against MAX_PIXELS. So a frame
    // with both sides in range, such as 4096×4096, can still be rejected.
    require(width in 1..MAX_DIMENSION && height in 1..MAX_DIMENSION) { "Invalid HVDF frame dimensions" }
    val pixels = width.toLong() * height.toLong()
    require(pixels <= MAX_PIXELS) { "HVDF frame is too large" }
    return pixels.toInt()
}
