/*
 * Shared video intra policy: every profile gets the same threshold, and intra frames are forced on
 * a fixed frame cadence.
 */
package com.zenvaren.twog.network

import com.zenvaren.twog.core.VideoProfile

fun videoIntraThreshold(profile: VideoProfile): Double = when (profile) {
    VideoProfile.EXTRA_2G,
    VideoProfile.EXTRA,
    VideoProfile.LOW,
    VideoProfile.MEDIUM -> 50.0
}

fun shouldForceVideoIntra(
    frameId: Int,
    transmitFps: Int,
    refreshSeconds: Int,
): Boolean {
    require(frameId >= 0)
    require(transmitFps > 0)
    require(refreshSeconds > 0)
    val interval = Math.multiplyExact(transmitFps, refreshSeconds)
    // For example, 10 fps and 2 s give an interval of 20, which forces frames 0, 20 and 40;
    // multiplyExact throws on overflow.
    return frameId % interval == 0
}
