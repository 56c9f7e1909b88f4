/*
 * Runs the media engine, the loopback diagnostic and ProductionCallMediaSession, against
 * RelayStandIn and the installed camera and microphone. Runs are started with
 * CompletableFuture.supplyAsync; their progress callbacks store the latest DebugLoopbackProgress
 * in an AtomicReference, and awaitProgress polls it until a condition holds, surfacing a run's own
 * exception if the run ended early. Each run is stopped with cancel, and its result is then read
 * within 5 s. The relay starts before each test and stops after it, and the shared renderer is
 * closed after it. It also checks the communication audio route and a camera switch after the
 * camera disconnects.
 */
package com.zenvaren.twog.network

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.CallRole
import com.zenvaren.twog.core.MediaRoutePlan
import com.zenvaren.twog.core.MicrophoneMode
import com.zenvaren.twog.ui.LatestFrameSurfaceRenderer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MediaDevicesStandIn
import stubs.RelayStandIn

/** The media engine: the loopback self-test and a call's media, against the relay and device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DebugNetworkLoopbackDiagnosticTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val renderer = LatestFrameSurfaceRenderer()
    private val relay = RelayStandIn()
    private val diagnostic = DebugNetworkLoopbackDiagnostic(app, renderer, null)
    /**
     * Written by the diagnostic's progress callback on its run thread and read by the test thread.
     */
    private val latest = AtomicReference<DebugLoopbackProgress>()

    @Before
    fun start() {
        MediaDevicesStandIn.install(app)
        relay.start()
    }

    @After
    fun stop() {
        relay.stop()
        renderer.close()
    }

    @Test
    fun loopbackSendsVideoAndHeldAudioAndCancelReturnsTheCounters() {
        val run = loopback(CallMediaMode.EXTRA_2G, MicrophoneMode.HOLD_TO_TALK)
        // In HOLD_TO_TALK mode the microphone only sends while the button is pressed, so it is
        // pressed before waiting for played audio.
        diagnostic.setMicrophoneButtonPressed(true)
        awaitProgress(run) { it.imageFramesReceived > 0 && it.audioPacketsPlayed > 0 }
        // Video must keep arriving after the flip: more than two frames beyond the count at the
        // moment of flipping.
        assertTrue(diagnostic.flipCamera())
        val flipped = latest.get().imageFramesReceived
        awaitProgress(run) { it.imageFramesReceived > flipped + 2 }
        diagnostic.setMicrophoneButtonPressed(false)
        Thread.sleep(600) // past the 250 ms progress interval: the counts as of the release
        val released = latest.get()
        // Once the button is released, microphone frames are blocked, so their count must rise by
        // more than 10 while the audio sent stays put.
        awaitProgress(run) { it.microphoneFramesBlocked > released.microphoneFramesBlocked + 10 }
        diagnostic.cancel()
        val result = run.get(5, TimeUnit.SECONDS)

        assertTrue(result.imageFramesSent >= released.imageFramesSent && result.videoPacketsSent > 0)
        assertTrue(result.imageFramesReceived >= released.imageFramesReceived && result.receivedIntraFrames > 0)
        assertTrue(renderer.stats().submitted > 0)
        // No audio may be sent after the release, so the final audio count equals the snapshot
        // taken after it.
        assertEquals(released.audioPacketsSent, result.audioPacketsSent)
        assertTrue(result.audioPacketsReceived > 0 && result.audioPacketsPlayed > 0)
        // p95 is at or above the average round trip.
        assertTrue(result.p95RoundTripMs >= result.averageRoundTripMs && result.returnedBytes > 0)
    }

    @Test
    fun onlyAudioLoopbackPlaysTheReturningAudio() {
        val run = loopback(CallMediaMode.ONLY_AUDIO, MicrophoneMode.OPEN)
        awaitProgress(run) { it.audioPacketsPlayed > 0 }
        val early = latest.get()
        // Twenty more played packets show that the returning audio keeps playing, not just the
        // first packet.
        awaitProgress(run) { it.audioPacketsPlayed > early.audioPacketsPlayed + 20 }
        diagnostic.cancel()
        val result = run.get(5, TimeUnit.SECONDS)

        assertTrue(result.audioPacketsSent > early.audioPacketsSent)
        assertTrue(result.audioPacketsReceived > early.audioPacketsReceived)
        // ONLY_AUDIO must send no images at all.
        assertEquals(0, result.imageFramesSent)
        assertTrue(result.packetLossPercent in 0f..100f)
    }

    @Test
    fun theSpeakerRouteAppliedTwiceRestoresTheModeItFound() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        // RINGTONE is the mode the route must give back on close.
        audio.mode = AudioManager.MODE_RINGTONE
        CallAudioRoute(PlatformCommunicationRoute(audio)).use { route ->
            assertTrue(route.apply().voiceCommunicationActive)
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
            // A second apply must not replace the saved mode with IN_COMMUNICATION; otherwise
            // closing would leave the mode there instead of RINGTONE.
            route.apply()
        }
        assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
    }

    @Test
    fun aFlipAfterTheCameraDisconnectedOpensTheOtherCamera() {
        LiveDebugMediaCapture(app, 320, 240, 15, 48_000, audioEnabled = false).use { capture ->
            capture.start()
            shadowOf(app.getSystemService(CameraManager::class.java)).triggerDisconnect()
            val deadline = System.nanoTime() + 5_000_000_000L
            // takeLatestVideoFrame keeps succeeding until capture has seen the disconnect, after
            // which it throws; the loop waits for that, for at most 5 s.
            while (runCatching { capture.takeLatestVideoFrame() }.isSuccess) {
                check(System.nanoTime() < deadline) { "The disconnect was not reported" }
                Thread.sleep(20)
            }
            // After the disconnect, switching must open the other camera and deliver a frame.
            assertTrue(capture.switchCamera())
            assertNotNull(capture.takeLatestVideoFrame())
        }
    }

    /** Both before any media: the permissions first (no relay needed), then the routes (the given 60 s pairing limit). */
    @Test
    fun loopbackFailsWithoutPermissionsAndWithTheRelayStopped() {
        relay.stop()
        // Denied runs first, then granted, so the messages come back in that order and must match
        // the expected list.
        val failures = listOf(false, true).map { granted ->
            if (granted) {
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            } else {
                shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            }
            assertThrows(DebugNetworkLoopbackException::class.java) {
                DebugNetworkLoopbackDiagnostic(app, renderer, null)
                    .run(RELAY_URI, AUDIO_RELAY_URI, CallMediaMode.MEDIUM, 5, MicrophoneMode.OPEN, true) {}
            }.message
        }
        assertEquals(
            listOf(
                "Grant camera and microphone permissions before starting the live loopback.",
                "The video relay route pairing timed out (first reply: , return reply: ).",
            ),
            failures,
        )
    }

    @Test
    fun preparedCallCarriesAudioAndVideoBothWays() {
        // Both sessions share the same route plan and the same 32-byte key, bytes 0 to 31; each
        // side derives its own send and receive routes from its role.
        val plan = MediaRoutePlan.derive("0123456789abcdef")
        val config = CallMediaConfig(CallMediaMode.EXTRA, 10)
        val key = ByteArray(32) { it.toByte() }
        // Each side renders into its own renderer, so both can be checked for submitted frames.
        val calleeRenderer = LatestFrameSurfaceRenderer()
        val sessions = listOf(ProductionCallMediaSession(app, renderer), ProductionCallMediaSession(app, calleeRenderer))
        val progress = List(2) { AtomicReference<DebugLoopbackProgress>() }
        val runs = listOf(CallRole.CALLER, CallRole.CALLEE).mapIndexed { index, role ->
            CompletableFuture.supplyAsync {
                sessions[index].run(RELAY_URI, AUDIO_RELAY_URI, plan, role, config, key) { progress[index].set(it) }
            }
        }
        progress.forEachIndexed { index, latest ->
            awaitProgress(runs[index], latest) { it.imageFramesReceived > 0 && it.audioPacketsPlayed > 0 }
        }
        // Both sessions are cancelled first, so both runs can end and return results within 5 s.
        sessions.forEach(ProductionCallMediaSession::cancel)
        val results = runs.map { it.get(5, TimeUnit.SECONDS) }
        calleeRenderer.close()

        results.forEach { result ->
            assertTrue(result.imageFramesSent > 0 && result.imageFramesReceived > 0)
            assertTrue(result.audioPacketsSent > 0 && result.audioPacketsPlayed > 0)
        }
        assertTrue(renderer.stats().submitted > 0 && calleeRenderer.stats().submitted > 0)
    }

    private fun loopback(mode: CallMediaMode, microphoneMode: MicrophoneMode): CompletableFuture<DebugLoopbackResult> =
        CompletableFuture.supplyAsync {
            diagnostic.run(RELAY_URI, AUDIO_RELAY_URI, mode, 5, microphoneMode, true) { latest.set(it) }
        }

    private fun awaitProgress(
        run: CompletableFuture<*>,
        latest: AtomicReference<DebugLoopbackProgress> = this.latest,
        done: (DebugLoopbackProgress) -> Boolean,
    ) {
        val deadline = System.nanoTime() + 10_000_000_000L
        // Before the first callback latest is null, and the null comparison with true keeps the
        // loop polling.
        while (latest.get()?.let(done) != true) {
            // A run that ended shows why.
            if (run.isDone) run.get()
            check(System.nanoTime() < deadline) { "No such progress: ${latest.get()}" }
            Thread.sleep(50)
        }
    }

    private companion object {
        const val RELAY_URI = "udp://relay.example:6000"
        const val AUDIO_RELAY_URI = "udp://relay.callservice.example:6001"
    }
}
