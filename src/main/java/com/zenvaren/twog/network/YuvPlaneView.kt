/*
 * Describes one YUV plane's bytes; both strides must be positive.
 */
package com.zenvaren.twog.network

import java.nio.ByteBuffer

data class YuvPlaneView(
    val buffer: ByteBuffer,
    val rowStride: Int,
    val pixelStride: Int,
) {
    init {
        require(rowStride > 0)
        require(pixelStride > 0)
    }
}
