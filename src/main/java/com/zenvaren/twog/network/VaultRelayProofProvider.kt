/*
 * Builds relay registration proofs by borrowing the account's private key from the vault only
 * inside withPrivateKey and handing it to the native core. The native core also receives the user
 * code, identity epoch, client nonce and the challenge's server nonce, id and relay ephemeral key.
 */
package com.zenvaren.twog.network

import com.zenvaren.twog.account.AccountIdentityMetadata
import com.zenvaren.twog.account.IdentityVault
import com.zenvaren.twog.account.IdentityVaultException
import com.zenvaren.twog.core.NativeCore

class VaultRelayProofProvider(
    private val identity: AccountIdentityMetadata,
    private val identityVault: IdentityVault,
) : RelayRegistrationProofProvider {
    /**
     * These are read from the metadata once at construction, and createProof reads the same
     * metadata fields directly.
     */
    override val userCode: String = identity.userCode
    override val identityEpoch: Int = identity.identityEpoch

    @Throws(IdentityVaultException::class)
    override fun createProof(clientNonce: ByteArray, challenge: RelayRegistrationChallenge): ByteArray =
        identityVault.withPrivateKey { privateKey ->
            NativeCore.nativeRelayRegistrationProof(
                privateKey,
                identity.userCode,
                identity.identityEpoch,
                clientNonce,
                challenge.serverNonce,
                challenge.challengeId,
                challenge.relayEphemeralPublicKey,
            )
        }
}
