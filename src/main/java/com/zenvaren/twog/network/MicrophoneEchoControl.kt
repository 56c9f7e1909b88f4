/*
 * Attaches acoustic echo cancellation (enabled) and automatic gain control (disabled) to an audio
 * session, keeps each effect whose setting took, and reports which ones did as an
 * EchoControlState. Atomics let close run on another thread. attach runs at most once, and any
 * effects it stores after close are released by attach itself.
 */
package com.zenvaren.twog.network

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Owns the echo-control effects attached to one audio session.
 */
internal class MicrophoneEchoControl(
    private val factory: EchoControlEffectFactory
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val state = AtomicReference(EchoControlState.UNAVAILABLE)
    private val effects = AtomicReference<List<EchoControlEffect>>(emptyList())

    fun attach(audioSessionId: Int): EchoControlState {
        // A repeat call, or a call after close, just returns the last state, which is UNAVAILABLE
        // if no attach ever finished.
        if (closed.get() || !started.compareAndSet(false, true)) return state.get()
        val retained = ArrayList<EchoControlEffect>(2)
        // An effect whose setEnabled returns false is closed at once and counted as absent.
        val aec = factory.createAcousticEchoCanceler(audioSessionId)
            ?.takeIf { effect ->
                effect.setEnabled(true).also { enabled ->
                    if (enabled) retained.add(effect) else effect.close()
                }
            }
        // Automatic gain control is switched off rather than enabled.
        val agc = factory.createAutomaticGainControl(audioSessionId)
            ?.takeIf { effect ->
                effect.setEnabled(false).also { disabled ->
                    if (disabled) retained.add(effect) else effect.close()
                }
            }
        effects.set(retained)
        // If close ran before the list was stored, the effects stored here are released here.
        if (closed.get()) {
            effects.getAndSet(emptyList()).forEach { effect -> runCatching { effect.close() } }
            return state.get()
        }
        // Each flag records whether that effect was kept: if AEC is enabled but the factory
        // returns no AGC, the result is (true, false).
        return EchoControlState(
            aec != null,
            agc != null
        ).also(state::set)
    }

    fun currentState(): EchoControlState = state.get()

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        val owned = effects.getAndSet(emptyList())
        // Each effect is closed on its own, so one failure does not stop the rest.
        owned.forEach { effect -> runCatching { effect.close() } }
    }
}
