/*
 * Route state whose one flag drives capture, playout and label; true gives "voice", false gives
 * "media".
 */
package com.zenvaren.twog.network

data class CallAudioRouteState(val voiceCommunicationActive: Boolean) {
    val capturePrefersVoiceCommunication: Boolean
        get() = voiceCommunicationActive
    val playoutUsesVoiceCommunication: Boolean
        get() = voiceCommunicationActive
    val label: String
        get() = if (voiceCommunicationActive) "voice" else "media"
}
