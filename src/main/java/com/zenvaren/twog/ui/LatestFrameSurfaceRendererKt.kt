@file:JvmName("LatestFrameSurfaceRendererKt")

package com.zenvaren.twog.ui

import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.HvdfPlanarFrame

/** Display zoom shared by every media mode. */
const val UNIFIED_VIDEO_SURFACE_ZOOM = 0.54f

const val VIDEO_ZOOM_FRACTION_MIN = 0.5f
const val VIDEO_ZOOM_FRACTION_MAX = 1.0f

/**
 * Non-finite input yields 1.0. Example: 0.3 becomes 0.5, and 0.8 stays 0.8.
 */
fun videoZoomFractionClamped(fraction: Float): Float =
    if (fraction.isFinite()) fraction.coerceIn(VIDEO_ZOOM_FRACTION_MIN, VIDEO_ZOOM_FRACTION_MAX)
    else VIDEO_ZOOM_FRACTION_MAX

/** Mode surface zoom scaled by the clamped video zoom fraction. */
fun displayZoomFor(mode: CallMediaMode, fraction: Float): Float =
    surfaceZoomFor(mode) * videoZoomFractionClamped(fraction)

/**
 * Every mode gets the same zoom. Example: displayZoomFor at fraction 0.5 gives 0.54 × 0.5 = 0.27.
 */
fun surfaceZoomFor(mode: CallMediaMode): Float = when (mode) {
    CallMediaMode.ONLY_AUDIO,
    CallMediaMode.EXTRA_2G,
    CallMediaMode.EXTRA,
    CallMediaMode.MEDIUM -> UNIFIED_VIDEO_SURFACE_ZOOM
}

/**
 * Zeroes all three planes of a frame the renderer has finished with.
 */
internal fun wipe(frame: HvdfPlanarFrame) {
    frame.y.fill(0)
    frame.cr.fill(0)
    frame.cb.fill(0)
}
