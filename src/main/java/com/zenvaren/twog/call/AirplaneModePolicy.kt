package com.zenvaren.twog.call

/** Decides whether authenticated presence should be started. */
object AirplaneModePolicy {
    /**
     * Presence starts only while airplane mode is off.
     */
    fun shouldStartPresence(airplaneModeEnabled: Boolean): Boolean = !airplaneModeEnabled
}
