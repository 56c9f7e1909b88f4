/*
 * Switches call audio between the built-in speaker and the default communication route through
 * AudioManager. On Android 12 (S) and later it uses the communication-device API, and on earlier
 * versions it uses the deprecated speakerphone flag. currentMode and setMode pass the audio mode
 * straight through. Select, check and clear all read or write the same platform state, so
 * isSpeakerRouteActive reports what the last select or clear left behind.
 */
package com.zenvaren.twog.network

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

class PlatformCommunicationRoute(
    private val audioManager: AudioManager,
) : CommunicationRouteOperations {

    override val currentMode: Int
        get() = audioManager.mode

    override fun setMode(mode: Int) {
        audioManager.mode = mode
    }

    override fun hasBuiltinSpeaker(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.availableCommunicationDevices.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        } else {
            // Before S there is no device list to query, so a speaker is assumed to exist.
            true
        }

    override fun selectSpeakerRoute(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val speaker = audioManager.availableCommunicationDevices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
            // Returns false when no built-in speaker is listed or when setCommunicationDevice
            // refuses it.
            speaker != null && audioManager.setCommunicationDevice(speaker)
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = true
            // Setting the flag reports nothing, so success is read back from the flag.
            isSpeakerRouteActive()
        }

    override fun isSpeakerRouteActive(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn
        }

    override fun clearSpeakerRoute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This clears whichever communication device was chosen, not just the speaker.
            audioManager.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
        }
    }
}
