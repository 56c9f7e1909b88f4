package com.zenvaren.twog.ui

import com.zenvaren.twog.account.AccountApiException
import com.zenvaren.twog.account.AccountIdentityMetadata
import com.zenvaren.twog.account.IdentityVaultException
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.network.DebugNetworkLoopbackException
import com.zenvaren.twog.network.RelayRegistrationException

/**
 * Any identity change, including null, resets relay verification, loopback and presence state, so
 * no result from an earlier identity carries over.
 */
internal fun FoundationUiState.withIdentity(identity: AccountIdentityMetadata?): FoundationUiState =
    copy(
        assignedUserCode = identity?.userCode,
        deviceId = identity?.deviceId,
        identityEpoch = identity?.identityEpoch,
        publicKeyHex = identity?.publicKeyHex,
        relayIdentityVerified = false,
        relayIdentityEpoch = null,
        identityLifecycleStatus = "Relay identity not checked",
        relayIdentityError = null,
        debugLoopback = DebugLoopbackUiState(),
        debugPresence = DebugPresenceUiState(),
    )

/** The configured media mode, frame rate (video modes only) and microphone policy as a call offer. */
internal fun DebugLoopbackUiState.callMediaConfig(): CallMediaConfig =
    CallMediaConfig(mediaMode, videoTransmitFps.takeIf { mediaMode.hasVideo }, microphoneMode)

/**
 * Only an IdentityVaultException's own message is shown; any other throwable, or a null message,
 * yields the fixed text.
 */
internal fun Throwable.safeIdentityMessage(): String =
    (this as? IdentityVaultException)?.message
        ?: "Android Keystore identity storage failed."

/**
 * Unrecognised throwables never expose their message; they map to a generic retry prompt.
 */
internal fun Throwable.safeAccountMessage(): String = when (this) {
    is AccountApiException -> userMessage
    is IdentityVaultException -> message ?: "Secure identity storage failed."
    else -> "The account operation could not be completed. Try again."
}

internal fun Throwable.safeRelayMessage(): String = when (this) {
    is RelayRegistrationException -> message ?: "Authenticated relay verification failed."
    is IdentityVaultException -> message ?: "Secure identity storage failed."
    else -> "Authenticated relay verification failed. Try again."
}

internal fun Throwable.safePresenceMessage(): String = when (this) {
    is IdentityVaultException -> message ?: "Secure identity storage failed."
    is RelayRegistrationException -> message ?: "Authenticated relay presence failed."
    else -> "Persistent authenticated presence could not start."
}

internal fun Throwable.safeLoopbackMessage(): String = when (this) {
    is DebugNetworkLoopbackException -> message ?: "The network loopback test failed."
    is RelayRegistrationException -> message ?: "Authenticated relay verification failed."
    is IdentityVaultException -> message ?: "Secure identity storage failed."
    else -> "The encrypted video-only loopback test failed."
}

/**
 * Unlike the safe* helpers, this shows the class name and raw message. A blank message becomes "no
 * details", e.g. "IllegalStateException: no details".
 */
internal fun Throwable.describeForUi(): String {
    val detail = message?.takeIf { it.isNotBlank() } ?: "no details"
    return "${this::class.java.simpleName}: $detail"
}
