/*
 * Carries one decoded frame together with its audio bytes, audio type and patch mode.
 */
package com.zenvaren.twog.core

data class HvdfDecodedFrame(
    val frame: HvdfPlanarFrame,
    val audio: ByteArray,
    val audioType: Int,
    val mode: HvdfPatchMode,
)
