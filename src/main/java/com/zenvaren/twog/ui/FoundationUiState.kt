package com.zenvaren.twog.ui

/**
 * Read-only snapshot whose defaults show the state before the native layer, keystore or relay
 * check has reported; nullable fields stay null until a value is set. Equality compares every
 * field, nested states included.
 */
data class FoundationUiState(
    val nativeVersion: String = "initializing…",
    val nativeReady: Boolean = false,
    val nativeError: String? = null,
    val nativeSelfTest: String = "PENDING",
    val relayUri: String = "udp://relay.example:6000",
    val airplaneMode: Boolean = false,
    val videoZoomFraction: Float = 1.0f,
    val assignedUserCode: String? = null,
    val deviceId: String? = null,
    val identityEpoch: Int? = null,
    val identityPublicKey: String? = null,
    val identityVaultReady: Boolean = false,
    val identityVaultStatus: String = "Checking Android Keystore…",
    val identityVaultError: String? = null,
    val accountFlow: AccountFlowUiState = AccountFlowUiState(),
    val peerUserCode: String = "",
    val contacts: List<H2gContact> = emptyList(),
    val addressBookError: String? = null,
    val stagedCallStatus: String? = null,
    val relayIdentityCheckBusy: Boolean = false,
    val relayIdentityCheckEpoch: Int? = null,
    val relayIdentityCheckStatus: String = "Relay identity not checked",
    val relayIdentityCheckError: String? = null,
    val debugLoopback: DebugLoopbackUiState = DebugLoopbackUiState(),
    val debugPresence: DebugPresenceUiState = DebugPresenceUiState(),
)
