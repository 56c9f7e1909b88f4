/*
 * Derives four directional route names, video and audio each way, from one session code and picks
 * the send or receive name by role. The name one role sends on is the name the other role receives
 * on, and any role other than CALLER takes the callee side.
 */
package com.zenvaren.twog.core

data class MediaRoutePlan(
    val videoCallerToCallee: String,
    val videoCalleeToCaller: String,
    val audioCallerToCallee: String,
    val audioCalleeToCaller: String,
) {
    fun videoSend(role: CallRole): String =
        if (role == CallRole.CALLER) videoCallerToCallee else videoCalleeToCaller

    fun videoReceive(role: CallRole): String =
        if (role == CallRole.CALLER) videoCalleeToCaller else videoCallerToCallee

    fun audioSend(role: CallRole): String =
        if (role == CallRole.CALLER) audioCallerToCallee else audioCalleeToCaller

    fun audioReceive(role: CallRole): String =
        if (role == CallRole.CALLER) audioCalleeToCaller else audioCallerToCallee

    companion object {
        private val SESSION_CODE = Regex("^[0-9a-f]{16}$")

        fun derive(sessionCode: String): MediaRoutePlan {
            // Only exactly 16 lowercase hex characters pass; for "0123456789abcdef" the caller's
            // video send name is "0123456789abcdef-v-a2b".
            require(SESSION_CODE.matches(sessionCode)) { "Invalid media session root" }
            return MediaRoutePlan(
                videoCallerToCallee = "$sessionCode-v-a2b",
                videoCalleeToCaller = "$sessionCode-v-b2a",
                audioCallerToCallee = "$sessionCode-a-a2b",
                audioCalleeToCaller = "$sessionCode-a-b2a",
            )
        }
    }
}
