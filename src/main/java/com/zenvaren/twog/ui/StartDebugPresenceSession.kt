/*
 * Builds a deferred action that opens an authenticated relay presence session backed by the stored
 * identity. It adopts the session as the single active one only if presence is still wanted for
 * this relay, then runs it. A creation failure is shown in debugPresence unless presence was
 * turned off or the relay changed. activePresenceSession is shared and guarded by presenceLock.
 */
package com.zenvaren.twog.ui

import com.zenvaren.twog.account.IdentityVaultException
import com.zenvaren.twog.network.AuthenticatedRelaySession
import com.zenvaren.twog.network.VaultRelayProofProvider
import kotlinx.coroutines.flow.update

fun CallViewModel.startDebugPresenceSession(relayUri: String): suspend CallViewModel.() -> Unit = {
    runCatching {
        // Throws IdentityVaultException when no identity metadata is stored, and that exception
        // lands in onFailure below.
        AuthenticatedRelaySession(
            relayUri = relayUri,
            proofProvider =
                VaultRelayProofProvider(
                    identity = identityVault.readMetadata() ?: throw IdentityVaultException("No verified identity is stored"),
                    identityVault = identityVault,
                ),
        )
    }.onFailure { failure ->
        mutableState.update { current ->
            if (!current.debugPresence.running || current.relayUri.trim() != relayUri) {
                return@update current
            }
            current.copy(
                debugPresence =
                    current.debugPresence.copy(
                        running = false,
                        statusMessage = "Persistent presence could not start",
                        errorMessage = failure.safePresenceMessage(),
                    ),
            )
        }
    }.onSuccess { session ->
        // Adopt the session only if presence is still wanted for this relay and none is active yet.
        val accepted =
            synchronized(presenceLock) {
                if (mutableState.value.debugPresence.running &&
                    mutableState.value.relayUri
                        .trim() == relayUri &&
                    activePresenceSession == null
                ) {
                    activePresenceSession = session
                    true
                } else {
                    false
                }
            }
        if (!accepted) {
            // A rejected session is stopped at once instead of being run.
            session.stop()
            return@onSuccess
        }
        startPresenceCountdown(session)
        // After run returns, the slot is cleared only if it still holds this session.
        session.run { event -> handlePresenceEvent(session, event) }
        synchronized(presenceLock) {
            if (activePresenceSession === session) activePresenceSession = null
        }
    }
}
