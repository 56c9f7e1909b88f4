/*
 * Plays the callee side of CallBetweenTwoUsersTest in a second process and shares its device and
 * account helpers with other tests. The two processes coordinate through files in DIR: the callee
 * writes its user code once presence is AVAILABLE, so the caller knows whom to call, and later
 * writes its call state for the caller to check. The script then declines the first ringing call,
 * accepts the second, holds to talk, waits until audio and images flow both ways, and finally
 * waits for the caller's hang-up. Each step waits on CallRuntime.state through
 * ServiceHost.pumpUntil with its own timeout.
 */
package com.zenvaren.twog.call

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenvaren.twog.BuildConfig
import com.zenvaren.twog.account.AccountApiClient
import com.zenvaren.twog.account.AccountIdentityMetadata
import com.zenvaren.twog.account.AccountMode
import com.zenvaren.twog.account.IdentityVault
import com.zenvaren.twog.account.runAccountFlow
import com.zenvaren.twog.network.AuthenticatedRelaySession
import com.zenvaren.twog.network.AuthenticatedRelaySessionEvent
import com.zenvaren.twog.network.RelaySignalEvent
import com.zenvaren.twog.network.VaultRelayProofProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.MediaDevicesStandIn
import stubs.ServiceHost
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The callee of [CallBetweenTwoUsersTest], run as a second app process (JUnitCore): its own
 * account, rings and declines the first call, accepts the second, holds to talk, checks its media
 * counters and waits for the caller's hang-up.
 */
@RunWith(RobolectricTestRunner::class)
class CalleeScript {
    @Test
    fun answersCalls() {
        val app = startDevice()
        val me = createAccount(IdentityVault(app), "callee${System.nanoTime()}@mail.example")
        val host = ServiceHost(app)
        CallForegroundService.startPresence(app)
        assertTrue(host.pumpUntil(20_000) { phase() == AuthenticatedCallPhase.AVAILABLE })
        // The code is written only after presence is AVAILABLE, so when the caller reads it the
        // callee can already be reached.
        File(DIR, CALLEE_CODE_FILE).writeText(me.userCode)

        // The ringtone must sound while the call rings and must be silent after the decline.
        assertTrue(host.pumpUntil(30_000) { phase() == AuthenticatedCallPhase.INCOMING_RINGING && host.ringing })
        CallForegroundService.decline(app)
        assertTrue(host.pumpUntil(5_000) { phase() == AuthenticatedCallPhase.ENDED && !host.ringing })

        assertTrue(host.pumpUntil(30_000) { phase() == AuthenticatedCallPhase.INCOMING_RINGING })
        CallForegroundService.accept(app)
        assertTrue(host.pumpUntil(20_000) { phase() == AuthenticatedCallPhase.ACTIVE })
        // Holding the talk button lets this side send audio, which the sent-audio counter below
        // requires.
        CallForegroundService.setPushToTalk(app, true)
        assertTrue(host.pumpUntil(30_000) {
            val state = CallRuntime.state.value
            state.audioPacketsSent > 0 && state.audioPacketsReceived > 0 &&
                state.imageFramesSent > 0 && state.imageFramesReceived > 0
        })
        // The state's toString is what the caller process reads back to check the callee's
        // counters.
        File(DIR, CALLEE_MEDIA_FILE).writeText(CallRuntime.state.value.toString())

        assertTrue(host.pumpUntil(30_000) { phase() == AuthenticatedCallPhase.ENDED })
        host.destroyAll()
    }

    companion object {
        /**
         * The stubs.dir system property must be set; File throws on a null path, so without it the
         * companion cannot initialise.
         */
        val DIR = File(System.getProperty("stubs.dir"))
        const val CALLEE_CODE_FILE = "callee-code.txt"
        const val CALLEE_MEDIA_FILE = "callee-media.txt"

        fun phase() = CallRuntime.state.value.phase

        /** What the host part and a person do before calling: keystore, camera and microphone. */
        fun startDevice(): Application {
            AndroidKeyStoreStandIn.install()
            return ApplicationProvider.getApplicationContext<Application>().also(MediaDevicesStandIn::install)
        }

        /** The account flow as CallViewModel runs it, with the code the account service mailed. */
        fun createAccount(
            vault: IdentityVault,
            email: String,
            mode: AccountMode = AccountMode.REGISTER,
        ): AccountIdentityMetadata =
            vault.runAccountFlow(AccountApiClient(BuildConfig.ACCOUNT_API_BASE_URL), email, mode) {
                File(DIR, "mailbox.txt").readLines().last { line -> line.startsWith("$it ") }.substringAfterLast(' ')
            }

        /** A second user on this device: its account and presence session, registered with the relay, handing on its signals. */
        internal fun startPeer(
            app: Application,
            email: String,
            onSignal: (RelaySignalEvent) -> Unit = {},
        ): Pair<AccountIdentityMetadata, AuthenticatedRelaySession> {
            // A separately named vault keeps the peer's keys apart from the device's own identity.
            val vault = IdentityVault(app, "peer", "peer")
            val peer = createAccount(vault, email)
            val session = AuthenticatedRelaySession(BuildConfig.RELAY_UDP_URI, VaultRelayProofProvider(peer, vault))
            val registered = CountDownLatch(1)
            thread {
                // session.run blocks while the session lives, so it runs on its own thread;
                // signals are passed to onSignal on that thread.
                session.run { event ->
                    if (event is AuthenticatedRelaySessionEvent.Authenticated) registered.countDown()
                    (event as? AuthenticatedRelaySessionEvent.Signal)?.let { onSignal(it.event) }
                }
            }
            // If no Authenticated event arrives within 10 s, the session is stopped before the
            // assertion fails, so its thread does not linger.
            assertTrue(registered.await(10, TimeUnit.SECONDS).also { if (!it) session.stop() })
            return peer to session
        }
    }
}
