/*
 * Registers the stored identity with a relay and records the outcome in the view model's state.
 * Registration finishes before the state update, so the update lambda only folds a result that is
 * already computed.
 */
package com.zenvaren.twog.ui

import com.zenvaren.twog.account.IdentityVaultException
import kotlinx.coroutines.flow.update

internal fun publishRelayIdentityResult(
    model: CallViewModel,
    relayUri: String,
) {
    // A missing identity throws here and reaches onFailure, the same as any registration error.
    val result = runCatching {
        val identity = model.identityVault.readMetadata()
            ?: throw IdentityVaultException("No verified identity is stored")
        identity to model.relayRegistration.register(
            relayUri,
            identity,
            model.identityVault,
        )
    }
    // The selected URI is trimmed but relayUri is not, so only an already-trimmed relayUri can
    // match.
    model.mutableState.update { current ->
        // Ignore results for a relay that is no longer the selected one.
        if (current.relayUri.trim() != relayUri) {
            return@update current
        }
        // A success applies only while the state's identity epoch equals the registered identity's
        // epoch, and a failure always clears verification.
        result.fold(
        onSuccess = { (identity, relay) ->
            current.takeIf { it.identityEpoch == identity.identityEpoch }?.copy(
                relayIdentityVerified = true,
                relayIdentityEpoch = relay.identityEpoch,
                identityLifecycleStatus = "Identity verified by the relay at epoch ${relay.identityEpoch}",
                relayIdentityError = null,
            ) ?: current
        },
        onFailure = { error ->
            current.copy(
                relayIdentityVerified = false,
                relayIdentityEpoch = null,
                identityLifecycleStatus = "Relay identity check failed",
                relayIdentityError = error.safeRelayMessage(),
            )
        },
        )
    }
}
