/*
 * Holds the accepted request ID and its lifetime in seconds, as decoded by AccountApiCodec.
 */
package com.zenvaren.twog.account

data class AccountRequestReceipt(val requestId: String, val expiresInSeconds: Int)
