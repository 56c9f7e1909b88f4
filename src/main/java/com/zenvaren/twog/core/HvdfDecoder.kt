/*
 * Wraps one native decoder handle. Construction fails if native creation returns 0. Decode checks
 * the frame length and runs under the object's lock. Close destroys the handle once and zeroes it,
 * so later decode calls throw.
 */
package com.zenvaren.twog.core

import java.io.Closeable

class HvdfDecoder : Closeable {
    private var handle: Long = NativeCore.nativeCreateHvdfDecoder().also {
        check(it != 0L) { "Native HVDF decoder creation failed" }
    }

    @Synchronized fun decode(encoded: ByteArray, resetReference: Boolean = false, keyframeRelative: Boolean = false): HvdfDecodedFrame {
        require(encoded.isNotEmpty() && encoded.size <= MAX_ENCODED_BYTES) { "Invalid HVDF encoded frame length" }
        return decodeNativeResult(NativeCore.nativeHvdfDecode(requireOpen(), encoded, resetReference, keyframeRelative))
    }

    @Synchronized override fun close() {
        if (handle != 0L) {
            NativeCore.nativeDestroyHvdfDecoder(handle)
            handle = 0L
        }
    }

    private fun requireOpen(): Long = handle.takeIf { it != 0L } ?: error("HVDF decoder is closed")
}
