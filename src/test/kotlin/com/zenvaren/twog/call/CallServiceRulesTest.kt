package com.zenvaren.twog.call

import android.content.Context
import com.zenvaren.twog.BuildConfig
import com.zenvaren.twog.account.AccountMode
import com.zenvaren.twog.account.IdentityVault
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.EphemeralCallKeyPair
import com.zenvaren.twog.network.AuthenticatedRelaySession
import com.zenvaren.twog.network.AuthenticatedRelaySessionEvent
import com.zenvaren.twog.network.RelaySignalEvent
import com.zenvaren.twog.network.VaultRelayProofProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AccountServiceStandIn
import stubs.RelayStandIn
import stubs.ServiceHost
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The call service's rules: the exact offer, a call that ended while presence reconnected, airplane
 * mode, and an identity the relay no longer holds.
 */
@RunWith(RobolectricTestRunner::class)
class CallServiceRulesTest {
    private val accounts = AccountServiceStandIn()
    private val relay = RelayStandIn()
    private val app = CalleeScript.startDevice()
    private val host = ServiceHost(app)
    private val email = "rules${System.nanoTime()}@mail.example"
    private val peerSignals = CopyOnWriteArrayList<RelaySignalEvent>()
    private var peerSession: AuthenticatedRelaySession? = null

    @Before
    fun startStandIns() {
        accounts.start()
        relay.start()
    }

    @After
    fun stopStandIns() {
        peerSession?.stop()
        host.destroyAll()
        relay.stop()
        accounts.stop()
    }

    /** The device's account and presence, and a peer's presence session recording its signals: their codes. */
    private fun devicePresenceAndPeer(): Pair<String, String> {
        val me = CalleeScript.createAccount(IdentityVault(app), email)
        CallForegroundService.startPresence(app)
        assertTrue(host.pumpUntil(20_000) { CalleeScript.phase() == AuthenticatedCallPhase.AVAILABLE })
        val peerVault = IdentityVault(app, "peer", "peer")
        val peer = CalleeScript.createAccount(peerVault, "peer$email")
        val session = AuthenticatedRelaySession(BuildConfig.RELAY_UDP_URI, VaultRelayProofProvider(peer, peerVault))
        thread { session.run { event -> (event as? AuthenticatedRelaySessionEvent.Signal)?.let { peerSignals += it.event } } }
        peerSession = session
        return me.userCode to peer.userCode
    }

    @Test
    fun anOfferOtherThanTheLocalConfigurationIsDeclined() {
        val (me, _) = devicePresenceAndPeer()
        peerSession!!.sendCall(me, EphemeralCallKeyPair.generate().publicKeyHex, CallMediaConfig(CallMediaMode.ONLY_AUDIO, null))
        assertTrue(host.pumpUntil(10_000) { CalleeScript.phase() == AuthenticatedCallPhase.INCOMING_RINGING })
        CallForegroundService.accept(app)
        assertTrue(host.pumpUntil(5_000) { peerSignals.any { it is RelaySignalEvent.Declined } })
        assertEquals(AuthenticatedCallPhase.ENDED, CalleeScript.phase())
        assertEquals(
            "The offer M2|only-audio|0|open does not match this device's M2|extra2g|3|ptt.",
            CallRuntime.state.value.status,
        )
    }

    @Test
    fun aCallThatEndedWhileReconnectingEndsOnceTheRelayIsAsked() {
        val (_, peer) = devicePresenceAndPeer()
        CallForegroundService.placeCall(app, peer, CallMediaConfig(CallMediaMode.EXTRA_2G, 3))
        assertTrue(host.pumpUntil(10_000) { CallRuntime.state.value.callId != null })
        host.changeNetwork()
        assertTrue(host.pumpUntil(5_000) { CallRuntime.state.value.status.startsWith("Reconnecting") })
        // The hang-up reaches the relay while this device has no socket there.
        peerSession!!.sendHangup(CallRuntime.state.value.callId!!)
        assertTrue(host.pumpUntil(10_000) { CalleeScript.phase() == AuthenticatedCallPhase.ENDED })
        assertEquals("The call ended while reconnecting.", CallRuntime.state.value.status)
    }

    @Test
    fun airplaneModeKeepsPresenceOffAndAStaleIdentityAsksForRecovery() {
        val me = CalleeScript.createAccount(IdentityVault(app), email)
        val preferences = app.getSharedPreferences("h2g_address_book", Context.MODE_PRIVATE)
        preferences.edit().putBoolean("airplane_mode_v1", true).commit()
        CallForegroundService.startPresence(app)
        host.pump()
        assertEquals(AuthenticatedCallPhase.STOPPED, CalleeScript.phase())
        assertEquals("Airplane mode is on; nobody can reach you.", CallRuntime.state.value.status)

        CalleeScript.createAccount(IdentityVault(app, "elsewhere", "elsewhere"), email, AccountMode.RECOVER)
        preferences.edit().putBoolean("airplane_mode_v1", false).commit()
        CallForegroundService.startPresence(app)
        assertTrue(host.pumpUntil(10_000) { CalleeScript.phase() == AuthenticatedCallPhase.FAILED })
        assertEquals("Account recovery is required; the local identity is kept.", CallRuntime.state.value.status)
        assertEquals(me, IdentityVault(app).readMetadata())
    }
}
