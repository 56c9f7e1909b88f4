/*
 * Byte-level helpers shared by the Ogg muxer and parser: the page and Opus header magic strings,
 * the Ogg page CRC, and little-endian field writers and readers. Both sides run oggCrc over a page
 * whose checksum field is zeroed, so written and recomputed checksums match.
 */
package com.zenvaren.twog.core

import java.io.ByteArrayOutputStream

internal const val OGG_CAPTURE = "OggS"
internal const val OPUS_HEAD = "OpusHead"
internal const val OPUS_TAGS = "OpusTags"

/**
 * Lookup table for an MSB-first CRC-32: entry i is i moved into the top byte, then run through
 * eight shift-and-xor steps with the generator polynomial.
 */
private val OGG_CRC_TABLE = IntArray(256) { index ->
    var remainder = index shl 24
    repeat(8) {
        remainder = if (remainder and 0x80000000.toInt() != 0) {
            (remainder shl 1) xor 0x04C11DB7
        } else {
            remainder shl 1
        }
    }
    remainder
}

internal fun ByteArray.startsWithAscii(value: String): Boolean {
    val encoded = value.encodeToByteArray()
    return size >= encoded.size && encoded.indices.all { this[it] == encoded[it] }
}

/**
 * Table-driven CRC with a zero start value and no final xor or bit reflection; callers mask the
 * Int to 32 unsigned bits before storing or comparing it.
 */
internal fun oggCrc(bytes: ByteArray): Int {
    var remainder = 0
    for (byte in bytes) {
        remainder = (remainder shl 8) xor OGG_CRC_TABLE[
            ((remainder ushr 24) xor (byte.toInt() and 0xFF)) and 0xFF
        ]
    }
    return remainder
}

internal fun putLe16(bytes: ByteArray, offset: Int, value: Int) {
    bytes[offset] = value.toByte()
    bytes[offset + 1] = (value ushr 8).toByte()
}

internal fun putLe32(bytes: ByteArray, offset: Int, value: Long) {
    repeat(4) { byte -> bytes[offset + byte] = (value ushr (byte * 8)).toByte() }
}

internal fun putLe64(bytes: ByteArray, offset: Int, value: Long) {
    repeat(8) { byte -> bytes[offset + byte] = (value ushr (byte * 8)).toByte() }
}

internal fun le32(bytes: ByteArray, offset: Int): Long =
    (0 until 4).fold(0L) { value, byte ->
        value or ((bytes[offset + byte].toLong() and 0xFF) shl (byte * 8))
    }

internal fun writeLe32(stream: ByteArrayOutputStream, value: Int) {
    // ByteArrayOutputStream.write(Int) keeps only the low 8 bits, so each shift writes one byte,
    // lowest first.
    repeat(4) { byte -> stream.write(value ushr (byte * 8)) }
}
