/*
 * Maps patch modes to wire ids; fromWireId throws IllegalArgumentException for any id outside 0, 1
 * and 2.
 */
package com.zenvaren.twog.core

enum class HvdfPatchMode(val wireId: Int) {
    INTRA(0),
    DELTA(1),
    SKIP(2);

    companion object {
        fun fromWireId(id: Int): HvdfPatchMode =
            entries.firstOrNull { it.wireId == id }
                ?: throw IllegalArgumentException("Unknown HVDF patch mode: $id")
    }
}
