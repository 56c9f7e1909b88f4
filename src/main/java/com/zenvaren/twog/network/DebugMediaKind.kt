/*
 * Lists the two media kinds with their wire values. fromWireValue rejects any other value, such as
 * 0 or 3.
 */
package com.zenvaren.twog.network

internal enum class DebugMediaKind(val wireValue: Int) {
    IMAGE(1),
    AUDIO(2);

    companion object {
        fun fromWireValue(value: Int): DebugMediaKind =
            entries.firstOrNull { it.wireValue == value }
                ?: throw DebugLoopbackProtocolException("Unknown debug media kind")
    }
}
