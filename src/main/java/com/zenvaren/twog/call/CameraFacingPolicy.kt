/*
 * Flips the camera facing, so front becomes back and back becomes front.
 */
package com.zenvaren.twog.call

object CameraFacingPolicy {
    fun nextIsFrontFacing(currentFrontFacing: Boolean): Boolean = !currentFrontFacing
}
