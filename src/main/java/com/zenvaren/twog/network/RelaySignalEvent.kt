/*
 * Defines the closed set of call-signalling events. Every variant except Offline and Error is
 * keyed by a call id. The three call-setup variants carry both a parsed CallMediaConfig and its
 * raw wire string.
 */
package com.zenvaren.twog.network

import com.zenvaren.twog.core.CallMediaConfig

/**
 * Because the interface is sealed, a when over these events can be exhaustive without an else
 * branch.
 */
sealed interface RelaySignalEvent {
    data class IncomingCall(
        val callId: String,
        val callerUserCode: String,
        val callerEphemeralPublicKeyHex: String,
        val offer: CallMediaConfig,
        val offerWire: String
    ) : RelaySignalEvent

    /**
     * Differs from Accepted only in carrying no peer ephemeral public key.
     */
    data class CallAccepted(
        val callId: String,
        val sessionCode: String,
        val offer: CallMediaConfig,
        val offerWire: String
    ) : RelaySignalEvent

    data class Accepted(
        val callId: String,
        val sessionCode: String,
        val calleeEphemeralPublicKeyHex: String,
        val offer: CallMediaConfig,
        val offerWire: String
    ) : RelaySignalEvent

    data class Ringing(val callId: String) : RelaySignalEvent
    data class Declined(val callId: String) : RelaySignalEvent
    data class NoAnswer(val callId: String) : RelaySignalEvent
    data class Hangup(val callId: String) : RelaySignalEvent
    data class Offline(val userCode: String) : RelaySignalEvent
    data class Error(val reason: String) : RelaySignalEvent
    data class CallStatus(val callId: String, val active: Boolean) : RelaySignalEvent
}
