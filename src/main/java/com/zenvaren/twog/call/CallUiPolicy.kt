/*
 * Maps the call phase and offered media config to the set of overlays the call screen should show.
 */
package com.zenvaren.twog.call

import com.zenvaren.twog.core.CallMediaConfig

object CallUiPolicy {
    fun overlaysFor(phase: AuthenticatedCallPhase, offer: CallMediaConfig?): CallOverlayState {
        val active = phase == AuthenticatedCallPhase.ACTIVE
        // A null offer or mode counts as no video.
        val video = offer?.mode?.hasVideo == true
        // While active, an offer without video shows the microphone and an offer with video shows
        // the camera controls. An active call with a null offer shows none of these. The
        // connecting indicator ignores the offer.
        return CallOverlayState(
            showVintageMicrophone = active && offer != null && !video,
            showConnectingIndicator = phase == AuthenticatedCallPhase.OUTGOING_RINGING ||
                phase == AuthenticatedCallPhase.ESTABLISHING_MEDIA,
            showSelfView = active && video,
            showFlipCameraButton = active && video,
            showZoomSlider = active && video,
        )
    }
}
