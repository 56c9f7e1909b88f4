/*
 * Builds echo-cancellation and gain-control effects per audio session; each may return null.
 */
package com.zenvaren.twog.network

interface EchoControlEffectFactory {
    fun createAcousticEchoCanceler(audioSessionId: Int): EchoControlEffect?
    fun createAutomaticGainControl(audioSessionId: Int): EchoControlEffect?
}
