/*
 * Registers an account identity with a UDP relay through a challenge-response exchange on one
 * socket. register resolves the relay endpoint and sends REGISTER_BEGIN with the user code and a
 * random 16-byte client nonce. It then decodes the relay's challenge, has NativeCore compute a
 * proof from the vault's private key, sends REGISTER_PROOF and expects a registered reply whose
 * epoch matches the identity. sendLine and receiveLine carry each message as one
 * newline-terminated ASCII datagram of at most 512 bytes. Up to three attempts are made, each with
 * a fresh nonce.
 */
package com.zenvaren.twog.network

import com.zenvaren.twog.account.AccountIdentityMetadata
import com.zenvaren.twog.account.IdentityVault
import com.zenvaren.twog.core.NativeCore
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.security.SecureRandom

class AuthenticatedRelayRegistration(
    private val random: SecureRandom = SecureRandom(),
) {
    fun register(
        relayUri: String,
        identity: AccountIdentityMetadata,
        identityVault: IdentityVault,
    ): RelayRegistrationResult {
        // A bad relayUri surfaces as RelayRegistrationException, with the resolver's error kept as
        // cause.
        val endpoint = try {
            resolveIpv4RelayEndpoint(relayUri)
        } catch (error: IllegalArgumentException) {
            throw RelayRegistrationException(error.message ?: "Invalid UDP relay address.", error)
        }
        DatagramSocket().use { socket ->
            socket.soTimeout = RESPONSE_TIMEOUT_MS
            // Only a SocketTimeoutException is caught here, so a timeout in any step retries with
            // a new nonce, while other failures such as an epoch mismatch end registration at
            // once.
            repeat(MAX_ATTEMPTS) {
                val clientNonce = ByteArray(16).also(random::nextBytes)
                try {
                    sendLine(
                        socket,
                        endpoint,
                        "REGISTER_BEGIN ${identity.userCode} ${clientNonce.toHex()}",
                    )
                    val challenge = RelayRegistrationCodec.decodeChallenge(receiveLine(socket, endpoint))
                    // A challenge for another epoch is rejected before the private key is used, so
                    // no proof is made for it.
                    if (challenge.identityEpoch != identity.identityEpoch) {
                        throw RelayRegistrationException(
                            "The relay identity epoch does not match this device. Recover the account.",
                        )
                    }
                    val proof = identityVault.withPrivateKey { privateKey ->
                        NativeCore.nativeRelayRegistrationProof(
                            privateKey = privateKey,
                            userCode = identity.userCode,
                            identityEpoch = challenge.identityEpoch,
                            clientNonce = clientNonce,
                            serverNonce = challenge.serverNonce,
                            challengeId = challenge.challengeId,
                            relayEphemeralPublicKey = challenge.relayEphemeralPublicKey,
                        )
                    }
                    try {
                        // The finally zeroes the proof whether the length check or the send fails
                        // or succeeds.
                        if (proof.size != 32) {
                            throw RelayRegistrationException("The native registration proof is invalid.")
                        }
                        sendLine(
                            socket,
                            endpoint,
                            "REGISTER_PROOF ${challenge.challengeId.toHex()} ${proof.toHex()}",
                        )
                    } finally {
                        proof.fill(0)
                    }
                    // The acknowledged epoch is checked separately, since the challenge check does
                    // not cover the final reply.
                    val registeredEpoch = RelayRegistrationCodec.decodeRegistered(receiveLine(socket, endpoint))
                    if (registeredEpoch != identity.identityEpoch) {
                        throw RelayRegistrationException("The relay acknowledged an unexpected identity epoch.")
                    }
                    return RelayRegistrationResult(registeredEpoch)
                } catch (timeout: SocketTimeoutException) {
                    // it is the 0-based attempt index, so with MAX_ATTEMPTS = 3 only the timeout
                    // on attempt 2 is rethrown and earlier ones move on to the next attempt.
                    if (it == MAX_ATTEMPTS - 1) {
                        throw RelayRegistrationException("The authenticated relay did not respond.", timeout)
                    }
                } finally {
                    // Runs on success, retry and error alike, so no client nonce outlives its
                    // attempt.
                    clientNonce.fill(0)
                }
            }
        }
        throw RelayRegistrationException("Authenticated relay registration failed.")
    }

    private fun sendLine(socket: DatagramSocket, endpoint: InetSocketAddress, line: String) {
        // The size is checked after the newline is added, so a 511-character line becomes 512
        // bytes and is still sent.
        val bytes = (line + "\n").toByteArray(StandardCharsets.US_ASCII)
        if (bytes.size > MAX_DATAGRAM_BYTES) {
            throw RelayRegistrationException("Relay registration message is too large.")
        }
        socket.send(DatagramPacket(bytes, bytes.size, endpoint))
        // The encoded buffer is wiped because a REGISTER_PROOF line carries the proof in hex.
        bytes.fill(0)
    }

    private fun receiveLine(socket: DatagramSocket, endpoint: InetSocketAddress): String {
        val bytes = ByteArray(MAX_DATAGRAM_BYTES)
        val packet = DatagramPacket(bytes, bytes.size)
        // One deadline covers the whole wait, so datagrams from other senders cannot stretch it
        // past the timeout.
        val deadline = System.nanoTime() + RESPONSE_TIMEOUT_MS * 1_000_000L
        while (true) {
            // Floored at 1 ms because a soTimeout of 0 would block without limit.
            val remainingMs = ((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(1)
            if (System.nanoTime() >= deadline) {
                throw SocketTimeoutException()
            }
            socket.soTimeout = remainingMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // receive shrinks length to the last datagram's size, so full capacity is restored
            // each time.
            packet.length = bytes.size
            socket.receive(packet)
            // Datagrams not from the relay's address and port are discarded and the wait
            // continues.
            if (packet.address == endpoint.address && packet.port == endpoint.port) {
                return String(packet.data, packet.offset, packet.length, StandardCharsets.US_ASCII)
                    .trimEnd('\r', '\n')
                    .also { bytes.fill(0) }
            }
            bytes.fill(0)
        }
    }

    companion object {
        private const val MAX_ATTEMPTS = 3
        private const val MAX_DATAGRAM_BYTES = 512
        private const val RESPONSE_TIMEOUT_MS = 2_000
    }
}

/**
 * Each byte becomes two lowercase hex digits, e.g. byte -1 becomes "ff".
 */
internal fun ByteArray.toHex(): String =
    joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

/**
 * Reads two characters per byte, so an odd trailing character is dropped and a non-hex pair throws
 * NumberFormatException.
 */
internal fun String.hexToBytes(): ByteArray =
    ByteArray(length / 2) { index -> substring(index * 2, index * 2 + 2).toInt(16).toByte() }
