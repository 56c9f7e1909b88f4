/*
 * Declares a numeric mode with a setter, plus queries and switches for a built-in speaker route.
 */
package com.zenvaren.twog.network

interface CommunicationRouteOperations {
    val currentMode: Int
    fun setMode(mode: Int)
    fun hasBuiltinSpeaker(): Boolean
    fun isSpeakerRouteActive(): Boolean
    fun selectSpeakerRoute(): Boolean
    fun clearSpeakerRoute()
}
