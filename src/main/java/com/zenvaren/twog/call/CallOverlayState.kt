/*
 * Holds visibility flags for the call screen overlays, with every overlay hidden by default.
 */
package com.zenvaren.twog.call

data class CallOverlayState(
    val showVintageMicrophone: Boolean = false,
    val showConnectingIndicator: Boolean = false,
    val showSelfView: Boolean = false,
    val showFlipCameraButton: Boolean = false,
    val showZoomSlider: Boolean = false,
)
