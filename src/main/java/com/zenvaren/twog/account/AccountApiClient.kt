/*
 * Each public call builds a small JSON body, sends it through post and turns the answer text into
 * a result with AccountApiCodec. post opens a new HttpURLConnection for each call and sends the
 * body as UTF-8. It then either returns a 2xx body or turns the error body into a code and a
 * readable message. Nothing is kept between calls except the base URL.
 */
package com.zenvaren.twog.account

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Talks HTTPS JSON to the account service: POST `<baseUrl>/v1/<mode.apiSegment>/request` with the
 * e-mail, then `/verify` with the request ID, the mailed code and the device public key. Every
 * failure, a network one included, is an [AccountApiException] whose userMessage a person can act on.
 */
class AccountApiClient(private val baseUrl: String) {
    fun requestVerification(email: String, mode: AccountMode): AccountRequestReceipt =
        AccountApiCodec.decodeRequestReceipt(post(mode, "request", JSONObject().put("email", email)))

    fun verify(requestId: String, otp: String, publicKeyHex: String, mode: AccountMode): AccountVerificationResult {
        // The codec checks run before any connection is opened, so an ill-formed request ID or key
        // never reaches the network.
        AccountApiCodec.requireRequestId(requestId)
        AccountApiCodec.requirePublicKey(publicKeyHex)
        val body = JSONObject().put("requestId", requestId).put("otp", otp).put("publicKey", publicKeyHex)
        return AccountApiCodec.decodeVerification(post(mode, "verify", body))
    }

    /**
     * Returns the body of a 2xx answer; any other status's body goes through decodeError.
     */
    private fun post(mode: AccountMode, action: String, body: JSONObject): String {
        try {
            val connection = URL("$baseUrl/v1/${mode.apiSegment}/$action").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
                // Only 200 to 299 count as success. A 3xx or 4xx answer reads the error stream,
                // which is null when the server sent no body, so decodeError then gets an empty
                // string.
                if (connection.responseCode in 200..299) return connection.inputStream.readText()
                val errorCode = AccountApiCodec.decodeError(connection.errorStream?.readText() ?: "")
                throw AccountApiException(errorCode, messageFor(errorCode))
            } finally {
                // Runs on both the return and the throw, so every call releases its connection.
                connection.disconnect()
            }
        } catch (error: IOException) {
            // Timeouts and a malformed URL are IOExceptions too, so an unreachable host, a stalled
            // read or a bad baseUrl all end up here as network_error.
            throw AccountApiException(
                "network_error",
                "The account service could not be reached. Check the connection and try again.",
                error,
            )
        }
    }

    private fun InputStream.readText(): String = use { String(it.readBytes(), StandardCharsets.UTF_8) }

    /**
     * Any code outside this list, including one the codec could not read, gets the generic
     * message.
     */
    private fun messageFor(errorCode: String): String = when (errorCode) {
        "invalid_email" -> "Enter a valid e-mail address."
        "invalid_otp" -> "The code is wrong. Check the e-mail and enter the six-digit code again."
        "expired_otp" -> "The code has expired. Request a new code."
        "invalid_request" -> "This sign-in request is no longer valid. Request a new code."
        "account_exists" -> "An account already exists for this e-mail. Recover it instead."
        "account_not_found" -> "No account exists for this e-mail. Create one instead."
        "rate_limited" -> "Too many attempts. Wait a few minutes and try again."
        else -> "The account service could not complete the request. Try again later."
    }

    private companion object {
        /**
         * Applies separately to connecting and to each blocking read, so one slow answer can take
         * longer than 15 s in total.
         */
        const val TIMEOUT_MILLIS = 15_000
    }
}
