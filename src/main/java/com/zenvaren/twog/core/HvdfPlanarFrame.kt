package com.zenvaren.twog.core

/** Planar Y, Cr and Cb input; each plane holds exactly width × height bytes. */
data class HvdfPlanarFrame(val width: Int, val height: Int, val y: ByteArray, val cr: ByteArray, val cb: ByteArray) {
    init {
        // The chroma planes are not subsampled, so all three must match the pixel count.
        val pixels = checkedPixels(width, height)
        require(y.size == pixels && cr.size == pixels && cb.size == pixels) {
            "HVDF planes must contain exactly width × height bytes"
        }
    }
}
