/*
 * Little-endian helpers that write and read 16-, 32- and 64-bit integers at an offset in a byte
 * array, low byte first.
 */
package com.zenvaren.twog.network

internal fun ByteArray.putLe16(offset: Int, value: Int) {
    this[offset] = value.toByte()
    this[offset + 1] = (value ushr 8).toByte()
}

internal fun ByteArray.putLe32(offset: Int, value: Long) {
    for (i in 0 until 4) this[offset + i] = (value ushr (8 * i)).toByte()
}

internal fun ByteArray.putLe64(offset: Int, value: Long) {
    for (i in 0 until 8) this[offset + i] = (value ushr (8 * i)).toByte()
}

/**
 * Masking with 0xff stops sign extension; bytes 0x34, 0x12 read as 0x1234.
 */
internal fun ByteArray.le16(offset: Int): Int =
    (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)

/**
 * Returns the unsigned 32-bit value, from 0 to 4294967295, widened to Long.
 */
internal fun ByteArray.le32(offset: Int): Long {
    var value = 0L
    for (i in 0 until 4) value = value or ((this[offset + i].toLong() and 0xffL) shl (8 * i))
    return value
}

internal fun ByteArray.le64(offset: Int): Long {
    var value = 0L
    for (i in 0 until 8) value = value or ((this[offset + i].toLong() and 0xffL) shl (8 * i))
    return value
}
