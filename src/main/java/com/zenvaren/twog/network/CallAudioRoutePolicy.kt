/*
 * Maps speaker checks to a route state: voice only when both checks pass, otherwise media.
 */
package com.zenvaren.twog.network

internal object CallAudioRoutePolicy {
    val MEDIA = CallAudioRouteState(voiceCommunicationActive = false)

    fun decide(
        speakerDeviceAvailable: Boolean,
        speakerRouteVerified: Boolean,
    ): CallAudioRouteState =
        CallAudioRouteState(
            voiceCommunicationActive = speakerDeviceAvailable && speakerRouteVerified,
        )
}
