/*
 * Groups the user code, device ID and identity epoch with a hex public key.
 */
package com.zenvaren.twog.account

data class AccountIdentityMetadata(
    val userCode: String,
    val deviceId: String,
    val identityEpoch: Int,
    val publicKeyHex: String,
)
