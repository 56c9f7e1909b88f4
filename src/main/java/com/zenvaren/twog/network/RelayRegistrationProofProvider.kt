package com.zenvaren.twog.network

/** Answers a relay challenge for one identity without exposing its private key. */
interface RelayRegistrationProofProvider {
    val userCode: String
    val identityEpoch: Int

    fun createProof(clientNonce: ByteArray, challenge: RelayRegistrationChallenge): ByteArray
}
