/*
 * Immutable snapshot of a persistent-presence debug run: flags, messages, a countdown defaulting
 * to 90 seconds, success and reconnect counters, and a nullable epoch and port.
 */
package com.zenvaren.twog.ui

data class DebugPresenceUiState(
    val running: Boolean = false,
    val passed: Boolean = false,
    val statusMessage: String = "Persistent presence not run",
    val errorMessage: String? = null,
    val remainingSeconds: Int = 90,
    val successfulRegistrations: Int = 0,
    val successfulRefreshes: Int = 0,
    val reconnects: Int = 0,
    val networkTransitionSeen: Boolean = false,
    val identityEpoch: Int? = null,
    val localPort: Int? = null,
)
