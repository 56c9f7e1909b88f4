package com.zenvaren.twog.core

import java.util.concurrent.atomic.AtomicReference

/**
 * Mailbox that keeps only the newest value.
 * A value that is replaced or cleared before being taken is passed to the discard callback.
 */
class LatestFrameSlot<T>(private val onDiscard: (T) -> Unit) {
    private val value = AtomicReference<T?>()

    /**
     * Returns true when an untaken value was replaced; onDiscard runs on the offering thread.
     */
    fun offer(next: T): Boolean {
        val previous = value.getAndSet(next)
        previous?.let(onDiscard)
        return previous != null
    }

    /**
     * No discard callback runs here, so the caller now owns the value.
     */
    fun take(): T? = value.getAndSet(null)

    fun hasValue(): Boolean = value.get() != null

    fun clear() {
        value.getAndSet(null)?.let(onDiscard)
    }
}
