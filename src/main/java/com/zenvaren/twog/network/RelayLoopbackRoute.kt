/*
 * Provides a duplex relay route over two UDP sockets, each bound to its own ephemeral IPv4 port:
 * one sends media and the other receives it. pair() runs the handshake. It sends "HELLO
 * <routeCode>" from both sockets and polls each socket for WAIT or PAIRED replies from the
 * endpoint. Once both are paired, it starts one MediaRouteKeepalive per socket. send and receive
 * then use the sender and receiver sockets. The closed flag and keepaliveLock coordinate close()
 * with keepalive startup, and close() tears down the keepalives before the sockets.
 */
package com.zenvaren.twog.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Route-code-scoped duplex relay route. It keeps one socket for outbound
 * datagrams and a second for inbound datagrams.
 */
class RelayLoopbackRoute(
    private val endpoint: InetSocketAddress,
    private val routeCode: String,
    private val routeLabel: String = "media",
    private val trafficClass: Int = 0,
    private val sendBufferBytes: Int = SEND_SOCKET_BUFFER_BYTES,
    private val receiveBufferBytes: Int = RECEIVE_SOCKET_BUFFER_BYTES,
    private val keepaliveIntervalMs: Long = MediaRouteKeepalive.DEFAULT_INTERVAL_MS,
    private val isCancelled: () -> Boolean = { false },
) : DuplexMediaRoute {
    // Both sockets get the same traffic class and buffer sizes.
    private val sender = ipv4Socket(trafficClass, sendBufferBytes, receiveBufferBytes)
    private val receiver = ipv4Socket(trafficClass, sendBufferBytes, receiveBufferBytes)
    // The keepalive cancel lambdas also read this flag, so closing the route stops them as well.
    private val closed = AtomicBoolean(false)
    private var senderKeepalive: MediaRouteKeepalive? = null
    private var receiverKeepalive: MediaRouteKeepalive? = null
    // Guards the two keepalive fields, which startKeepalives and close may touch from different
    // threads.
    private val keepaliveLock = Any()

    fun pair() {
        // The whole handshake must finish within 60 s unless isCancelled stops it sooner.
        val deadline = System.nanoTime() + PAIR_TIMEOUT_MS * 1_000_000L
        val request = "HELLO $routeCode\n".toByteArray(Charsets.US_ASCII)
        var senderPaired = false
        var receiverPaired = false
        var senderReplied = false
        var receiverReplied = false
        // Zero makes the first iteration send hellos immediately.
        var nextHelloAtNanos = 0L
        try {
            while (!isCancelled() && System.nanoTime() < deadline) {
                val now = System.nanoTime()
                if (now >= nextHelloAtNanos) {
                    // Hellos are resent every 100 ms, but only from sockets that have not yet seen
                    // PAIRED.
                    if (!senderPaired) sendHello(sender, request)
                    if (!receiverPaired) sendHello(receiver, request)
                    nextHelloAtNanos = now + HELLO_INTERVAL_MS * 1_000_000L
                }
                // Each receiveHello call waits at most 25 ms, so one loop pass blocks for about 50
                // ms at most. WAIT only records that the relay answered.
                when (receiveHello(sender, deadline)) {
                    HelloStatus.PAIRED -> { senderPaired = true; senderReplied = true }
                    HelloStatus.WAIT -> senderReplied = true
                    null -> Unit
                }
                when (receiveHello(receiver, deadline)) {
                    HelloStatus.PAIRED -> { receiverPaired = true; receiverReplied = true }
                    HelloStatus.WAIT -> receiverReplied = true
                    null -> Unit
                }
                if (senderPaired && receiverPaired) {
                    startKeepalives()
                    return
                }
            }
        } finally {
            // The request bytes are cleared on every exit, including the success return and
            // exceptions.
            request.fill(0)
        }
        // Cancellation and timeout get different messages. The timeout message reports which
        // socket ever got any reply.
        if (isCancelled()) throw DebugNetworkLoopbackException("Network loopback test stopped.")
        throw DebugNetworkLoopbackException(
            "The $routeLabel relay route pairing timed out " +
                "(first reply: ${yesNo(senderReplied)}, return reply: ${yesNo(receiverReplied)}).",
        )
    }

    private fun startKeepalives() {
        synchronized(keepaliveLock) {
            // A second pairing after success, or pairing after close, starts no extra keepalives.
            if (closed.get() || senderKeepalive != null || receiverKeepalive != null) return
            // Only the receiver's keepalive is told that media arrives on its socket.
            senderKeepalive = MediaRouteKeepalive(
                socket = sender,
                endpoint = endpoint,
                routeCode = routeCode,
                receiveMediaOnSocket = false,
                isCancelled = { closed.get() || isCancelled() },
                intervalMs = keepaliveIntervalMs,
            )
            receiverKeepalive = MediaRouteKeepalive(
                socket = receiver,
                endpoint = endpoint,
                routeCode = routeCode,
                receiveMediaOnSocket = true,
                isCancelled = { closed.get() || isCancelled() },
                intervalMs = keepaliveIntervalMs,
            )
        }
    }

    override fun send(bytes: ByteArray) {
        // Sending after close fails loudly rather than silently dropping the datagram.
        if (closed.get()) throw SocketException("Loopback route is closed")
        sender.send(DatagramPacket(bytes, bytes.size, endpoint))
    }

    override fun receive(): ByteArray? {
        if (closed.get()) return null
        // The 400 ms budget covers the whole call, including time spent on skipped datagrams.
        val deadline = System.nanoTime() + RECEIVE_TIMEOUT_MS * 1_000_000L
        val buffer = ByteArray(DebugLoopbackPacketCodec.MAX_DATAGRAM_BYTES)
        val packet = DatagramPacket(buffer, buffer.size)
        try {
            while (!closed.get() && System.nanoTime() < deadline) {
                // This is the remaining time, but at least 1 ms, because a socket timeout of 0
                // would block forever. For example, 0.4 ms left rounds down to 0 and is raised to
                // 1.
                val timeoutMs = ((deadline - System.nanoTime()) / 1_000_000L).coerceAtLeast(1L)
                receiver.soTimeout = timeoutMs.toInt()
                try {
                    // A receive shrinks packet.length to the last datagram's size, so the length
                    // must be reset before each reuse.
                    packet.length = buffer.size
                    receiver.receive(packet)
                    // Datagrams from other sources and pairing replies are skipped.
                    if (packet.address == endpoint.address && packet.port == endpoint.port &&
                        !isPairingControl(packet)) {
                        // The copy is made before the finally blocks zero the buffer.
                        return packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                    }
                } catch (_: SocketTimeoutException) {
                    // A timeout is reported as null, the same as no data.
                    return null
                } finally {
                    // The buffer is wiped after every datagram, so skipped data does not linger.
                    buffer.fill(0)
                }
            }
            return null
        } finally {
            buffer.fill(0)
        }
    }

    private fun isPairingControl(packet: DatagramPacket): Boolean {
        // Only 4 to 8 byte payloads can match: "WAIT" has 4 bytes and "PAIRED" has 6.
        if (packet.length !in 4..8) return false
        val control = String(packet.data, packet.offset, packet.length, Charsets.US_ASCII)
        return control == "WAIT" || control == "PAIRED"
    }

    private fun sendHello(socket: DatagramSocket, request: ByteArray) {
        socket.send(DatagramPacket(request, request.size, endpoint))
    }

    private fun receiveHello(socket: DatagramSocket, deadline: Long): HelloStatus? {
        // The poll timeout is clamped between 1 ms and 25 ms, so the hello loop stays responsive
        // near the deadline.
        val timeoutMs = ((deadline - System.nanoTime()) / 1_000_000L)
            .coerceAtLeast(1L)
            .coerceAtMost(HELLO_POLL_MS.toLong())
        socket.soTimeout = timeoutMs.toInt()
        // Replies longer than 32 bytes are truncated, so they never equal WAIT or PAIRED.
        val buffer = ByteArray(32)
        val packet = DatagramPacket(buffer, buffer.size)
        return try {
            socket.receive(packet)
            // Datagrams from other sources are ignored. Any other text from the endpoint aborts
            // pairing with an exception.
            if (packet.address != endpoint.address || packet.port != endpoint.port) null
            else String(packet.data, packet.offset, packet.length, Charsets.US_ASCII).let { response ->
                when (response) {
                    "WAIT" -> HelloStatus.WAIT
                    "PAIRED" -> HelloStatus.PAIRED
                    else -> throw DebugNetworkLoopbackException(
                        "The $routeLabel relay route returned an invalid pairing response.",
                    )
                }
            }
        } catch (_: SocketTimeoutException) {
            null
        } finally {
            buffer.fill(0)
        }
    }

    private enum class HelloStatus { WAIT, PAIRED }

    private fun yesNo(value: Boolean): String = if (value) "yes" else ""

    override fun close() {
        // compareAndSet lets only the first call do the teardown, so concurrent or repeated closes
        // are no-ops.
        if (!closed.compareAndSet(false, true)) return
        synchronized(keepaliveLock) {
            senderKeepalive?.close()
            receiverKeepalive?.close()
            senderKeepalive = null
            receiverKeepalive = null
        }
        // The sockets close only after both keepalives are stopped and cleared under the lock.
        sender.close()
        receiver.close()
    }

    companion object {
        private const val PAIR_TIMEOUT_MS: Long = 60_000
        private const val HELLO_INTERVAL_MS: Long = 100
        private const val HELLO_POLL_MS: Int = 25
        private const val RECEIVE_TIMEOUT_MS: Int = 400
        private const val SEND_SOCKET_BUFFER_BYTES: Int = 64 * 1024
        private const val RECEIVE_SOCKET_BUFFER_BYTES: Int = 128 * 1024

        private fun ipv4Socket(trafficClass: Int, sendBufferBytes: Int, receiveBufferBytes: Int): DatagramSocket {
            // Binding to the IPv4 wildcard with port 0 gives each socket its own ephemeral port.
            val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName("0.0.0.0"), 0))
            // The traffic class is best effort; a failure to set it is ignored.
            runCatching { socket.trafficClass = trafficClass }
            socket.receiveBufferSize = receiveBufferBytes
            socket.sendBufferSize = sendBufferBytes
            return socket
        }
    }
}
