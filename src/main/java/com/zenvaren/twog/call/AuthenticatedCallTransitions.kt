/*
 * Checks whether a proposed change from one call phase to another is allowed, as a pure lookup
 * with no stored state. A call must pass through ESTABLISHING_MEDIA to reach ACTIVE. ENDED and
 * FAILED can lead back to presence or ringing, but never straight to media.
 */
package com.zenvaren.twog.call

object AuthenticatedCallTransitions {
    fun isAllowed(from: AuthenticatedCallPhase, to: AuthenticatedCallPhase): Boolean {
        // Every phase may stay where it is or move to STOPPED, so the sets below need not list
        // those moves.
        if (from == to || to == AuthenticatedCallPhase.STOPPED) return true
        return when (from) {
            // CONNECTING is the only way out of STOPPED, so STOPPED to AVAILABLE returns false.
            AuthenticatedCallPhase.STOPPED -> to == AuthenticatedCallPhase.CONNECTING
            // CONNECTING has no path to ENDED. It can only fail, become available or start
            // ringing.
            AuthenticatedCallPhase.CONNECTING -> to in setOf(
                AuthenticatedCallPhase.AVAILABLE,
                AuthenticatedCallPhase.OUTGOING_RINGING,
                AuthenticatedCallPhase.INCOMING_RINGING,
                AuthenticatedCallPhase.FAILED,
            )
            AuthenticatedCallPhase.AVAILABLE -> to in setOf(
                AuthenticatedCallPhase.CONNECTING,
                AuthenticatedCallPhase.OUTGOING_RINGING,
                AuthenticatedCallPhase.INCOMING_RINGING,
                AuthenticatedCallPhase.ENDED,
                AuthenticatedCallPhase.FAILED,
            )
            // A ringing call cannot jump to ACTIVE. OUTGOING_RINGING to ACTIVE returns false until
            // media is being established.
            AuthenticatedCallPhase.OUTGOING_RINGING -> to in setOf(
                AuthenticatedCallPhase.ESTABLISHING_MEDIA,
                AuthenticatedCallPhase.CONNECTING,
                AuthenticatedCallPhase.ENDED,
                AuthenticatedCallPhase.FAILED,
            )
            AuthenticatedCallPhase.INCOMING_RINGING -> to in setOf(
                AuthenticatedCallPhase.ESTABLISHING_MEDIA,
                AuthenticatedCallPhase.CONNECTING,
                AuthenticatedCallPhase.ENDED,
                AuthenticatedCallPhase.FAILED,
            )
            AuthenticatedCallPhase.ESTABLISHING_MEDIA -> to in setOf(
                AuthenticatedCallPhase.ACTIVE,
                AuthenticatedCallPhase.CONNECTING,
                AuthenticatedCallPhase.ENDED,
                AuthenticatedCallPhase.FAILED,
            )
            // ACTIVE never returns to AVAILABLE or ringing. It may drop back to CONNECTING,
            // though.
            AuthenticatedCallPhase.ACTIVE -> to in setOf(
                AuthenticatedCallPhase.CONNECTING,
                AuthenticatedCallPhase.ENDED,
                AuthenticatedCallPhase.FAILED,
            )
            // ENDED and FAILED share one rule: either can become the other or restart at
            // CONNECTING, AVAILABLE or ringing.
            AuthenticatedCallPhase.ENDED,
            AuthenticatedCallPhase.FAILED -> to in setOf(
                AuthenticatedCallPhase.CONNECTING,
                AuthenticatedCallPhase.AVAILABLE,
                AuthenticatedCallPhase.OUTGOING_RINGING,
                AuthenticatedCallPhase.INCOMING_RINGING,
                AuthenticatedCallPhase.ENDED,
                AuthenticatedCallPhase.FAILED,
            )
        }
    }
}
