/*
 * Sealed set of events an authenticated relay session reports, so a `when` over them must handle
 * each case.
 */
package com.zenvaren.twog.network

sealed interface AuthenticatedRelaySessionEvent {
    /**
     * Carries running counters along with the bound local port and the milliseconds until the next
     * refresh.
     */
    data class Authenticated(
        val identityEpoch: Int,
        val successfulRegistrations: Int,
        val refreshes: Int,
        val reconnects: Int,
        val localPort: Int,
        val nextRefreshInMs: Long,
    ) : AuthenticatedRelaySessionEvent

    data class Connecting(
        val reconnect: Boolean,
    ) : AuthenticatedRelaySessionEvent

    data class Reconnecting(
        val reason: String,
        val reconnects: Int,
        val delayMs: Long,
    ) : AuthenticatedRelaySessionEvent

    /**
     * Wraps a RelaySignalEvent so it shares this event type.
     */
    data class Signal(
        val event: RelaySignalEvent,
    ) : AuthenticatedRelaySessionEvent

    data class Failed(
        val message: String,
        val recoveryRequired: Boolean,
    ) : AuthenticatedRelaySessionEvent

    data object Stopped : AuthenticatedRelaySessionEvent
}
