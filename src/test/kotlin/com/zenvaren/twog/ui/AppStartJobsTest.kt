/*
 * Drives MainActivity end to end under Robolectric. A Person clicks, types and waits on the
 * Compose tree, and a ServiceHost is pumped so queued work runs. Tests check both the printed
 * screen text and the phase in CallRuntime.state. Each test starts from a freshly launched
 * activity through restart(). Some tests call restart() again part-way to show that settings and
 * contacts outlive the activity and its view model. After each test the scenario is closed before
 * host.destroyAll() runs.
 */
package com.zenvaren.twog.ui

import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.zenvaren.twog.call.AuthenticatedCallPhase
import com.zenvaren.twog.call.CallRuntime
import com.zenvaren.twog.call.CalleeScript
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.EphemeralCallKeyPair
import com.zenvaren.twog.network.RelaySignalEvent
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Person
import stubs.ServiceHost
import stubs.StandIns

/** Every job run from the launcher activity as a person uses it, with the host part and stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppStartJobsTest {
    /**
     * An empty rule launches no activity of its own; it attaches to the MainActivity that
     * restart() launches, so every compose query needs that launch first.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val standIns = StandIns()

    private val app = CalleeScript.startDevice()
    private val host = ServiceHost(app)
    private val person = Person(compose, host)
    /**
     * A new address per test instance: AccountServiceStandIn keeps accounts in accounts.properties
     * on disk and answers account_exists when an e-mail that is already registered asks to
     * register again.
     */
    private val email = "person${System.nanoTime()}@mail.example"
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun start() {
        restart()
    }

    @After
    fun stop() {
        scenario?.close()
        host.destroyAll()
    }

    /** Ends the activity, its view model with it, and starts the app again. */
    private fun restart() {
        // Closing first keeps one activity alive at a time, so viewModel() and the compose rule
        // only see the new one.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        host.pump()
    }

    private fun viewModel(): CallViewModel {
        var model: CallViewModel? = null
        // onActivity runs the block on the main thread before it returns, so model is set when
        // read. The provider hands back the model already in that activity's ViewModelStore and
        // creates one only if none is there.
        scenario!!.onActivity { model = ViewModelProvider(it)[CallViewModel::class.java] }
        return model!!
    }

    /**
     * Int.MAX_VALUE lifts the depth limit so the whole semantics tree is printed; text nodes
     * appear in it as '[text]', which the contact order check searches for.
     */
    private fun screen(): String = compose.onRoot().printToString(Int.MAX_VALUE)

    @Test
    fun startShowsTheDestinationsTheCoreAndTheKeystoreAndRunsTheSelfTest() {
        person.waitForStart()
        listOf("Main", "Address book", "Configuration").forEach {
            assertTrue(it, person.shows(it))
        }
        person.click("Run native self-test")
        person.waitFor("Self-test: PASS")
    }

    @Test
    fun anAccountIsCreatedAfterAWrongCode() {
        person.waitForStart()
        person.click("Configuration")
        person.click("Create account")
        person.click("Send code")
        person.waitFor("Enter a valid e-mail address.")
        person.type("E-mail", email)
        person.click("Send code")
        person.waitFor("Six-digit code")
        // AccountServiceStandIn draws codes from 100000 to 999999, so 000000 can never match and
        // verify answers invalid_otp.
        person.type("Six-digit code", "000000")
        person.click("Verify")
        person.waitFor("The code is wrong.")
        person.click("Cancel")
        val userCode = person.createAccount(email)
        assertTrue(person.shows("User code: $userCode"))
        // The phase is read from CallRuntime, not from the view model; a new account leaves the
        // runtime AVAILABLE.
        assertEquals(AuthenticatedCallPhase.AVAILABLE, CallRuntime.state.value.phase)
    }

    @Test
    fun recoveryKeepsTheUserCodeAndRaisesTheEpoch() {
        val userCode = person.createAccount(email)
        // Recovering the same e-mail keeps its user code. AccountServiceStandIn stores epoch 1 at
        // registration and the stored epoch plus one on recovery, so 1 becomes 2.
        assertEquals(userCode, person.createAccount(email, recover = true))
        person.waitFor("Identity epoch: 2")
    }

    @Test
    fun theRelayVerifiesTheIdentityAndAMissingRelayIsNamed() {
        person.createAccount(email)
        person.click("Verify relay identity")
        person.waitFor("Identity verified by the relay at epoch 1")
        assertTrue(viewModel().state.value.relayIdentityVerified)
        // With the relay stopped, the same button must name the missing relay and clear the
        // verified flag set above.
        standIns.relay.stop()
        person.click("Verify relay identity")
        person.waitFor("The authenticated relay did not respond.", 15_000)
        assertFalse(viewModel().state.value.relayIdentityVerified)
    }

    @Test
    fun thePresenceTestCountsRegistrationsAndEndsAfterItsCountdown() {
        person.createAccount(email)
        person.click("Start presence test")
        person.waitFor("Authenticated presence is active")
        assertTrue(person.shows("Registrations 1, refreshes 0, reconnects 0"))
        // The main looper is paused under Robolectric, so idling it for 91 seconds runs at once
        // every task due in that span; the countdown must fit in 91 seconds for the finished
        // message to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        person.waitFor("Presence test finished without all acceptance evidence")
        person.click("Start presence test")
        person.click("Stop presence test")
        person.waitFor("Persistent presence test stopped.")
    }

    @Test
    fun aNetworkChangeReconnectsPresence() {
        person.createAccount(email)
        person.click("Start presence test")
        person.waitFor("Authenticated presence is active")
        host.changeNetwork()
        person.waitFor("network change seen")
        // After the change, presence registers again: one more registration and one reconnect,
        // with no refreshes.
        person.waitFor("Registrations 2, refreshes 0, reconnects 1")
    }

    @Test
    fun contactsAreCheckedSortedRemovedAndKept() {
        person.click("Address book")
        fun save(name: String, code: String) {
            person.type("Contact name", name)
            person.type("H2G user code", code)
            person.click("Save contact")
        }
        // A blank name, 49 characters (one over the limit of 48) and a code ending in 1 are each
        // refused; 1 is not among the characters AccountServiceStandIn uses for user codes.
        save(" ", "H2G-ABCD-2345")
        assertTrue(person.shows("Enter a contact name."))
        save("x".repeat(49), "H2G-ABCD-2345")
        assertTrue(person.shows("Contact names may contain at most 48 characters."))
        save("bob", "H2G-ABCD-2341")
        assertTrue(person.shows("Enter a valid H2G user code."))
        // Contacts are saved out of alphabetical order (bob before Alice), so the order check
        // below cannot pass on insertion order alone.
        save("bob", "h2g-abcd-2345")
        save("Alice", "H2G-WXYZ-6789")
        save("carol", "H2G-CCCC-3333")
        restart()
        person.click("Address book")
        // Each index is where a name's text node appears in the printed tree; all must be found
        // and must rise in the order Alice, bob, carol.
        val order = listOf("Alice", "bob", "carol").map { screen().indexOf("'[$it]'") }
        assertTrue(order.toString(), order.all { it >= 0 } && order == order.sorted())
        // Index 1 in that order is bob, so the code saved for bob must be gone afterwards.
        person.click("Remove", 1)
        assertFalse(person.shows("H2G-ABCD-2345"))
        // No account was created in this test, so calling Alice must ask for one.
        person.click("Call", 0)
        assertTrue(person.shows("Create or recover an account before calling."))
    }

    @Test
    fun configurationFollowsItsRulesAndAirplaneModeIsKept() {
        person.createAccount(email)
        person.click("Configuration")
        person.node("Hold to talk").assertIsSelected().assertIsNotEnabled()
        person.click("Only Audio")
        // Only Audio disables the 10 option; after Medium is chosen it can be selected again.
        person.node("10").assertIsNotEnabled()
        person.click("Medium")
        person.click("10")
        person.node("10").assertIsSelected()
        person.click("Hold to talk")
        person.node("Hold to talk").assertIsSelected()
        // Turning airplane mode on stops the runtime; pumpUntil waits for STOPPED, and the assert
        // below fails if it never got there.
        person.click("On")
        host.pumpUntil(2_000) { CallRuntime.state.value.phase == AuthenticatedCallPhase.STOPPED }
        assertEquals(AuthenticatedCallPhase.STOPPED, CallRuntime.state.value.phase)
        restart()
        person.click("Configuration")
        person.node("On").assertIsSelected()
        person.click("Off")
        assertTrue(host.pumpUntil(10_000) { CallRuntime.state.value.phase == AuthenticatedCallPhase.AVAILABLE })
        person.click("Allow background reception")
        // nextStartedActivity pops one started intent per call and gives null when none is left,
        // which ends the sequence. first() then throws, so a missing battery request fails the
        // test.
        val request = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS }
        assertEquals("package:${app.packageName}", request.dataString)
    }

    @Test
    fun aCallFromTheAddressBookRingsThePeerAndEndsWhenItDeclines() {
        person.createAccount(email)
        // The peer's callback writes this list while pumpUntil reads it, so it must be safe for
        // concurrent use.
        val signals = CopyOnWriteArrayList<RelaySignalEvent>()
        val (peer, peerSession) = CalleeScript.startPeer(app, "peer$email") { signals += it }
        try {
            person.call("H2G-ZZZZ-2222")
            person.waitFor("H2G-ZZZZ-2222 is offline.")
            person.call(peer.userCode)
            assertTrue(host.pumpUntil(10_000) { signals.any { it is RelaySignalEvent.IncomingCall } })
            person.waitFor("Call: OUTGOING_RINGING")
            // The decline uses the call id the peer received, which ends the outgoing call.
            peerSession.sendDecline(signals.filterIsInstance<RelaySignalEvent.IncomingCall>().first().callId)
            person.waitFor("declined the call.")
        } finally {
            // Stopping in finally ends the peer session even when an assert fails.
            peerSession.stop()
        }
    }

    @Test
    fun presenceStartsWithTheAppSoAPeersCallRings() {
        val userCode = person.createAccount(email)
        // Tearing down the activity and the host work leaves the runtime STOPPED; presence must
        // then come back from the restart alone, without signing in again.
        scenario?.close()
        host.destroyAll()
        assertEquals(AuthenticatedCallPhase.STOPPED, CallRuntime.state.value.phase)
        restart()
        assertTrue(host.pumpUntil(20_000) { CallRuntime.state.value.phase == AuthenticatedCallPhase.AVAILABLE })
        val (_, peerSession) = CalleeScript.startPeer(app, "peer$email")
        try {
            peerSession.sendCall(userCode, EphemeralCallKeyPair.generate().publicKeyHex, CallMediaConfig(CallMediaMode.EXTRA_2G, 3))
            assertTrue(host.pumpUntil(10_000) {
                // Both the runtime phase and the host's ringing flag must show the incoming call.
                CallRuntime.state.value.phase == AuthenticatedCallPhase.INCOMING_RINGING && host.ringing
            })
        } finally {
            peerSession.stop()
        }
    }

    @Test
    fun theNetworkLoopbackSendsWhileHeldAndStopsOnStop() {
        person.click("Run loopback (Extra2G)")
        person.waitFor("Running until Stop")
        // [1-9] right after the label needs a first digit from 1 to 9, that is, at least one frame
        // sent.
        assertTrue(host.pumpUntil(15_000) { Regex("Frames sent [1-9]").containsMatchIn(screen()) })
        // Until Hold to talk is held, frames flow but no audio is sent.
        assertTrue(person.shows("audio sent 0,"))
        person.hold("Hold to talk", true)
        assertTrue(host.pumpUntil(10_000) { Regex("audio sent [1-9]").containsMatchIn(screen()) })
        person.hold("Hold to talk", false)
        person.click("Stop loopback")
        person.waitFor("Network test stopped by user")
        // After the stop, the received count must have risen above zero.
        assertTrue(Regex("received [1-9]").containsMatchIn(screen()))
    }
}
