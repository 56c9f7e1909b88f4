/*
 * Checks and decodes JSON bodies from the account service, turning any malformed or unexpected
 * body into an AccountApiException coded invalid_response. Each decoder parses the body, demands
 * exactly its expected key set, then reads each field by type and checks its fixed status value
 * and format. decodeError never throws and falls back to unknown_error instead.
 */
package com.zenvaren.twog.account

import org.json.JSONException
import org.json.JSONObject

object AccountApiCodec {
    /**
     * Request and device IDs must be exactly 32 lowercase hex characters, so uppercase hex fails.
     */
    private val REQUEST_ID = Regex("^[0-9a-f]{32}$")
    private val PUBLIC_KEY = Regex("^[0-9a-f]{64}$")
    private val DEVICE_ID = Regex("^[0-9a-f]{32}$")
    /**
     * Matches codes like H2G-ABCD-2345, and the letter set leaves out I, O, 0 and 1.
     */
    private val USER_CODE = Regex("^H2G-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}$")
    private val ERROR_CODE = Regex("^[a-z_]{1,64}$")

    fun decodeRequestReceipt(body: String): AccountRequestReceipt {
        val root = parse(body)
        requireExactKeys(root, setOf("status", "requestId", "expiresInSeconds"))
        if (root.requiredString("status") != "accepted") invalidResponse()
        val requestId = root.requiredString("requestId")
        requireRequestId(requestId)
        val expiresInSeconds = root.requiredInt("expiresInSeconds")
        // The bounds are inclusive, so 1 and 3600 pass while 0 or 3601 fail.
        if (expiresInSeconds !in 1..3600) invalidResponse()
        return AccountRequestReceipt(requestId, expiresInSeconds)
    }

    fun decodeVerification(body: String): AccountVerificationResult {
        val root = parse(body)
        requireExactKeys(root, setOf("status", "userCode", "deviceId", "identityEpoch"))
        if (root.requiredString("status") != "verified") invalidResponse()
        val userCode = root.requiredString("userCode")
        val deviceId = root.requiredString("deviceId")
        val identityEpoch = root.requiredInt("identityEpoch")
        if (!USER_CODE.matches(userCode) || !DEVICE_ID.matches(deviceId) || identityEpoch <= 0) invalidResponse()
        return AccountVerificationResult(userCode, deviceId, identityEpoch)
    }

    /**
     * Any parse, key or type failure, or a code outside 1 to 64 lowercase letters and underscores,
     * yields unknown_error. For example, {"error":"Bad"} gives unknown_error because of the
     * capital letter.
     */
    fun decodeError(body: String): String =
        try {
            val root = parse(body)
            requireExactKeys(root, setOf("error"))
            root.requiredString("error").takeIf(ERROR_CODE::matches) ?: "unknown_error"
        } catch (exception: AccountApiException) {
            "unknown_error"
        }

    fun requireRequestId(value: String) {
        if (!REQUEST_ID.matches(value)) {
            throw AccountApiException("invalid_response", "The account service returned an invalid request ID.")
        }
    }

    /**
     * Reports invalid_identity rather than invalid_response, and needs exactly 64 lowercase hex
     * characters.
     */
    fun requirePublicKey(value: String) {
        if (!PUBLIC_KEY.matches(value)) {
            throw AccountApiException("invalid_identity", "The device identity key is invalid.")
        }
    }

    private fun parse(body: String): JSONObject =
        try {
            JSONObject(body)
        } catch (exception: JSONException) {
            throw AccountApiException(
                "invalid_response",
                "The account service returned an invalid response.",
                exception,
            )
        }

    /**
     * Compares whole key sets, so a missing key and an extra key both fail.
     */
    private fun requireExactKeys(json: JSONObject, expected: Set<String>) {
        val actual = buildSet {
            val keys = json.keys()
            while (keys.hasNext()) add(keys.next())
        }
        if (actual != expected) invalidResponse()
    }

    private fun JSONObject.requiredString(name: String): String {
        return try {
            getString(name)
        } catch (exception: JSONException) {
            invalidResponse(exception)
        }
    }

    private fun JSONObject.requiredInt(name: String): Int {
        return try {
            getInt(name)
        } catch (exception: JSONException) {
            invalidResponse(exception)
        }
    }

    /**
     * Declared as Nothing so callers can use it where a String or Int is expected, as in the catch
     * blocks above.
     */
    private fun invalidResponse(cause: Throwable? = null): Nothing =
        throw AccountApiException(
            "invalid_response",
            "The account service returned an invalid response.",
            cause,
        )
}
