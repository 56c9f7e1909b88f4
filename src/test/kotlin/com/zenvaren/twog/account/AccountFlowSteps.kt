package com.zenvaren.twog.account

/**
 * The steps of CallViewModel.requestAccountCode and verifyAccountCode for [email]: request a code,
 * make the pending key, verify with the code [otp] gives for the e-mail, commit.
 */
internal fun IdentityVault.runAccountFlow(
    api: AccountApiClient,
    email: String,
    mode: AccountMode,
    otp: (String) -> String,
): AccountIdentityMetadata {
    clearPending()
    val receipt = api.requestVerification(email, mode)
    val pending = getOrCreatePending(mode, receipt.requestId)
    val verified = api.verify(receipt.requestId, otp(email), pending.publicKeyHex, mode)
    return commitPending(mode, receipt.requestId, verified.userCode, verified.deviceId, verified.identityEpoch)
}
