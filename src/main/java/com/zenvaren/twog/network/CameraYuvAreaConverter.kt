/*
 * Builds a fixed-size planar frame from camera YUV planes. It turns the source by a multiple of 90
 * degrees, center-crops it to the target aspect ratio, can mirror it, and downscales with an area
 * average. convert works in the rotated ("oriented") coordinate space and gives each output
 * pixel's source rectangle to areaSample. areaSample maps each covered oriented pixel back to
 * unrotated source coordinates and reads it through sample.
 */
package com.zenvaren.twog.network

import com.zenvaren.twog.core.HvdfPlanarFrame
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

object CameraYuvAreaConverter {
    fun convert(
        sourceWidth: Int,
        sourceHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
        clockwiseRotation: Int,
        mirrorHorizontally: Boolean,
        yPlane: YuvPlaneView,
        cbPlane: YuvPlaneView,
        crPlane: YuvPlaneView,
    ): HvdfPlanarFrame {
        // Zero sizes would divide by zero in the aspect ratios and make the coerceIn ranges in
        // areaSample empty.
        require(sourceWidth > 0 && sourceHeight > 0)
        require(targetWidth > 0 && targetHeight > 0)
        require(clockwiseRotation == 0 ||
            clockwiseRotation == 90 ||
            clockwiseRotation == 180 ||
            clockwiseRotation == 270)

        // A quarter turn swaps width and height, so a 640x480 source at 90 or 270 degrees becomes
        // 480x640.
        val orientedWidth = if (clockwiseRotation == 90 || clockwiseRotation == 270) {
            sourceHeight
        } else {
            sourceWidth
        }
        val orientedHeight = if (clockwiseRotation == 90 || clockwiseRotation == 270) {
            sourceWidth
        } else {
            sourceHeight
        }

        val targetAspect = targetWidth.toDouble() / targetHeight
        val sourceAspect = orientedWidth.toDouble() / orientedHeight
        val left: Double
        val top: Double
        val cropWidth: Double
        val cropHeight: Double
        // Keeps the largest centered region with the target aspect: for oriented 480x640 and
        // target 320x240 (aspect 1.333), the else branch gives cropWidth 480, cropHeight 360 and
        // top (640 - 360) / 2 = 140.
        if (sourceAspect > targetAspect) {
            cropWidth = orientedHeight.toDouble() * targetAspect
            left = (orientedWidth.toDouble() - cropWidth) / 2.0
            top = 0.0
            cropHeight = orientedHeight.toDouble()
        } else {
            cropWidth = orientedWidth.toDouble()
            left = 0.0
            cropHeight = orientedWidth.toDouble() / targetAspect
            top = (orientedHeight.toDouble() - cropHeight) / 2.0
        }

        // multiplyExact throws ArithmeticException rather than allocating a wrapped size; the
        // chroma arrays are full output resolution, the same size as luma.
        val outputSize = Math.multiplyExact(targetWidth, targetHeight)
        val y = ByteArray(outputSize)
        val cr = ByteArray(outputSize)
        val cb = ByteArray(outputSize)
        for (targetY in 0 until targetHeight) {
            // Each output row covers a band of cropHeight / targetHeight oriented rows, which can
            // be fractional; with cropHeight 360, top 140 and targetHeight 240, row 0 spans 140.0
            // to 141.5.
            val sourceTop = top +
                (targetY.toDouble() * cropHeight / targetHeight)
            val sourceBottom = top +
                ((targetY + 1).toDouble() * cropHeight / targetHeight)
            for (targetX in 0 until targetWidth) {
                val outputIndex = targetY * targetWidth + targetX
                // Mirroring only changes which source column band is read while the write index
                // stays unmirrored, so output column 0 takes the rightmost band of the crop.
                val orientedTargetX = if (mirrorHorizontally) {
                    targetWidth - 1 - targetX
                } else {
                    targetX
                }
                val sourceLeft = left +
                    (orientedTargetX.toDouble() * cropWidth / targetWidth)
                val sourceRight = left +
                    ((orientedTargetX + 1).toDouble() * cropWidth / targetWidth)
                y[outputIndex] = areaSample(
                    plane = yPlane,
                    left = sourceLeft,
                    top = sourceTop,
                    right = sourceRight,
                    bottom = sourceBottom,
                    sourceWidth = sourceWidth,
                    sourceHeight = sourceHeight,
                    orientedWidth = orientedWidth,
                    orientedHeight = orientedHeight,
                    clockwiseRotation = clockwiseRotation,
                    subsample = 1,
                )
                // Chroma uses the same oriented rectangle as luma; subsample 2 halves the source
                // coordinates in areaSample, so the chroma planes are read at half resolution in
                // both directions.
                cb[outputIndex] = areaSample(
                    plane = cbPlane,
                    left = sourceLeft,
                    top = sourceTop,
                    right = sourceRight,
                    bottom = sourceBottom,
                    sourceWidth = sourceWidth,
                    sourceHeight = sourceHeight,
                    orientedWidth = orientedWidth,
                    orientedHeight = orientedHeight,
                    clockwiseRotation = clockwiseRotation,
                    subsample = 2,
                )
                cr[outputIndex] = areaSample(
                    plane = crPlane,
                    left = sourceLeft,
                    top = sourceTop,
                    right = sourceRight,
                    bottom = sourceBottom,
                    sourceWidth = sourceWidth,
                    sourceHeight = sourceHeight,
                    orientedWidth = orientedWidth,
                    orientedHeight = orientedHeight,
                    clockwiseRotation = clockwiseRotation,
                    subsample = 2,
                )
            }
        }
        // The chroma arrays are passed to the frame constructor in cr, cb order.
        return HvdfPlanarFrame(targetWidth, targetHeight, y, cr, cb)
    }

    /**
     * Averages every oriented pixel the rectangle touches, weighting each by the area they share,
     * so an exact 2:1 downscale averages four pixels equally.
     */
    private fun areaSample(
        plane: YuvPlaneView,
        left: Double,
        top: Double,
        right: Double,
        bottom: Double,
        sourceWidth: Int,
        sourceHeight: Int,
        orientedWidth: Int,
        orientedHeight: Int,
        clockwiseRotation: Int,
        subsample: Int,
    ): Byte {
        // Clamping keeps at least one column and row inside the oriented image even when the
        // rectangle rounds onto or past an edge; for left 1.5 and right 3.0, columns 1 and 2 are
        // visited with horizontal weights 0.5 and 1.0.
        val xStart = floor(left).toInt().coerceIn(0, orientedWidth - 1)
        val xEndExclusive = ceil(right)
            .toInt()
            .coerceIn(xStart + 1, orientedWidth)
        val yStart = floor(top).toInt().coerceIn(0, orientedHeight - 1)
        val yEndExclusive = ceil(bottom)
            .toInt()
            .coerceIn(yStart + 1, orientedHeight)
        var weightedSum = 0.0
        var totalWeight = 0.0
        for (orientedY in yStart until yEndExclusive) {
            val verticalOverlap = maxOf(
                0.0,
                minOf(bottom, orientedY.toDouble() + 1.0) - maxOf(top, orientedY.toDouble()),
            )
            // Rows touched only at an integer boundary have zero overlap and are skipped so they
            // add no weight.
            if (verticalOverlap == 0.0) continue
            for (orientedX in xStart until xEndExclusive) {
                val horizontalOverlap = maxOf(
                    0.0,
                    minOf(right, orientedX.toDouble() + 1.0) - maxOf(left, orientedX.toDouble()),
                )
                if (horizontalOverlap == 0.0) continue

                val sourceX: Int
                val sourceY: Int
                // Inverts the rotation: at 90 degrees, oriented (0, 0) reads source (0,
                // sourceHeight - 1), the bottom-left pixel of the unrotated image.
                when (clockwiseRotation) {
                    90 -> {
                        sourceX = orientedY
                        sourceY = sourceHeight - 1 - orientedX
                    }
                    180 -> {
                        sourceX = sourceWidth - 1 - orientedX
                        sourceY = sourceHeight - 1 - orientedY
                    }
                    270 -> {
                        sourceX = sourceWidth - 1 - orientedY
                        sourceY = orientedX
                    }
                    else -> {
                        sourceX = orientedX
                        sourceY = orientedY
                    }
                }
                // The clamp happens before dividing by subsample, so source coordinate 5 reads
                // chroma column or row 2.
                val sample = sample(
                    plane = plane,
                    x = sourceX.coerceIn(0, sourceWidth - 1) / subsample,
                    y = sourceY.coerceIn(0, sourceHeight - 1) / subsample,
                )
                val weight = horizontalOverlap * verticalOverlap
                weightedSum += sample * weight
                totalWeight += weight
            }
        }
        // With no contributing weight the result is 0x80; otherwise the weighted mean is rounded
        // and clamped to 0..255 before narrowing, so 200 becomes the signed byte -56.
        val value = if (totalWeight <= 0.0) {
            0x80
        } else {
            (weightedSum / totalWeight).roundToInt().coerceIn(0, 255)
        }
        return value.toByte()
    }

    /**
     * Addresses the pixel relative to the buffer's current position using row and pixel strides;
     * absolute get leaves the position unchanged, and any index outside position..limit yields
     * 0x80 instead of throwing.
     */
    private fun sample(plane: YuvPlaneView, x: Int, y: Int): Int {
        val buffer = plane.buffer
        val index = buffer.position() + y * plane.rowStride + x * plane.pixelStride
        return if (index < buffer.position() || index >= buffer.limit()) {
            0x80
        } else {
            buffer.get(index).toInt() and 0xff
        }
    }
}
