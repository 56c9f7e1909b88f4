/*
 * Sends the ASCII line "HELLO routeCode" to a fixed endpoint from one daemon scheduler thread
 * shared by every instance. The first send comes one interval after construction, and later sends
 * follow a fixed delay after each run ends. When the socket does not also carry media, each tick
 * then reads and discards up to sixteen small replies. A tick does nothing once the keepalive is
 * closed, isCancelled returns true or the socket is closed. close stops future ticks but leaves
 * the socket open.
 */
package com.zenvaren.twog.network

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class MediaRouteKeepalive(
    private val socket: DatagramSocket,
    private val endpoint: InetSocketAddress,
    routeCode: String,
    private val receiveMediaOnSocket: Boolean,
    private val isCancelled: () -> Boolean = { false },
    private val intervalMs: Long = DEFAULT_INTERVAL_MS
) : AutoCloseable {
    private val stopped = AtomicBoolean(false)
    private val request = "HELLO $routeCode\n".toByteArray(StandardCharsets.US_ASCII)
    // Assigned in init and kept so that close can cancel it.
    private val task: ScheduledFuture<*>

    init {
        require(intervalMs > 0L) { "Keepalive interval must be positive" }
        task = Scheduler.executor.scheduleWithFixedDelay(
            { sendKeepalive() },
            intervalMs,
            intervalMs,
            TimeUnit.MILLISECONDS
        )
    }

    private fun sendKeepalive() {
        if (stopped.get() || isCancelled() || socket.isClosed) {
            return
        }
        try {
            // A failed send is dropped silently, and the next tick tries again.
            socket.send(DatagramPacket(request, request.size, endpoint))
        } catch (_: IOException) {
            return
        }
        if (!receiveMediaOnSocket) {
            // Drain a bounded number of control replies so they do not
            // accumulate on the socket.
            drainPairingReplies()
        }
    }

    private fun drainPairingReplies() {
        if (stopped.get() || socket.isClosed) return
        // If the current timeout cannot be read, the drain is skipped, because that timeout could
        // not be restored afterwards.
        val previousTimeout = runCatching { socket.soTimeout }.getOrNull() ?: return
        val buffer = ByteArray(MAX_CONTROL_BYTES)
        val packet = DatagramPacket(buffer, buffer.size)
        try {
            // With a 1 ms timeout, a receive on an empty queue returns almost at once, so a tick
            // spends little time on the shared thread.
            socket.soTimeout = CONTROL_POLL_TIMEOUT_MS
            for (received in 0 until MAX_DRAINED_REPLIES_PER_TICK) {
                if (stopped.get() || socket.isClosed) break
                // Each receive shrinks the packet length to the last datagram's size, so it is
                // reset first; longer datagrams are cut to 32 bytes.
                packet.setLength(buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    break
                }
            }
        } catch (_: IOException) {
            // Ignored; the previous timeout is restored below.
        } finally {
            buffer.fill(0)
            // The earlier timeout is put back so that other readers of this socket keep their own
            // setting.
            if (!socket.isClosed) {
                runCatching { socket.soTimeout = previousTimeout }
            }
        }
    }

    override fun close() {
        // Only the first call has any effect; cancel(false) lets a tick already running finish,
        // and removeOnCancelPolicy drops the cancelled task from the queue.
        if (!stopped.compareAndSet(false, true)) return
        task.cancel(false)
    }

    companion object {
        const val DEFAULT_INTERVAL_MS = 15_000L
        private const val MAX_CONTROL_BYTES = 32
        private const val CONTROL_POLL_TIMEOUT_MS = 1
        private const val MAX_DRAINED_REPLIES_PER_TICK = 16

        private object Scheduler {
            /**
             * Created on first use of Scheduler; as a daemon thread it does not keep the JVM
             * alive.
             */
            val executor = ScheduledThreadPoolExecutor(1) { runnable: Runnable ->
                Thread(runnable, "h2g-media-route-keepalive").apply {
                    isDaemon = true
                }
            }.apply { removeOnCancelPolicy = true }
        }
    }
}
