/*
 * Runs a full call between this process and a second JVM that runs CalleeScript, with both sharing
 * the StandIns rule's services and a directory of handoff files. This process creates an account,
 * starts presence and then places calls through CallForegroundService. ServiceHost.pumpUntil polls
 * each expected state with a deadline. The callee reports its user code and received media by
 * writing files, and the test waits for each file to appear. Process B inherits the needed system
 * properties and class path, writes its output to callee.log, and must exit with 0.
 */
package com.zenvaren.twog.call

import com.zenvaren.twog.account.IdentityVault
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallMediaMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServiceHost
import stubs.StandIns
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * A call between two app processes on the same stand-ins: this one (A) calls [CalleeScript] (B),
 * which declines the first call and accepts the second; then media flows both ways in Extra2G
 * and A hangs up.
 */
@RunWith(RobolectricTestRunner::class)
class CallBetweenTwoUsersTest {
    @get:Rule
    val standIns = StandIns()

    @Test
    fun callerReachesCalleeWhoDeclinesThenAccepts() {
        val app = CalleeScript.startDevice()
        CalleeScript.createAccount(IdentityVault(app), "caller${System.nanoTime()}@mail.example")
        val host = ServiceHost(app)
        // Files left from an earlier run are deleted, so the existence checks below only see this
        // run's output.
        val codeFile = File(CalleeScript.DIR, CalleeScript.CALLEE_CODE_FILE).apply { delete() }
        val mediaFile = File(CalleeScript.DIR, CalleeScript.CALLEE_MEDIA_FILE).apply { delete() }
        val callee = startCallee()
        try {
            CallForegroundService.startPresence(app)
            // Calls are placed only after presence reaches AVAILABLE, waiting up to 20 seconds.
            assertTrue(host.pumpUntil(20_000) { CalleeScript.phase() == AuthenticatedCallPhase.AVAILABLE })
            val offer = CallMediaConfig(CallMediaMode.EXTRA_2G, 3)
            // Every call must reach OUTGOING_RINGING within 2 seconds before its outcome is
            // awaited.
            fun call(userCode: String) {
                CallForegroundService.placeCall(app, userCode, offer)
                assertTrue(host.pumpUntil(2_000) { CalleeScript.phase() == AuthenticatedCallPhase.OUTGOING_RINGING })
            }
            fun ended() = host.pumpUntil(30_000) { CalleeScript.phase() == AuthenticatedCallPhase.ENDED }

            // A call to this fixed code ends with an offline status for that code.
            call("H2G-2345-6789")
            assertTrue(ended())
            assertEquals("H2G-2345-6789 is offline.", CallRuntime.state.value.status)

            // The callee's user code is known only once it writes its code file, which may take up
            // to 90 seconds.
            assertTrue(host.pumpUntil(90_000) { codeFile.exists() })
            val calleeCode = codeFile.readText()
            call(calleeCode)
            assertTrue(ended())
            assertEquals("$calleeCode declined the call.", CallRuntime.state.value.status)

            call(calleeCode)
            // The call must be ACTIVE with audio received and video frames flowing both ways.
            assertTrue(host.pumpUntil(30_000) {
                val state = CallRuntime.state.value
                state.phase == AuthenticatedCallPhase.ACTIVE && state.audioPacketsReceived > 0 &&
                    state.imageFramesSent > 0 && state.imageFramesReceived > 0
            })
            // Extra2G: nothing is sent until hold-to-talk is held.
            assertEquals(0, CallRuntime.state.value.audioPacketsSent)
            // Holding push-to-talk is what lets audio go out in the Extra2G mode.
            CallForegroundService.setPushToTalk(app, true)
            assertTrue(host.pumpUntil(10_000) { CallRuntime.state.value.audioPacketsSent > 0 })
            assertTrue(host.pumpUntil(30_000) { mediaFile.exists() })

            CallForegroundService.hangup(app)
            assertTrue(ended())
            // The callee must exit within 30 seconds, and its log becomes the failure message if
            // the exit code is not 0.
            assertTrue(callee.waitFor(30, TimeUnit.SECONDS))
            assertEquals(File(CalleeScript.DIR, "callee.log").readText(), 0, callee.exitValue())
        } finally {
            // The finally block kills the callee and the host services even when an assertion
            // fails, so nothing from this run keeps running.
            callee.destroyForcibly()
            host.destroyAll()
        }
    }

    /** Process B: the same JVM, class path and settings, running [CalleeScript]. */
    private fun startCallee(): Process {
        // These properties are copied so process B uses the same native libraries, hosts file,
        // trust store, service directory and Robolectric jars.
        val settings = listOf(
            "java.library.path", "jdk.net.hosts.file", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "stubs.dir", "robolectric.usePreinstrumentedJars",
        ).map { "-D$it=${System.getProperty(it)}" }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The callee is a JUnitCore run of CalleeScript, with stderr merged into callee.log.
        return ProcessBuilder(
            listOf(java) + settings +
                listOf("-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", CalleeScript::class.java.name),
        ).redirectErrorStream(true).redirectOutput(File(CalleeScript.DIR, "callee.log")).start()
    }
}
