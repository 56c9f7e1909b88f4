/*
 * Binds one UDP socket to an ephemeral local port and exchanges datagrams with a single relay
 * endpoint. pair() repeats a "HELLO <routeCode>" datagram until the relay answers PAIRED, then
 * starts a keepalive on the same socket. send and receive then use that socket for media, dropping
 * datagrams from other addresses and stray WAIT or PAIRED replies. A closed flag, set once by
 * close(), ends these loops and stops the keepalive under keepaliveLock.
 */
package com.zenvaren.twog.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * One realtime media datagram path with relay pairing, same-socket sending
 * and keepalive.
 */
class ProductionRelayRoute(
    private val endpoint: InetSocketAddress,
    private val routeCode: String,
    private val routeLabel: String,
    private val receiveMediaOnSocket: Boolean = false,
    sendBufferBytes: Int = SEND_BUFFER_BYTES,
    receiveBufferBytes: Int = RECEIVE_BUFFER_BYTES,
    private val keepaliveIntervalMs: Long = MediaRouteKeepalive.DEFAULT_INTERVAL_MS,
    private val isCancelled: () -> Boolean = { false },
) : DuplexMediaRoute {
    // Port 0 lets the system pick the local port; the relay learns that port from the hello, which
    // is why media reuses this socket.
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName("0.0.0.0"), 0)).apply {
        soTimeout = RECEIVE_TIMEOUT_MS
        sendBufferSize = sendBufferBytes
        receiveBufferSize = receiveBufferBytes
        // Best effort: some platforms reject traffic class changes.
        runCatching { trafficClass = 0x00 }
    }
    private val closed = AtomicBoolean(false)
    private val keepaliveLock = Any()
    // Created at most once per route, only after PAIRED and only while not closed.
    private var keepalive: MediaRouteKeepalive? = null

    init {
        // Example: "0123456789abcdef-a-a2b" passes; uppercase hex or any direction other than a2b
        // or b2a fails.
        require(ROUTE_CODE.matches(routeCode)) { "Invalid media route code" }
    }

    private fun startKeepalive() {
        synchronized(keepaliveLock) {
            // Checking closed under the same lock close uses keeps a keepalive from starting after
            // close has cleaned up.
            if (closed.get() || keepalive != null) return
            keepalive = MediaRouteKeepalive(
                socket = socket,
                endpoint = endpoint,
                routeCode = routeCode,
                receiveMediaOnSocket = receiveMediaOnSocket,
                isCancelled = isCancelled,
                intervalMs = keepaliveIntervalMs,
            )
        }
    }

    fun pair() {
        val hello = "$HELLO_PREFIX$routeCode\n".toByteArray(StandardCharsets.US_ASCII)
        val deadline = System.nanoTime() + PAIR_TIMEOUT_MS * 1_000_000L
        // Zero makes the first loop pass send a hello at once.
        var nextHello = 0L
        var sawWait = false
        val responseBytes = ByteArray(32)
        val response = DatagramPacket(responseBytes, responseBytes.size)
        try {
            // A hello goes out every 100 ms and the socket is polled in 25 ms slices until the 60
            // s deadline.
            while (!closed.get() && !isCancelled() && System.nanoTime() < deadline) {
                val now = System.nanoTime()
                if (now >= nextHello) {
                    socket.send(DatagramPacket(hello, hello.size, endpoint))
                    nextHello = now + HELLO_INTERVAL_MS * 1_000_000L
                }

                // Example: 10 ms left gives a 10 ms timeout; under 1 ms rounds up to 1, since a
                // timeout of 0 would block without limit.
                val remainingMillis = ((deadline - System.nanoTime()) / 1_000_000L)
                    .coerceAtLeast(1L).toInt()
                socket.soTimeout = min(HELLO_POLL_MS, remainingMillis)
                try {
                    // receive shrinks length to the last datagram's size, so it is reset before
                    // every call.
                    response.length = responseBytes.size
                    socket.receive(response)
                    // Datagrams from other senders are ignored and do not count as relay replies.
                    if (response.address != endpoint.address || response.port != endpoint.port) continue
                    // The buffer holds 32 bytes, so a longer reply is truncated and fails as
                    // invalid.
                    when (String(response.data, response.offset, response.length, StandardCharsets.US_ASCII)) {
                        "PAIRED" -> {
                            // Media receives wait the full receive timeout, not the pairing poll.
                            socket.soTimeout = RECEIVE_TIMEOUT_MS
                            startKeepalive()
                            return
                        }
                        "WAIT" -> sawWait = true
                        else -> throw DebugNetworkLoopbackException(
                            "The $routeLabel relay route returned an invalid pairing response.",
                        )
                    }
                } catch (_: SocketTimeoutException) {
                    // Continue until the absolute pairing deadline expires.
                }
            }
        } finally {
            // Both buffers carry the route code and are zeroed however the loop ends.
            hello.fill(0)
            responseBytes.fill(0)
        }
        // A stop from close or cancel is reported apart from a timeout.
        if (closed.get() || isCancelled()) throw DebugNetworkLoopbackException("Call media stopped.")
        throw DebugNetworkLoopbackException(
            "The $routeLabel route pairing timed out (relay reached: ${if (sawWait) "yes" else ""}).",
        )
    }

    override fun send(bytes: ByteArray) {
        // Sending after close throws instead of dropping the datagram silently.
        if (closed.get()) throw SocketException("Media route is closed")
        socket.send(DatagramPacket(bytes, bytes.size, endpoint))
    }

    override fun receive(): ByteArray? {
        if (closed.get()) return null
        // 1200 bytes; a larger datagram is truncated by the socket.
        val buffer = ByteArray(MAX_DATAGRAM_BYTES)
        val packet = DatagramPacket(buffer, buffer.size)
        try {
            while (!closed.get()) {
                try {
                    packet.length = buffer.size
                    socket.receive(packet)
                    if (packet.address != endpoint.address || packet.port != endpoint.port) continue
                    if (isPairingControl(packet)) continue
                    // Copied out because the buffer is wiped in finally.
                    return buffer.copyOfRange(packet.offset, packet.offset + packet.length)
                } catch (_: SocketTimeoutException) {
                    // A 400 ms silence returns null, the same result as a closed route.
                    return null
                }
            }
            return null
        } finally {
            buffer.fill(0)
        }
    }

    private fun isPairingControl(packet: DatagramPacket): Boolean {
        // WAIT has 4 bytes and PAIRED 6, so only lengths 4 to 8 are decoded before comparing.
        if (packet.length !in 4 until 9) return false
        val text = String(packet.data, packet.offset, packet.length, StandardCharsets.US_ASCII)
        return text == "WAIT" || text == "PAIRED"
    }

    override fun close() {
        // Only the first close does any work.
        if (!closed.compareAndSet(false, true)) return
        synchronized(keepaliveLock) {
            keepalive?.close()
            keepalive = null
        }
        // Closed after the keepalive stops; this also wakes a thread blocked in receive with a
        // SocketException.
        socket.close()
    }

    companion object {
        private const val HELLO_PREFIX = "HELLO "
        private const val HELLO_INTERVAL_MS = 100L
        private const val PAIR_TIMEOUT_MS = 60_000L
        private const val HELLO_POLL_MS = 25
        private const val RECEIVE_TIMEOUT_MS = 400
        private const val SEND_BUFFER_BYTES = 64 * 1024
        private const val RECEIVE_BUFFER_BYTES = 128 * 1024
        private const val MAX_DATAGRAM_BYTES = 1200
        private val ROUTE_CODE = Regex("^[0-9a-f]{16}-[av]-(a2b|b2a)$")
    }
}
