/*
 * Holds the fields of a verified response, each checked by AccountApiCodec.decodeVerification
 * before construction.
 */
package com.zenvaren.twog.account

data class AccountVerificationResult(
    val userCode: String,
    val deviceId: String,
    val identityEpoch: Int,
)
