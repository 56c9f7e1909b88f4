/*
 * Converts a planar frame with separate Y, Cr and Cb byte planes into packed, fully opaque ARGB
 * ints, one per pixel.
 */
package com.zenvaren.twog.core

fun planarYCrCbToArgb(frame: HvdfPlanarFrame, output: IntArray) {
    val pixels = frame.width * frame.height
    require(output.size >= pixels)
    require(frame.y.size == pixels && frame.cr.size == pixels && frame.cb.size == pixels)
    for (index in 0 until pixels) {
        val luminance = frame.y[index].toInt() and 255
        val cr = (frame.cr[index].toInt() and 255) - 128
        val cb = (frame.cb[index].toInt() and 255) - 128
        // Bytes are read unsigned and chroma is centred on 128, so Y=128 with Cr=255 gives red
        // 128+1.402*127≈306, which is clamped to 255.
        val red = (luminance + 1.402f * cr).toInt().coerceIn(0, 255)
        val green = (luminance - 0.71414f * cr - 0.34414f * cb).toInt().coerceIn(0, 255)
        val blue = (luminance + 1.772f * cb).toInt().coerceIn(0, 255)
        output[index] = 0xFF000000.toInt() or (red shl 16) or (green shl 8) or blue
    }
}
