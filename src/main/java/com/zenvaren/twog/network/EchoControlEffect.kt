/*
 * An audio effect that can be toggled and must be closed after use.
 */
package com.zenvaren.twog.network

interface EchoControlEffect : AutoCloseable {
    fun setEnabled(enabled: Boolean): Boolean
}
