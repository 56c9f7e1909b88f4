/*
 * Exercises the relay with identities created by the account service that the StandIns rule
 * provides: registration and its identity epochs, an authenticated presence session with refresh,
 * reconnect and call signalling, paired media routes, and the line codecs' refusal of malformed
 * input. Each account lives in its own named IdentityVault, and its verification code comes from
 * the rule's mailbox. Session events arrive on background threads into blocking queues, which
 * await reads in order, discarding events that do not match.
 */
package com.zenvaren.twog.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenvaren.twog.BuildConfig
import com.zenvaren.twog.account.AccountApiClient
import com.zenvaren.twog.account.AccountIdentityMetadata
import com.zenvaren.twog.account.AccountMode
import com.zenvaren.twog.account.IdentityVault
import com.zenvaren.twog.account.runAccountFlow
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.CallRole
import com.zenvaren.twog.core.MediaRoutePlan
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.StandIns

/**
 * Relay identity checks, presence and its reconnects, call signalling and media routes: the relay
 * reached with identities from the account service.
 */
@RunWith(RobolectricTestRunner::class)
class RelayJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val api = AccountApiClient(BuildConfig.ACCOUNT_API_BASE_URL)
    @get:Rule
    val standIns = StandIns()

    private val email = "relay${System.nanoTime()}@mail.example"

    @Before
    fun setUp() {
        // The keystore must be installed before any IdentityVault is built.
        AndroidKeyStoreStandIn.install()
    }

    /** The account of [email] created or recovered in the vault named [name]. */
    private fun account(name: String, mode: AccountMode, email: String = this.email): Pair<AccountIdentityMetadata, IdentityVault> {
        val vault = IdentityVault(context, "relay-test-$name", "relay-test-$name")
        // !! fails the test if the account service mailed no code for the address.
        return vault.runAccountFlow(api, email, mode) { standIns.accounts.lastCodeFor(it)!! } to vault
    }

    @Test
    fun registrationProvesTheIdentityAtTheRelaysEpoch() {
        val registration = AuthenticatedRelayRegistration()
        val (created, first) = account("first", AccountMode.REGISTER)
        assertEquals(1, registration.register(BuildConfig.RELAY_UDP_URI, created, first).identityEpoch)
        val (recovered, second) = account("second", AccountMode.RECOVER)
        // Recovering the same address in a second vault raises the relay's epoch for it from 1 to
        // 2.
        assertEquals(2, registration.register(BuildConfig.RELAY_UDP_URI, recovered, second).identityEpoch)

        fun refusal(identity: AccountIdentityMetadata, vault: IdentityVault) =
            assertThrows(RelayRegistrationException::class.java) {
                registration.register(BuildConfig.RELAY_UDP_URI, identity, vault)
            }.message!!
        // After the recovery, the older identity is refused with a message that ends by asking for
        // recovery.
        assertTrue(refusal(created, first).endsWith("Recover the account."))
        // The recovered metadata with the first vault's keys fails the proof itself.
        assertEquals("The relay refused the identity proof.", refusal(recovered, first))
        standIns.relay.stop()
        // With the relay stopped, registration fails for lack of a reply rather than for a
        // refusal.
        assertEquals("The authenticated relay did not respond.", refusal(recovered, second))
    }

    @Test
    fun sessionAuthenticatesRefreshesReconnectsAndCarriesACall() {
        val (caller, callerVault) = account("caller", AccountMode.REGISTER)
        val (callee, calleeVault) = account("callee", AccountMode.REGISTER, "callee-$email")
        val callerEvents = LinkedBlockingQueue<AuthenticatedRelaySessionEvent>()
        val calleeEvents = LinkedBlockingQueue<AuthenticatedRelaySessionEvent>()
        val callerSession = AuthenticatedRelaySession(
            BuildConfig.RELAY_UDP_URI,
            VaultRelayProofProvider(caller, callerVault),
            refreshIntervalMs = 300L,
        )
        val calleeSession = AuthenticatedRelaySession(BuildConfig.RELAY_UDP_URI, VaultRelayProofProvider(callee, calleeVault))
        thread { callerSession.run(callerEvents::put) }
        thread { calleeSession.run(calleeEvents::put) }
        try {
            await<AuthenticatedRelaySessionEvent.Authenticated>(callerEvents) { it.refreshes >= 1 }
            callerSession.requestReconnect()
            // A requested reconnect is reported with the reason network_changed, followed by an
            // Authenticated event that counts one reconnect.
            await<AuthenticatedRelaySessionEvent.Reconnecting>(callerEvents) { it.reason == "network_changed" }
            await<AuthenticatedRelaySessionEvent.Authenticated>(callerEvents) { it.reconnects == 1 }
            await<AuthenticatedRelaySessionEvent.Authenticated>(calleeEvents) { true }

            // Each key is 32 bytes written as 64 hex characters.
            val callerKey = "11".repeat(32)
            val calleeKey = "22".repeat(32)
            callerSession.sendCall(callee.userCode, callerKey, CallMediaConfig(CallMediaMode.ONLY_AUDIO, null))
            val incoming = awaitSignal<RelaySignalEvent.IncomingCall>(calleeEvents)
            assertEquals(caller.userCode, incoming.callerUserCode)
            assertEquals(callerKey, incoming.callerEphemeralPublicKeyHex)
            // The callee echoes the offered wire form, so the caller sees its own offer accepted
            // unchanged.
            calleeSession.sendAccept(incoming.callId, calleeKey, incoming.offerWire)
            val accepted = awaitSignal<RelaySignalEvent.Accepted>(callerEvents)
            val callAccepted = awaitSignal<RelaySignalEvent.CallAccepted>(calleeEvents)
            // Both sides must receive the same session code, from which each derives its media
            // routes.
            assertEquals(accepted.sessionCode, callAccepted.sessionCode)
            assertEquals(calleeKey, accepted.calleeEphemeralPublicKeyHex)
        } finally {
            callerSession.stop()
            calleeSession.stop()
        }
    }

    @Test
    fun routesOfOneCodePairAndPassDatagrams() {
        val endpoint = resolveIpv4RelayEndpoint(BuildConfig.AUDIO_RELAY_UDP_URI)
        val plan = MediaRoutePlan.derive("0123456789abcdef")
        // The caller's audio send route and the callee's audio receive route come from the same
        // plan, so the relay pairs them.
        val send = ProductionRelayRoute(endpoint, plan.audioSend(CallRole.CALLER), "audio send")
        val receive = ProductionRelayRoute(endpoint, plan.audioReceive(CallRole.CALLEE), "audio receive", receiveMediaOnSocket = true)
        try {
            // pair blocks until the matching side arrives, so one side pairs on another thread;
            // get rethrows its failure or times out after 5 s.
            val pairing = FutureTask { send.pair() }.also { Thread(it).start() }
            receive.pair()
            pairing.get(5, TimeUnit.SECONDS)
            send.send(byteArrayOf(1, 2, 3))
            assertArrayEquals(byteArrayOf(1, 2, 3), receive.receive())
            // The paired route carries datagrams in both directions.
            receive.send(byteArrayOf(4))
            assertArrayEquals(byteArrayOf(4), send.receive())
        } finally {
            send.close()
            receive.close()
        }
    }

    @Test
    fun malformedRelayLinesAreRefused() {
        val key = "ab".repeat(32)
        val nonce = "cd".repeat(16)
        assertEquals(7, RelayRegistrationCodec.decodeChallenge("REGISTER_CHALLENGE 7 $nonce $nonce $key").identityEpoch)
        // These must be refused: an epoch of 0, a line missing one field, and a line with a
        // different verb.
        for (line in listOf("REGISTER_CHALLENGE 0 $nonce $nonce $key", "REGISTER_CHALLENGE 7 $nonce $key", "REGISTERED 2")) {
            assertThrows(RelayRegistrationException::class.java) { RelayRegistrationCodec.decodeChallenge(line) }
        }
        val unknown = assertThrows(RelayRegistrationException::class.java) {
            RelayRegistrationCodec.decodeRegistered("ERROR unknown_user")
        }
        assertTrue(unknown.message!!.startsWith("The relay does not know this user code."))

        val callId = "0123456789abcdef"
        assertEquals(RelaySignalEvent.Ringing(callId), RelaySignalCodec.decode("RINGING $callId"))
        for (line in listOf(
            "RINGING  $callId",
            "CALL_STATE $callId maybe",
            "ACCEPTED $callId $callId $key M2|medium|4|open",
            "INCOMING_CALL $callId H2G-ABCD-2341 $key M2|only-audio|0|open",
        )) {
            // decode returns null for these lines rather than throwing; the line becomes the
            // assertion message.
            assertNull(line, RelaySignalCodec.decode(line))
        }
        // An uppercase call id is refused when encoding.
        assertThrows(IllegalArgumentException::class.java) { RelaySignalCodec.encodeHangup(callId.uppercase()) }
    }

    private inline fun <reified T : AuthenticatedRelaySessionEvent> await(
        events: LinkedBlockingQueue<AuthenticatedRelaySessionEvent>,
        matches: (T) -> Boolean,
    ): T {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (true) {
            // poll waits only for the time left before the deadline; a negative wait returns at
            // once, and null fails the test.
            val event = events.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
                ?: throw AssertionError("No ${T::class.simpleName} within 10 s")
            // Non-matching events are consumed and lost, so later awaits only see events that
            // arrive after the match.
            if (event is T && matches(event)) return event
        }
    }

    private inline fun <reified T : RelaySignalEvent> awaitSignal(events: LinkedBlockingQueue<AuthenticatedRelaySessionEvent>): T =
        await<AuthenticatedRelaySessionEvent.Signal>(events) { it.event is T }.event as T
}
