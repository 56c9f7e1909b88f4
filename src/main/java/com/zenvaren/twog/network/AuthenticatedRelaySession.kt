/*
 * Keeps an authenticated presence registration with a relay over one IPv4 UDP socket and carries
 * line-based signaling through it. `run` blocks its calling thread. It resolves the endpoint,
 * opens a socket and runs a nonce, challenge, proof and acknowledgement handshake. It then loops:
 * it sends queued outgoing lines, re-registers every refresh interval and hands incoming lines to
 * the callback as events. Other threads act through the send methods, which only add to a bounded
 * queue, and through `stop` and `requestReconnect`, which set atomic flags and close the shared
 * socket to wake a blocked receive. Fatal errors end `run`; any other error causes a bounded
 * reconnect with backoff.
 */
package com.zenvaren.twog.network

import com.zenvaren.twog.core.CallMediaConfig
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * One instance serves one `run` loop at a time, because counters, the socket and the refresh
 * schedule all live inside that call.
 */
internal class AuthenticatedRelaySession(
    private val relayUri: String,
    private val proofProvider: RelayRegistrationProofProvider,
    private val refreshIntervalMs: Long = 20_000L,
    private val responseTimeoutMs: Int = 2_000,
    private val maxRegistrationAttempts: Int = 3,
    private val maxReconnectAttempts: Int = 8,
    private val random: SecureRandom = SecureRandom(),
) {
    private val stopped = AtomicBoolean(false)
    private val reconnectRequested = AtomicBoolean(false)
    /**
     * Holds the socket `run` is using, so another thread can close it to interrupt a blocking
     * `receive`.
     */
    private val activeSocket = AtomicReference<DatagramSocket?>(null)
    private val pendingCommands = ConcurrentLinkedQueue<String>()
    /**
     * Mirrors the queue size so `enqueue` can enforce `MAX_PENDING_COMMANDS` without walking the
     * queue.
     */
    private val pendingCommandCount = AtomicInteger(0)

    /**
     * Rejects settings below 20 ms for the timeouts, registration attempts outside 1..5 and
     * reconnect attempts outside 1..20.
     */
    init {
        require(refreshIntervalMs >= 20L)
        require(responseTimeoutMs >= 20)
        require(maxRegistrationAttempts in 1..5)
        require(maxReconnectAttempts in 1..20)
    }

    /**
     * Closing the socket makes any blocked `receive` throw. `run` then sees `stopped` and returns
     * instead of retrying. Queued lines are discarded, and every later send returns false.
     */
    fun stop() {
        stopped.set(true)
        activeSocket.getAndSet(null)?.close()
        pendingCommands.clear()
        pendingCommandCount.set(0)
    }

    /**
     * Encodes on the caller's thread and only queues the line. False means the session is stopped
     * or 16 lines are already waiting; it says nothing about delivery.
     */
    fun sendCall(
        calleeUserCode: String,
        callerEphemeralPublicKeyHex: String,
        offer: CallMediaConfig,
    ): Boolean = enqueue(
        RelaySignalCodec.encodeCall(
            callerUserCode = proofProvider.userCode,
            calleeUserCode = calleeUserCode,
            callerEphemeralPublicKeyHex = callerEphemeralPublicKeyHex,
            offer = offer,
        ),
    )

    fun sendAccept(
        callId: String,
        calleeEphemeralPublicKeyHex: String,
        exactOfferWire: String,
    ): Boolean = enqueue(
        RelaySignalCodec.encodeAccept(
            callId = callId,
            calleeEphemeralPublicKeyHex = calleeEphemeralPublicKeyHex,
            exactOfferWire = exactOfferWire,
        ),
    )

    fun sendDecline(callId: String): Boolean = enqueue(RelaySignalCodec.encodeDecline(callId))

    fun sendHangup(callId: String): Boolean = enqueue(RelaySignalCodec.encodeHangup(callId))

    fun sendCallStatus(callId: String): Boolean =
        enqueue(RelaySignalCodec.encodeCallStatus(proofProvider.userCode, callId))

    /**
     * Closing the socket wakes the loop. It sees the flag, or the resulting socket error, and
     * reconnects after the short network-change delay instead of the exponential backoff.
     */
    fun requestReconnect() {
        if (stopped.get()) return
        reconnectRequested.set(true)
        activeSocket.getAndSet(null)?.close()
    }

    /**
     * Returns only on stop, a fatal error or exhausted reconnects, and emits `Stopped` last in
     * every case. `registrationCount` counts every successful handshake, including refreshes.
     * `consecutiveReconnects` resets after each success.
     */
    fun run(onEvent: (AuthenticatedRelaySessionEvent) -> Unit) {
        var registrationCount = 0
        var refreshCount = 0
        var reconnectCount = 0
        var consecutiveReconnects = 0
        var registered = false
        try {
            while (!stopped.get()) {
                emit(onEvent, AuthenticatedRelaySessionEvent.Connecting(registered))
                var socket: DatagramSocket? = null
                try {
                    val endpoint = resolveIpv4RelayEndpoint(relayUri)
                    socket = ipv4Socket()
                    activeSocket.set(socket)
                    // A reconnect request made before this socket opened is already served by this
                    // fresh connection, so the flag is cleared before the handshake.
                    reconnectRequested.set(false)
                    authenticate(socket, endpoint, onEvent)
                    registrationCount += 1
                    registered = true
                    consecutiveReconnects = 0
                    emit(
                        onEvent,
                        AuthenticatedRelaySessionEvent.Authenticated(
                            identityEpoch = proofProvider.identityEpoch,
                            successfulRegistrations = registrationCount,
                            refreshes = refreshCount,
                            reconnects = reconnectCount,
                            localPort = socket.localPort,
                            nextRefreshInMs = refreshIntervalMs,
                        ),
                    )
                    // Times are monotonic milliseconds from `nanoTime`, so wall-clock changes do
                    // not move the refresh.
                    var nextRefreshAt = System.nanoTime() / 1_000_000L + refreshIntervalMs
                    while (!stopped.get()) {
                        // Throwing sends the request through the shared catch path, which marks it
                        // as a network change.
                        if (reconnectRequested.getAndSet(false)) throw ReconnectRequestedException()
                        drainCommands(socket, endpoint)
                        val remaining = nextRefreshAt - System.nanoTime() / 1_000_000L
                        if (remaining <= 0L) {
                            authenticate(socket, endpoint, onEvent)
                            registrationCount += 1
                            refreshCount += 1
                            emit(
                                onEvent,
                                AuthenticatedRelaySessionEvent.Authenticated(
                                    identityEpoch = proofProvider.identityEpoch,
                                    successfulRegistrations = registrationCount,
                                    refreshes = refreshCount,
                                    reconnects = reconnectCount,
                                    localPort = socket.localPort,
                                    nextRefreshInMs = refreshIntervalMs,
                                ),
                            )
                            nextRefreshAt = System.nanoTime() / 1_000_000L + refreshIntervalMs
                            continue
                        }
                        // Waits until the refresh is due, but never longer than 100 ms, so queued
                        // lines and flags are checked often. For example, with 2500 ms remaining
                        // it waits 100 ms.
                        val line = receiveLine(socket, endpoint, minOf(remaining, POLL_INTERVAL_MS).toInt())
                        if (line != null) dispatchNonRegistration(line, onEvent)
                    }
                    // Reached only when `stopped` is set. The `finally` blocks close the socket
                    // and emit `Stopped`.
                    return
                } catch (error: FatalPresenceException) {
                    emit(
                        onEvent,
                        AuthenticatedRelaySessionEvent.Failed(
                            error.message ?: "Authenticated presence failed.",
                            error.recoveryRequired,
                        ),
                    )
                    return
                } catch (error: Throwable) {
                    if (stopped.get()) return
                    reconnectCount += 1
                    consecutiveReconnects += 1
                    // With the default of 8, the ninth failure in a row without a successful
                    // registration ends the session.
                    if (consecutiveReconnects > maxReconnectAttempts) {
                        emit(
                            onEvent,
                            AuthenticatedRelaySessionEvent.Failed(
                                "The relay could not be reached after bounded retries.",
                                false,
                            ),
                        )
                        return
                    }
                    // The flag is also checked because closing the socket may surface as an
                    // ordinary `SocketException` rather than `ReconnectRequestedException`.
                    val networkChanged = error is ReconnectRequestedException || reconnectRequested.getAndSet(false)
                    val reconnectDelay = if (networkChanged) NETWORK_CHANGE_SETTLE_MS else
                        backoffMs(consecutiveReconnects)
                    emit(
                        onEvent,
                        AuthenticatedRelaySessionEvent.Reconnecting(
                            reason = if (networkChanged) "network_changed" else safeReason(error),
                            reconnects = reconnectCount,
                            delayMs = reconnectDelay,
                        ),
                    )
                    waitStopAware(reconnectDelay)
                } finally {
                    // Clears the shared reference only if it still points to this socket, so a
                    // reference already cleared elsewhere is left alone.
                    activeSocket.compareAndSet(socket, null)
                    socket?.close()
                }
            }
        } finally {
            // Runs on every exit, including fatal errors and exhausted retries, so the callback
            // always sees `Stopped` once.
            activeSocket.getAndSet(null)?.close()
            emit(onEvent, AuthenticatedRelaySessionEvent.Stopped)
        }
    }

    /**
     * The count is raised before the check, so two callers at once cannot both pass the limit.
     * With 16 waiting, the next caller raises it to 17, undoes that and gets false.
     */
    private fun enqueue(line: String): Boolean {
        if (stopped.get()) return false
        if (pendingCommandCount.incrementAndGet() > MAX_PENDING_COMMANDS) {
            pendingCommandCount.decrementAndGet()
            return false
        }
        pendingCommands.add(line)
        return true
    }

    /**
     * A line is removed from the queue before sending, so if `sendLine` throws, that line is not
     * queued again, and the error reaches `run`.
     */
    private fun drainCommands(socket: DatagramSocket, endpoint: InetSocketAddress) {
        while (!stopped.get()) {
            val line = pendingCommands.poll() ?: return
            pendingCommandCount.decrementAndGet()
            sendLine(socket, endpoint, line)
        }
    }

    /**
     * Each attempt sends a fresh 16-byte nonce, waits up to `responseTimeoutMs` for a challenge,
     * sends a 32-byte proof and waits the same time again for `REGISTERED`. Other lines that
     * arrive meanwhile are still delivered as signals, while relay `ERROR` lines stop the
     * handshake with a transient error.
     */
    private fun authenticate(
        socket: DatagramSocket,
        endpoint: InetSocketAddress,
        onEvent: (AuthenticatedRelaySessionEvent) -> Unit,
    ) {
        repeat(maxRegistrationAttempts) { attempt ->
            if (stopped.get()) throw SocketException("Session stopped")
            if (reconnectRequested.get()) throw ReconnectRequestedException()
            val nonce = ByteArray(16)
            random.nextBytes(nonce)
            try {
                sendLine(socket, endpoint, "REGISTER_BEGIN ${proofProvider.userCode} ${nonce.toHex()}")
                val challengeDeadline = System.nanoTime() / 1_000_000L + responseTimeoutMs
                var challengeLine: String? = null
                while (System.nanoTime() / 1_000_000L < challengeDeadline && challengeLine == null) {
                    // The minimum of 1 ms covers the clock passing the deadline between the loop
                    // check and this line.
                    val timeout = (challengeDeadline - System.nanoTime() / 1_000_000L).coerceAtLeast(1L).toInt()
                    val line = receiveLine(socket, endpoint, timeout) ?: continue
                    when {
                        line.startsWith("REGISTER_CHALLENGE ") -> challengeLine = line
                        line.startsWith("ERROR ") -> throw registrationError(line)
                        else -> dispatchNonRegistration(line, onEvent)
                    }
                }
                // A missing challenge starts a new attempt with a new nonce. Only on the last
                // attempt does it become a transient failure.
                val challenge = challengeLine ?: if (attempt + 1 == maxRegistrationAttempts) {
                    throw TransientPresenceException("registration_challenge_timeout")
                } else return@repeat
                val decodedChallenge = try {
                    RelayRegistrationCodec.decodeChallenge(challenge)
                } catch (error: RelayRegistrationException) {
                    throw TransientPresenceException("malformed_registration_challenge", error)
                }
                // A different identity epoch cannot be fixed by retrying, so the session ends and
                // asks for account recovery.
                if (decodedChallenge.identityEpoch != proofProvider.identityEpoch) {
                    throw FatalPresenceException(
                        "The relay identity epoch does not match this device. Recover the account.",
                        recoveryRequired = true,
                    )
                }
                val proof = try {
                    proofProvider.createProof(nonce, decodedChallenge)
                } catch (error: Throwable) {
                    // Any failure inside the provider is treated as a broken device identity, not
                    // as a network problem.
                    throw FatalPresenceException(
                        "The protected device identity could not create a relay proof.",
                        recoveryRequired = true,
                        cause = error,
                    )
                }
                // The `finally` block wipes the proof and every challenge buffer, whether the size
                // check and send succeed or throw.
                try {
                    if (proof.size != 32) {
                        throw FatalPresenceException(
                            "The native registration proof is invalid.",
                            recoveryRequired = true,
                        )
                    }
                    sendLine(
                        socket,
                        endpoint,
                        "REGISTER_PROOF ${decodedChallenge.challengeId.toHex()} ${proof.toHex()}",
                    )
                } finally {
                    proof.fill(0)
                    decodedChallenge.challengeId.fill(0)
                    decodedChallenge.serverNonce.fill(0)
                    decodedChallenge.relayEphemeralPublicKey.fill(0)
                }
                // The acknowledgement window starts only after the proof is sent, so the whole
                // handshake can take up to twice `responseTimeoutMs`.
                val ackDeadline = System.nanoTime() / 1_000_000L + responseTimeoutMs
                var ackReceived = false
                while (System.nanoTime() / 1_000_000L < ackDeadline && !ackReceived) {
                    val timeout = (ackDeadline - System.nanoTime() / 1_000_000L).coerceAtLeast(1L).toInt()
                    val line = receiveLine(socket, endpoint, timeout) ?: continue
                    when {
                        line.startsWith("REGISTERED ") -> {
                            val epoch = try {
                                RelayRegistrationCodec.decodeRegistered(line)
                            } catch (error: RelayRegistrationException) {
                                throw TransientPresenceException("malformed_registration_ack", error)
                            }
                            if (epoch != proofProvider.identityEpoch) {
                                throw FatalPresenceException(
                                    "The relay acknowledged an unexpected identity epoch.",
                                    recoveryRequired = true,
                                )
                            }
                            ackReceived = true
                        }
                        line.startsWith("ERROR ") -> throw registrationError(line)
                        else -> dispatchNonRegistration(line, onEvent)
                    }
                }
                // Returns from `authenticate` itself, not just from the current `repeat` attempt,
                // so `run` counts one successful registration.
                if (ackReceived) return
                // A missing acknowledgement on an earlier attempt restarts the whole handshake
                // with a new nonce.
                if (attempt + 1 == maxRegistrationAttempts) {
                    throw TransientPresenceException("registration_ack_timeout")
                }
            } finally {
                // The nonce is wiped after each attempt, however that attempt ends.
                nonce.fill(0)
            }
        }
        throw TransientPresenceException("registration_attempts_exhausted")
    }

    /**
     * Lines the codec cannot decode are dropped without any event.
     */
    private fun dispatchNonRegistration(line: String, onEvent: (AuthenticatedRelaySessionEvent) -> Unit) {
        val event = RelaySignalCodec.decode(line) ?: return
        emit(onEvent, AuthenticatedRelaySessionEvent.Signal(event))
    }

    /**
     * Every outcome is transient, so a relay error leads to a reconnect with backoff. The relay's
     * reason text appears in the `Reconnecting` event through `safeReason`.
     */
    private fun registrationError(line: String): Exception {
        val error = RelaySignalCodec.decode(line) as? RelaySignalEvent.Error
            ?: return TransientPresenceException("malformed_registration_error")
        return when (error.reason) {
            "registration_rate_limited" -> TransientPresenceException("registration_rate_limited")
            "authentication_required", "registration_failed" -> TransientPresenceException(error.reason)
            else -> TransientPresenceException(error.reason)
        }
    }

    /**
     * Appends a newline and encodes as US-ASCII, which turns any non-ASCII character into '?'. The
     * 512-byte limit includes the newline, and an oversized line ends the session.
     */
    private fun sendLine(socket: DatagramSocket, endpoint: InetSocketAddress, line: String) {
        val bytes = "$line\n".toByteArray(StandardCharsets.US_ASCII)
        if (bytes.size > MAX_SIGNAL_DATAGRAM_BYTES) {
            bytes.fill(0)
            throw FatalPresenceException("The signaling message is too large.", recoveryRequired = false)
        }
        try {
            socket.send(DatagramPacket(bytes, bytes.size, endpoint))
        } finally {
            bytes.fill(0)
        }
    }

    // Accepts only ASCII datagrams from the relay endpoint that hold a single line.
    private fun receiveLine(
        socket: DatagramSocket,
        endpoint: InetSocketAddress,
        timeoutMs: Int,
    ): String? {
        // One byte beyond the limit lets an oversized datagram show up as 513 received bytes
        // instead of passing as exactly 512.
        val buffer = ByteArray(MAX_SIGNAL_DATAGRAM_BYTES + 1)
        val packet = DatagramPacket(buffer, buffer.size)
        val deadline = System.nanoTime() / 1_000_000L + timeoutMs.coerceAtLeast(1)
        return try {
            while (System.nanoTime() / 1_000_000L < deadline) {
                // The timeout is recomputed on each pass, because ignored datagrams from other
                // senders use up part of the window.
                socket.soTimeout = (deadline - System.nanoTime() / 1_000_000L)
                    .coerceAtLeast(1L)
                    .coerceAtMost(Int.MAX_VALUE.toLong())
                    .toInt()
                try {
                    // `receive` shrinks `length` to the previous datagram, so it must be reset to
                    // the full buffer before each call.
                    packet.length = buffer.size
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    return null
                }
                // Datagrams from any other address or port are skipped, and the loop keeps waiting
                // until the deadline.
                if (packet.address != endpoint.address || packet.port != endpoint.port) continue
                // An oversized or non-ASCII datagram ends this call with null instead of waiting
                // for another datagram.
                if (packet.length > MAX_SIGNAL_DATAGRAM_BYTES) return null
                for (index in 0 until packet.length) {
                    if (buffer[index].toInt() and 0x80 != 0) return null
                }
                var length = packet.length
                // Strips trailing CR and LF, so "PING\r\n" (6 bytes) becomes "PING" (4 bytes).
                while (length > 0) {
                    val value = buffer[length - 1].toInt()
                    if (value == '\n'.code || value == '\r'.code) length -= 1 else break
                }
                // Any CR or LF left in the middle means more than one line, so the datagram is
                // rejected.
                for (index in 0 until length) {
                    val value = buffer[index].toInt()
                    if (value == '\n'.code || value == '\r'.code) return null
                }
                return String(buffer, 0, length, StandardCharsets.US_ASCII)
            }
            null
        } finally {
            // The receive buffer is zeroed on every return path, including after a successful
            // decode.
            buffer.fill(0)
        }
    }

    /**
     * Sleeps in slices of at most 100 ms, so `stop` takes effect within about one slice. A 500 ms
     * delay is five 100 ms sleeps. An interrupt escapes `run` after `Stopped` is emitted.
     */
    private fun waitStopAware(delayMs: Long) {
        var remaining = delayMs
        while (remaining > 0L && !stopped.get()) {
            val slice = minOf(remaining, POLL_INTERVAL_MS)
            Thread.sleep(slice)
            remaining -= slice
        }
    }

    /**
     * Doubles from 1 s and is capped at 8 s: attempt 1 gives 1000 ms, 2 gives 2000, 3 gives 4000,
     * and 4 or more gives 8000.
     */
    private fun backoffMs(attempt: Int): Long {
        val exponent = (attempt - 1).coerceIn(0, 3)
        return minOf(MAX_BACKOFF_MS, BASE_BACKOFF_MS shl exponent)
    }

    /**
     * Only fixed reason codes or this class's own transient messages reach the event; other
     * exception text never does.
     */
    private fun safeReason(error: Throwable): String = when (error) {
        is TransientPresenceException -> error.message ?: "transient_registration_failure"
        is SocketException -> "socket_closed"
        else -> "relay_unavailable"
    }

    /**
     * Exceptions thrown by the callback are swallowed, so a failing listener cannot change the
     * session's control flow.
     */
    private fun emit(
        callback: (AuthenticatedRelaySessionEvent) -> Unit,
        event: AuthenticatedRelaySessionEvent,
    ) = runCatching { callback(event) }.let { }

    /**
     * `recoveryRequired` is passed into the `Failed` event, so the listener can tell that the
     * account needs recovery.
     */
    private class FatalPresenceException(
        message: String,
        val recoveryRequired: Boolean,
        cause: Throwable? = null,
    ) : Exception(message, cause)

    /**
     * Caught by the general handler in `run`, which reconnects with backoff and reports the
     * message as the reason.
     */
    private class TransientPresenceException(
        message: String,
        cause: Throwable? = null,
    ) : Exception(message, cause)

    /**
     * Thrown when `requestReconnect` has set its flag, so the catch in `run` uses the short settle
     * delay.
     */
    private class ReconnectRequestedException : Exception()

    companion object {
        /**
         * Limits outgoing lines (newline included) and accepted incoming datagrams alike.
         */
        private const val MAX_SIGNAL_DATAGRAM_BYTES = 512
        private const val MAX_PENDING_COMMANDS = 16
        private const val POLL_INTERVAL_MS = 100L
        private const val BASE_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 8_000L
        private const val NETWORK_CHANGE_SETTLE_MS = 500L

        /**
         * Binds the IPv4 wildcard address on a system-chosen port, paired with the IPv4 relay
         * endpoint resolved in `run`.
         */
        private fun ipv4Socket(): DatagramSocket =
            DatagramSocket(InetSocketAddress(InetAddress.getByName("0.0.0.0"), 0))
    }
}
