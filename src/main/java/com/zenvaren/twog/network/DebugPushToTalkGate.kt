package com.zenvaren.twog.network

import java.util.concurrent.atomic.AtomicBoolean

/** Push-to-talk gate that is open only while pressed. */
internal class DebugPushToTalkGate {
    private val pressed = AtomicBoolean(false)

    fun setPressed(value: Boolean) { pressed.set(value) }

    fun isOpen(): Boolean = pressed.get()

    /**
     * Forces the gate closed; AtomicBoolean keeps state visible across threads.
     */
    fun lock() { pressed.set(false) }
}
