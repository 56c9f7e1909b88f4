/*
 * Relays registration, call signalling and paired media datagrams between local UDP clients,
 * keeping all state in memory. Each port's daemon thread receives datagrams and passes them to
 * handle under the instance lock, and the timer's NO_ANSWER check takes the same lock, so the maps
 * change one event at a time. A HELLO, or any datagram from a member of a paired route, is handled
 * before parsing, so paired traffic is forwarded unread. Otherwise the first word selects
 * registration or signalling, and a request that throws gets ERROR bad_request. start must run
 * before clients send; stop closes the sockets, which ends each receive loop.
 */
package stubs

import com.zenvaren.twog.network.hexToBytes
import com.zenvaren.twog.network.toHex
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * Stands in for the UDP relay, on 127.0.0.1:6000 and 127.0.0.1:6001 (both ports serve everything;
 * an answer leaves by the socket the request came in on).
 *
 * - Registration: `REGISTER_BEGIN <user> <nonce>` gets a fresh challenge with the epoch that
 *   `<stubs.dir>/accounts.properties` (written by [AccountServiceStandIn]) holds, or
 *   `ERROR unknown_user`; `REGISTER_PROOF <challengeId> <proof>` is checked against the stored
 *   public key with the native core's construction -> `REGISTERED <epoch>` or
 *   `ERROR registration_failed`. A user is reachable at the address of its last registration for
 *   [presenceMs].
 * - Signalling between registered users, in the lines of `RelaySignalCodec`; an unanswered call
 *   ends with NO_ANSWER to both after [ringTimeoutMs].
 * - Media routes: `HELLO <route code>` is answered WAIT until a second socket says it, then PAIRED
 *   to both (a third socket replaces the older member); every other datagram of a paired member
 *   goes to the other member, and a member's keepalive HELLO is answered PAIRED.
 */
class RelayStandIn(
    private val dir: File = File(System.getProperty("stubs.dir", "target/stubs")),
    private val ports: List<Int> = listOf(6000, 6001),
    private val ringTimeoutMs: Long = 30_000L,
    private val presenceMs: Long = 60_000L,
) {
    private data class Peer(val socket: DatagramSocket, val address: SocketAddress)

    private class Challenge(
        val userCode: String,
        val epoch: Int,
        val publicKey: ByteArray,
        val clientNonce: ByteArray,
        val serverNonce: ByteArray,
        val challengeId: ByteArray,
        val relayKeys: KeyPair,
        val from: Peer,
    )

    private class Presence(val peer: Peer, val registeredAtMillis: Long)

    private class Call(val caller: String, val callee: String, var accepted: Boolean = false, var ended: Boolean = false)

    private val random = SecureRandom()
    private val sockets = ArrayList<DatagramSocket>()
    private val challenges = HashMap<String, Challenge>()
    private val users = HashMap<String, Presence>()
    private val calls = HashMap<String, Call>()
    private val routes = HashMap<String, MutableList<Peer>>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "relay-stand-in-timer").apply { isDaemon = true } }

    fun start() {
        for (port in ports) {
            val socket = DatagramSocket(InetSocketAddress("127.0.0.1", port))
            sockets += socket
            thread(isDaemon = true, name = "relay-stand-in-$port") { serve(socket) }
        }
    }

    fun stop() {
        timer.shutdownNow()
        sockets.forEach(DatagramSocket::close)
    }

    private fun serve(socket: DatagramSocket) {
        val buffer = ByteArray(2048)
        val packet = DatagramPacket(buffer, buffer.size)
        while (!socket.isClosed) {
            packet.length = buffer.size
            runCatching { socket.receive(packet) }.onFailure { return }
            val bytes = buffer.copyOf(packet.length)
            synchronized(this) { handle(Peer(socket, packet.socketAddress), bytes) }
        }
    }

    private fun handle(from: Peer, bytes: ByteArray) {
        val text = String(bytes, StandardCharsets.US_ASCII)
        if (text.startsWith("HELLO ")) return hello(from, text.removePrefix("HELLO ").trimEnd('\r', '\n'))
        val route = routes.values.firstOrNull { it.size == 2 && from in it }
        if (route != null) return send(route.first { it != from }, bytes)
        val fields = text.trimEnd('\r', '\n').split(' ')
        runCatching {
            when (fields[0]) {
                "REGISTER_BEGIN" -> begin(from, fields)
                "REGISTER_PROOF" -> proof(from, fields)
                else -> signal(from, fields)
            }
        }.onFailure { send(from, "ERROR bad_request") }
    }

    private fun hello(from: Peer, code: String) {
        val members = routes.getOrPut(code) { ArrayList() }
        if (from in members) return send(from, if (members.size == 2) "PAIRED" else "WAIT")
        if (members.size == 2) members.removeAt(0)
        members += from
        if (members.size == 2) members.forEach { send(it, "PAIRED") } else send(from, "WAIT")
    }

    private fun begin(from: Peer, fields: List<String>) {
        require(fields.size == 3 && NONCE.matches(fields[2]))
        val account = Properties().apply { File(dir, "accounts.properties").takeIf(File::exists)?.inputStream()?.use { load(it) } }
            .getProperty(fields[1]) ?: return send(from, "ERROR unknown_user")
        val (epoch, publicKeyHex) = account.split(' ')
        val challenge = Challenge(
            fields[1], epoch.toInt(), publicKeyHex.hexToBytes(), fields[2].hexToBytes(), randomBytes(16), randomBytes(16),
            KeyPairGenerator.getInstance("X25519", JDK_EC).generateKeyPair(), from,
        )
        challenges[challenge.challengeId.toHex()] = challenge
        val relayPublicKey = challenge.relayKeys.public.encoded.takeLast(32).toByteArray()
        send(from, "REGISTER_CHALLENGE $epoch ${challenge.serverNonce.toHex()} ${challenge.challengeId.toHex()} ${relayPublicKey.toHex()}")
    }

    private fun proof(from: Peer, fields: List<String>) {
        require(fields.size == 3)
        val challenge = challenges.remove(fields[1])
        if (challenge == null || challenge.from != from ||
            !MessageDigest.isEqual(expectedProof(challenge), fields[2].hexToBytes())
        ) {
            return send(from, "ERROR registration_failed")
        }
        users[challenge.userCode] = Presence(from, System.currentTimeMillis())
        send(from, "REGISTERED ${challenge.epoch}")
    }

    /** The native core's relay registration proof, recomputed from the relay's side of the X25519 agreement. */
    private fun expectedProof(challenge: Challenge): ByteArray {
        val identityKey = KeyFactory.getInstance("X25519", JDK_EC).generatePublic(X509EncodedKeySpec(X25519_PREFIX + challenge.publicKey))
        val shared = KeyAgreement.getInstance("X25519", JDK_EC).run {
            init(challenge.relayKeys.private)
            doPhase(identityKey, true)
            generateSecret()
        }
        val key = MessageDigest.getInstance("SHA-256").digest("h2g-relay-registration-v1".toByteArray(StandardCharsets.US_ASCII) + shared)
        val relayPublicKey = challenge.relayKeys.public.encoded.takeLast(32).toByteArray()
        val userCode = challenge.userCode.toByteArray(StandardCharsets.UTF_8)
        val message = ByteBuffer.allocate(4 * 6 + userCode.size + 16 + 16 + 16 + 32)
        message.putInt(userCode.size).put(userCode).putInt(challenge.epoch)
        for (field in listOf(challenge.clientNonce, challenge.serverNonce, challenge.challengeId, relayPublicKey)) {
            message.putInt(field.size).put(field)
        }
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(message.array().copyOf(message.position()))
        }
    }

    private fun signal(from: Peer, fields: List<String>) {
        val user = users.entries.firstOrNull { it.value.peer == from }?.key ?: return send(from, "ERROR authentication_required")
        when (fields[0]) {
            "CALL" -> {
                require(fields.size == 5 && fields[1] == user)
                val callee = online(fields[2]) ?: return send(from, "OFFLINE ${fields[2]}")
                val callId = randomBytes(8).toHex()
                calls[callId] = Call(user, fields[2])
                send(callee, "INCOMING_CALL $callId $user ${fields[3]} ${fields[4]}")
                send(from, "RINGING $callId")
                timer.schedule({ noAnswer(callId) }, ringTimeoutMs, TimeUnit.MILLISECONDS)
            }
            "ACCEPT" -> {
                val call = ringingCall(from, fields, 4, user) ?: return
                call.accepted = true
                val sessionCode = randomBytes(8).toHex()
                online(call.caller)?.let { send(it, "ACCEPTED ${fields[1]} $sessionCode ${fields[2]} ${fields[3]}") }
                send(from, "CALL_ACCEPTED ${fields[1]} $sessionCode ${fields[3]}")
            }
            "DECLINE" -> {
                val call = ringingCall(from, fields, 2, user) ?: return
                call.ended = true
                online(call.caller)?.let { send(it, "DECLINED ${fields[1]}") }
            }
            "HANGUP" -> {
                val call = calls[fields[1]]?.takeIf { !it.ended && user in listOf(it.caller, it.callee) }
                    ?: return send(from, "ERROR unknown_call")
                call.ended = true
                online(if (user == call.caller) call.callee else call.caller)?.let { send(it, "HANGUP ${fields[1]}") }
            }
            "CALL_STATUS" -> {
                require(fields.size == 3 && fields[1] == user)
                send(from, "CALL_STATE ${fields[2]} ${if (calls[fields[2]]?.ended == false) "active" else "ended"}")
            }
            else -> send(from, "ERROR bad_request")
        }
    }

    /** The call named in fields[1] that [user] may still accept or decline, or null after an error reply. */
    private fun ringingCall(from: Peer, fields: List<String>, size: Int, user: String): Call? {
        require(fields.size == size)
        val call = calls[fields[1]]?.takeIf { it.callee == user && !it.accepted && !it.ended }
        if (call == null) send(from, "ERROR unknown_call")
        return call
    }

    private fun noAnswer(callId: String) = synchronized(this) {
        val call = calls[callId]?.takeIf { !it.accepted && !it.ended } ?: return@synchronized
        call.ended = true
        listOfNotNull(online(call.caller), online(call.callee)).forEach { send(it, "NO_ANSWER $callId") }
    }

    private fun online(userCode: String): Peer? =
        users[userCode]?.takeIf { System.currentTimeMillis() - it.registeredAtMillis < presenceMs }?.peer

    private fun send(to: Peer, line: String) = send(to, line.toByteArray(StandardCharsets.US_ASCII))

    private fun send(to: Peer, bytes: ByteArray) {
        runCatching { to.socket.send(DatagramPacket(bytes, bytes.size, to.address)) }
    }

    private fun randomBytes(size: Int) = ByteArray(size).also(random::nextBytes)

    companion object {
        private val NONCE = Regex("^[0-9a-f]{32}$")

        /** The JDK's own X25519, also where Robolectric puts another provider first. */
        private const val JDK_EC = "SunEC"

        /** The X.509 header of an X25519 public key: the raw 32 bytes follow it. */
        private val X25519_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)

        /** Runs the relay as a process until it is killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = RelayStandIn()
            relay.start()
            println("relay stand-in: udp://127.0.0.1:${relay.ports.joinToString(" and :")} (accounts ${File(relay.dir, "accounts.properties")})")
            Thread.currentThread().join()
        }
    }
}
