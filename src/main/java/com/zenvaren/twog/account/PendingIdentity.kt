/*
 * Bundles an account mode, a request identifier and a hex-encoded public key into one value.
 */
package com.zenvaren.twog.account

data class PendingIdentity(
    val mode: AccountMode,
    val requestId: String,
    val publicKeyHex: String,
)
