@file:JvmName("AuthenticatedRelaySessionKt")

package com.zenvaren.twog.network

/**
 * Masks each byte to 0..255 so negatives print as two digits, e.g. -1 gives "ff".
 */
internal fun ByteArray.toHex(): String =
    joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
