/*
 * Checks the call service's rules against the relay and account service that the StandIns rule
 * provides, driving CallForegroundService through its static entry points and reading the outcome
 * from CallRuntime.state. Most tests first call devicePresenceAndPeer, which registers this
 * device's account, waits for presence to be AVAILABLE and then starts a second user whose
 * AuthenticatedRelaySession plays the other side of the call, collecting every signal it receives
 * into peerSignals. ServiceHost pumps the service until a condition holds or its timeout passes.
 * The After method stops the peer session and destroys the services.
 */
package com.zenvaren.twog.call

import android.content.Context
import com.zenvaren.twog.BuildConfig
import com.zenvaren.twog.account.AccountMode
import com.zenvaren.twog.account.IdentityVault
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.CallRole
import com.zenvaren.twog.core.EphemeralCallKeyPair
import com.zenvaren.twog.core.MediaRoutePlan
import com.zenvaren.twog.network.AuthenticatedRelaySession
import com.zenvaren.twog.network.ProductionCallMediaSession
import com.zenvaren.twog.network.RelaySignalEvent
import com.zenvaren.twog.ui.LatestFrameSurfaceRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServiceHost
import stubs.StandIns
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The call service's rules: the offer taken as offered and answered exactly, a call that ended
 * while presence reconnected, airplane mode, and an identity the relay no longer holds.
 */
@RunWith(RobolectricTestRunner::class)
class CallServiceRulesTest {
    @get:Rule
    val standIns = StandIns()

    /**
     * startDevice installs the keystore and media-device handlers before anything builds a vault
     * or opens a camera, so this property has to be created before host and before any test body
     * runs.
     */
    private val app = CalleeScript.startDevice()
    private val host = ServiceHost(app)
    /**
     * The nanoTime suffix gives each test instance an address that is not already registered, so
     * the REGISTER flow starts from a new account.
     */
    private val email = "rules${System.nanoTime()}@mail.example"
    /**
     * The peer session's thread appends signals while the test thread reads them inside pumpUntil
     * predicates, so the list must tolerate concurrent reads and writes.
     */
    private val peerSignals = CopyOnWriteArrayList<RelaySignalEvent>()
    private var peerSession: AuthenticatedRelaySession? = null

    @After
    fun stopPeerAndServices() {
        // peerSession stays null in the airplane-mode test, which never starts a peer, hence the
        // safe call.
        peerSession?.stop()
        host.destroyAll()
    }

    /** The device's account and presence, and a peer's presence session recording its signals: their codes. */
    private fun devicePresenceAndPeer(): Pair<String, String> {
        val me = CalleeScript.createAccount(IdentityVault(app), email)
        CallForegroundService.startPresence(app)
        // Presence must be AVAILABLE before the peer exists, so the peer's first call or answer
        // finds this device registered at the relay.
        assertTrue(host.pumpUntil(20_000) { CalleeScript.phase() == AuthenticatedCallPhase.AVAILABLE })
        // startPeer uses its own vault and the address "peer" + email, so the two accounts never
        // share keys or an address.
        val (peer, session) = CalleeScript.startPeer(app, "peer$email") { peerSignals += it }
        peerSession = session
        return me.userCode to peer.userCode
    }

    @Test
    fun anOfferIsAcceptedAsOfferedAndBothSidesRunItsMedia() {
        val (me, _) = devicePresenceAndPeer()
        val offer = CallMediaConfig(CallMediaMode.ONLY_AUDIO, null)
        val callerKeys = EphemeralCallKeyPair.generate()
        // Here the peer is the caller and this device is the callee; the offer is only audio, with
        // no second parameter.
        peerSession!!.sendCall(me, callerKeys.publicKeyHex, offer)
        assertTrue(host.pumpUntil(10_000) { CalleeScript.phase() == AuthenticatedCallPhase.INCOMING_RINGING })
        CallForegroundService.accept(app)
        assertTrue(host.pumpUntil(5_000) { peerSignals.any { it is RelaySignalEvent.Accepted } })
        val accepted = peerSignals.filterIsInstance<RelaySignalEvent.Accepted>().single()
        // The callee must echo the offer's exact wire form, so the encoded offer and the accepted
        // one have to match byte for byte.
        assertEquals(offer.encode(), accepted.offerWire)
        // The peer, the caller, runs the accepted offer's media as the service does.
        val peerMedia = ProductionCallMediaSession(app, LatestFrameSurfaceRenderer())
        // Written by the media thread's progress callback and read by the pump predicate, hence
        // atomic.
        val peerAudioSent = AtomicInteger()
        // run blocks until the media ends, so it runs on its own thread; runCatching keeps
        // whatever it throws, including on cancel, inside that thread.
        thread {
            runCatching {
                peerMedia.run(
                    BuildConfig.RELAY_UDP_URI, BuildConfig.AUDIO_RELAY_UDP_URI, MediaRoutePlan.derive(accepted.sessionCode),
                    CallRole.CALLER, accepted.offer,
                    callerKeys.deriveCallKey(accepted.calleeEphemeralPublicKeyHex, CallRole.CALLER),
                    onProgress = { peerAudioSent.set(it.audioPacketsSent) },
                )
            }
        }
        // The finally block cancels the peer's media even when the assertion fails, so its thread
        // does not outlive the test.
        try {
            // Only Audio keeps the microphone open: audio flows both ways without hold-to-talk, and no video.
            assertTrue(host.pumpUntil(20_000) {
                val state = CallRuntime.state.value
                state.phase == AuthenticatedCallPhase.ACTIVE && state.audioPacketsSent > 0 &&
                    state.audioPacketsReceived > 0 && peerAudioSent.get() > 0
            })
            assertEquals(offer, CallRuntime.state.value.offer)
            // ONLY_AUDIO sends no images, so the image counter stays at zero while the audio
            // counters rise.
            assertEquals(0, CallRuntime.state.value.imageFramesSent)
        } finally {
            peerMedia.cancel()
        }
    }

    @Test
    fun anAnswerWithAnotherOfferIsHungUpByTheCaller() {
        val (_, peer) = devicePresenceAndPeer()
        // This time the device calls the peer and offers MEDIUM with 10; the peer then answers
        // with MEDIUM and 5.
        CallForegroundService.placeCall(app, peer, CallMediaConfig(CallMediaMode.MEDIUM, 10))
        assertTrue(host.pumpUntil(10_000) { peerSignals.any { it is RelaySignalEvent.IncomingCall } })
        val call = peerSignals.filterIsInstance<RelaySignalEvent.IncomingCall>().single()
        val other = CallMediaConfig(CallMediaMode.MEDIUM, 5)
        // The ephemeral key is fresh and is never used, because the caller hangs up instead of
        // running media.
        peerSession!!.sendAccept(call.callId, EphemeralCallKeyPair.generate().publicKeyHex, other.encode())
        // The hang-up must arrive at the peer, and by then the device's own phase must already
        // read ENDED with the mismatch status.
        assertTrue(host.pumpUntil(5_000) { peerSignals.any { it is RelaySignalEvent.Hangup } })
        assertEquals(AuthenticatedCallPhase.ENDED, CalleeScript.phase())
        assertEquals("The callee answered with another media configuration.", CallRuntime.state.value.status)
    }

    @Test
    fun aCallThatEndedWhileReconnectingEndsOnceTheRelayIsAsked() {
        val (_, peer) = devicePresenceAndPeer()
        CallForegroundService.placeCall(app, peer, CallMediaConfig(CallMediaMode.EXTRA_2G, 3))
        // A non-null callId shows that the relay has taken the call, so the hang-up below has an
        // id to name.
        assertTrue(host.pumpUntil(10_000) { CallRuntime.state.value.callId != null })
        // Changing the network makes the service drop its relay socket and reconnect, which its
        // status reports as "Reconnecting…".
        host.changeNetwork()
        assertTrue(host.pumpUntil(5_000) { CallRuntime.state.value.status.startsWith("Reconnecting") })
        // The hang-up reaches the relay while this device has no socket there.
        peerSession!!.sendHangup(CallRuntime.state.value.callId!!)
        // The hang-up signal could not reach this device while it was away, so the service can
        // only learn of it from the relay after it reconnects.
        assertTrue(host.pumpUntil(10_000) { CalleeScript.phase() == AuthenticatedCallPhase.ENDED })
        assertEquals("The call ended while reconnecting.", CallRuntime.state.value.status)
    }

    @Test
    fun airplaneModeKeepsPresenceOffAndAStaleIdentityAsksForRecovery() {
        val me = CalleeScript.createAccount(IdentityVault(app), email)
        // The flag is written with commit, which is synchronous, so the service reads it when it
        // starts just below.
        val preferences = app.getSharedPreferences("h2g_address_book", Context.MODE_PRIVATE)
        preferences.edit().putBoolean("airplane_mode_v1", true).commit()
        CallForegroundService.startPresence(app)
        // One pump is enough, because with the flag set presence stops without contacting the
        // relay.
        host.pump()
        assertEquals(AuthenticatedCallPhase.STOPPED, CalleeScript.phase())
        assertEquals("Airplane mode is on; nobody can reach you.", CallRuntime.state.value.status)

        // Recovering the same address in another vault gives the relay a newer identity, so this
        // device's stored identity becomes stale (RelayJobTest shows the epoch moving from 1 to
        // 2).
        CalleeScript.createAccount(IdentityVault(app, "elsewhere", "elsewhere"), email, AccountMode.RECOVER)
        preferences.edit().putBoolean("airplane_mode_v1", false).commit()
        CallForegroundService.startPresence(app)
        assertTrue(host.pumpUntil(10_000) { CalleeScript.phase() == AuthenticatedCallPhase.FAILED })
        assertEquals("Account recovery is required; the local identity is kept.", CallRuntime.state.value.status)
        // The failure must leave the device's vault untouched: its metadata still equals the
        // account created at the start.
        assertEquals(me, IdentityVault(app).readMetadata())
    }
}
