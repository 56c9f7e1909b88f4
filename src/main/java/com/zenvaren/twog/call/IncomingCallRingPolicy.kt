/*
 * Rings only in the incoming-ringing phase and stays silent in every other phase.
 */
package com.zenvaren.twog.call

object IncomingCallRingPolicy {
    fun shouldRing(phase: AuthenticatedCallPhase): Boolean =
        phase == AuthenticatedCallPhase.INCOMING_RINGING
}
