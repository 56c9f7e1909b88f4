package com.zenvaren.twog.network

/**
 * The relay's answer to REGISTER_BEGIN: the epoch it holds for the user, its nonce, the id of this
 * challenge and its ephemeral X25519 public key. The byte arrays are wiped by the caller.
 */
class RelayRegistrationChallenge(
    val identityEpoch: Int,
    val serverNonce: ByteArray,
    val challengeId: ByteArray,
    val relayEphemeralPublicKey: ByteArray,
)
