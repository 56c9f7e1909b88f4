/*
 * Turns the relay's registration replies into a RelayRegistrationChallenge or an acknowledged
 * epoch, and turns a well-formed ERROR line into a RelayRegistrationException with a message for
 * the user. Each decoder checks for ERROR first and then matches the whole line against a strict
 * pattern, so a line of the wrong kind or with extra spaces fails instead of parsing in part.
 */
package com.zenvaren.twog.network

/**
 * Relay lines of the registration exchange, one ASCII line per datagram:
 * `REGISTER_CHALLENGE <epoch> <serverNonce 32 hex> <challengeId 32 hex> <relayPublicKey 64 hex>`,
 * `REGISTERED <epoch>`, or `ERROR <reason>` instead of either.
 */
object RelayRegistrationCodec {
    /**
     * The epoch group allows one to nine digits with no leading zero, so toInt cannot overflow and
     * never yields zero: 123456789 matches, while 1234567890 and 0 do not.
     */
    private val CHALLENGE = Regex("^REGISTER_CHALLENGE ([1-9][0-9]{0,8}) ([0-9a-f]{32}) ([0-9a-f]{32}) ([0-9a-f]{64})$")
    private val REGISTERED = Regex("^REGISTERED ([1-9][0-9]{0,8})$")
    private val ERROR = Regex("^ERROR ([a-z0-9_]{1,64})$")

    fun decodeChallenge(line: String): RelayRegistrationChallenge {
        refuseError(line)
        val match = CHALLENGE.matchEntire(line)
            ?: throw RelayRegistrationException("The relay sent a malformed registration challenge.")
        val (epoch, serverNonce, challengeId, relayPublicKey) = match.destructured
        return RelayRegistrationChallenge(
            identityEpoch = epoch.toInt(),
            serverNonce = serverNonce.hexToBytes(),
            challengeId = challengeId.hexToBytes(),
            relayEphemeralPublicKey = relayPublicKey.hexToBytes(),
        )
    }

    fun decodeRegistered(line: String): Int {
        refuseError(line)
        val match = REGISTERED.matchEntire(line)
            ?: throw RelayRegistrationException("The relay sent a malformed registration acknowledgement.")
        return match.groupValues[1].toInt()
    }

    private fun refuseError(line: String) {
        // A line that starts with ERROR but whose reason breaks the pattern is not caught here, so
        // it falls through to the main match and is reported as malformed.
        val reason = ERROR.matchEntire(line)?.groupValues?.get(1) ?: return
        throw RelayRegistrationException(
            when (reason) {
                "unknown_user" -> "The relay does not know this user code. Create or recover the account."
                "stale_identity" -> "The relay holds a newer identity for this account. Recover the account."
                "registration_failed" -> "The relay refused the identity proof."
                else -> "The relay refused the registration ($reason)."
            },
        )
    }
}
