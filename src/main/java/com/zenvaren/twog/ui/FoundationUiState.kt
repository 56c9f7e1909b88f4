/*
 * Holds one immutable snapshot of the screen's state: native library readiness, relay address,
 * identity and vault status, account flow, contacts, call errors and debug panels. Its defaults
 * describe the state before any check has run: nothing is ready or verified, the self-tests are
 * pending and the optional fields are null.
 */
package com.zenvaren.twog.ui

/**
 * As a data class, a change goes through copy(), which keeps every other field, and two snapshots
 * compare equal field by field.
 */
data class FoundationUiState(
    val nativeLabel: String = "initializing…",
    val nativeReady: Boolean = false,
    val nativeError: String? = null,
    val nativeSelfTests: String = "PENDING",
    val relayUri: String = "udp://relay.example:6000",
    val airplaneMode: Boolean = false,
    val videoZoomFraction: Float = 1.0f,
    val assignedUserCode: String? = null,
    val deviceId: String? = null,
    val identityEpoch: Int? = null,
    val publicKeyHex: String? = null,
    val identityVaultReady: Boolean = false,
    val identityStatus: String = "Checking Android Keystore…",
    val identityError: String? = null,
    val accountFlow: AccountFlowUiState = AccountFlowUiState(),
    val peerUserCode: String = "",
    val contacts: List<H2gContact> = emptyList(),
    val contactError: String? = null,
    val callError: String? = null,
    val relayIdentityVerified: Boolean = false,
    val relayIdentityEpoch: Int? = null,
    val identityLifecycleStatus: String = "Relay identity not checked",
    val relayIdentityError: String? = null,
    val debugLoopback: DebugLoopbackUiState = DebugLoopbackUiState(),
    val debugPresence: DebugPresenceUiState = DebugPresenceUiState(),
    val authenticatedCallActive: Boolean = false,
)
