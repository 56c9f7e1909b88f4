/*
 * Pairs each profile with a wireId and label, and fromWireId throws for unknown ids; declaration
 * order differs from id order, so ordinal is not wireId.
 */
package com.zenvaren.twog.core

enum class VideoProfile(
    val wireId: Int,
    val label: String,
) {
    EXTRA(0, "Extra"),
    EXTRA_2G(3, "Extra2G"),
    LOW(1, "Low"),
    MEDIUM(2, "Medium"),
    ;

    companion object {
        fun fromWireId(id: Int): VideoProfile =
            entries.firstOrNull { it.wireId == id } ?: throw IllegalArgumentException("Unknown profile id: $id")
    }
}
