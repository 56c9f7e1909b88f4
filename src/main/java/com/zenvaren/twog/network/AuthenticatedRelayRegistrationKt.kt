@file:JvmName("AuthenticatedRelayRegistrationKt")

package com.zenvaren.twog.network

/**
 * Always two lowercase digits per byte, so byte -1 becomes "ff".
 */
internal fun ByteArray.toHex(): String =
    joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

internal fun String.hexToBytes(): ByteArray =
    ByteArray(length / 2) { index -> substring(index * 2, index * 2 + 2).toInt(16).toByte() }
