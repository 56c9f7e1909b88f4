/*
 * Converts between 32-byte X25519 public keys and 64-character hex text, rejecting wrong lengths
 * and non-hex characters.
 */
package com.zenvaren.twog.core

fun String.hexTo32Bytes(): ByteArray {
    require(length == 64) { "X25519 public key must contain 64 hexadecimal characters" }
    return ByteArray(32) { index ->
        val high = this[index * 2].digitToIntOrNull(16) ?: throw IllegalArgumentException("Invalid X25519 public key")
        val low = this[index * 2 + 1].digitToIntOrNull(16) ?: throw IllegalArgumentException("Invalid X25519 public key")
        ((high shl 4) or low).toByte()
    }
}

/**
 * Masking with 0xFF turns a signed byte such as -1 into 255, so each byte prints as two lowercase
 * digits, "ff".
 */
internal fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
