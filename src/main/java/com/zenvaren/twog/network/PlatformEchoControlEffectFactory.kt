/*
 * Wraps the platform echo canceller and automatic gain control for one audio session behind
 * EchoControlEffect. A factory method returns null when the device lacks the effect or when
 * creation fails. Each wrapper owns its AudioEffect, and close releases it.
 */
package com.zenvaren.twog.network

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl

object PlatformEchoControlEffectFactory : EchoControlEffectFactory {

    override fun createAcousticEchoCanceler(audioSessionId: Int): EchoControlEffect? {
        if (!AcousticEchoCanceler.isAvailable()) return null
        // If create throws or returns null, the result is null.
        return runCatching { AcousticEchoCanceler.create(audioSessionId) }
            .getOrNull()
            ?.let(::PlatformEffect)
    }

    override fun createAutomaticGainControl(audioSessionId: Int): EchoControlEffect? {
        if (!AutomaticGainControl.isAvailable()) return null
        return runCatching { AutomaticGainControl.create(audioSessionId) }
            .getOrNull()
            ?.let(::PlatformEffect)
    }

    private class PlatformEffect(
        private val effect: AudioEffect,
    ) : EchoControlEffect {
        /**
         * A thrown exception becomes -1, so any failure reports false instead of propagating.
         */
        override fun setEnabled(enabled: Boolean): Boolean =
            runCatching { effect.setEnabled(enabled) }
                .getOrDefault(-1) == AudioEffect.SUCCESS

        override fun close() {
            // Release errors are swallowed so that close never throws.
            runCatching { effect.release() }
        }
    }
}
