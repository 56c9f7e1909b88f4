package com.zenvaren.twog.account

import android.util.Base64

private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xff)
}

private fun String.hexToBytes(): ByteArray {
    // Odd-length input is rejected, because each byte needs two hex digits.
    require(length % 2 == 0)
    return ByteArray(length / 2) { index ->
        substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

private fun ByteArray.toBase64(): String =
    Base64.encodeToString(this, Base64.NO_WRAP)

/**
 * Malformed Base64 is rethrown as IdentityVaultException, so callers handle one exception type.
 */
private fun String.fromBase64(): ByteArray = try {
    Base64.decode(this, Base64.NO_WRAP)
} catch (error: IllegalArgumentException) {
    throw IdentityVaultException("Encrypted identity encoding is invalid", error)
}
