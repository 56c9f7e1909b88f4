package stubs

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenvaren.twog.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The start command's host: runs the app's launcher activity in Robolectric as a phone would run
 * it, with the host part of stubs/ (the Keystore provider, camera frames and microphone samples,
 * started services, a ringtone) and, unless another instance already runs them, the account
 * service and relay stand-ins. It acts as the person where the system properties ask it to, and
 * leaves what the screen shows in `<h2g.out>/<h2g.instance>/screen.txt` and, in NATIVE graphics
 * (`-Drobolectric.graphicsMode=NATIVE`), `screen.png`. The camera stand-in's frames need LEGACY
 * graphics (the default), so an instance that takes part in a video call runs without it.
 *
 * - `h2g.instance`: this instance's name and output folder (default `a`)
 * - `h2g.standIns=external`: the account service and relay run elsewhere (a first instance)
 * - `h2g.email`: creates the account of this e-mail on the Configuration screen with the code the
 *   account service mailed (`h2g.recover=true` recovers it instead)
 * - `h2g.call`: calls this user code from the address book
 * - `h2g.answer=true`: accepts a call that rings
 * - `h2g.seconds`: how long the app runs (default 20)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-hdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val out = File(System.getProperty("h2g.out", "target/start"), System.getProperty("h2g.instance", "a"))
        out.mkdirs()
        val account = AccountServiceStandIn().takeUnless { System.getProperty("h2g.standIns") == "external" }
        val relay = account?.let { RelayStandIn() }
        // A first instance starts the stand-ins afresh, as a new device meets no accounts yet.
        account?.let { File(System.getProperty("stubs.dir", "target/stubs"), "accounts.properties").delete() }
        account?.start()
        relay?.start()
        AndroidKeyStoreStandIn.install()
        MediaDevicesStandIn.install(app)
        val host = ServiceHost(app)
        val deadline = System.nanoTime() + System.getProperty("h2g.seconds", "20").toLong() * 1_000_000_000L
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val person = Person(compose, host)
                System.getProperty("h2g.email")?.let { email ->
                    val userCode = person.createAccount(email, System.getProperty("h2g.recover") == "true")
                    println("h2g: ${System.getProperty("h2g.instance", "a")} is $userCode")
                }
                System.getProperty("h2g.call")?.let(person::call)
                var answered = System.getProperty("h2g.answer") != "true"
                while (System.nanoTime() < deadline) {
                    host.pumpUntil(1_000) { false }
                    if (!answered && person.shows("Accept")) {
                        person.click("Accept")
                        answered = true
                    }
                    leaveScreen(scenario, out)
                }
                leaveScreen(scenario, out)
                println(File(out, "screen.txt").readText())
                println("h2g: screen left in ${out.absolutePath}")
            }
        } finally {
            host.destroyAll()
            relay?.stop()
            account?.stop()
        }
    }

    private fun leaveScreen(scenario: ActivityScenario<MainActivity>, out: File) {
        File(out, "screen.txt").writeText(compose.onRoot().printToString(Int.MAX_VALUE) + "\n")
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

/** What a person does on the app's screens, step by step, while [host] keeps the device running. */
class Person(private val compose: ComposeTestRule, private val host: ServiceHost) {
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNode(hasText(text, substring))

    fun shows(text: String): Boolean =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, timeoutMs: Long = 20_000) {
        check(host.pumpUntil(timeoutMs) { shows(text) }) {
            "The screen never showed \"$text\" but:\n" + compose.onRoot().printToString(Int.MAX_VALUE)
        }
    }

    /** Clicks the [index]th control showing [text]. */
    fun click(text: String, index: Int = 0) {
        compose.onAllNodes(hasText(text))[index].scrolledTo().performClick()
        host.pump()
    }

    /** Presses [text] and keeps it pressed (true), or lets it go (false). */
    fun hold(text: String, pressed: Boolean) {
        node(text).scrolledTo().performTouchInput { if (pressed) down(center) else up() }
        host.pump()
    }

    /** Replaces what [field] holds with [value]. */
    fun type(field: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(field)).scrolledTo().apply {
            performTextClearance()
            performTextInput(value)
        }
    }

    /** Scrolls a node of a scrolling screen into view, as a person would before touching it. */
    private fun SemanticsNodeInteraction.scrolledTo(): SemanticsNodeInteraction =
        runCatching { performScrollTo() }.getOrDefault(this)

    /** Waits on the main screen until the native core and the Keystore have reported, as a person looks first. */
    fun waitForStart() {
        click("Main")
        waitFor("holographic2g_core")
        waitFor("Keystore: Android Keystore ·")
    }

    /** Creates (or recovers) the account of [email] on the Configuration screen; returns its user code. */
    fun createAccount(email: String, recover: Boolean = false): String {
        waitForStart()
        click("Configuration")
        click(if (recover) "Recover account" else "Create account")
        type("E-mail", email)
        click("Send code")
        waitFor("Six-digit code")
        type("Six-digit code", mailedCode(email))
        click("Verify")
        waitFor("Your user code:")
        val userCode = Regex("H2G-[A-Z0-9]{4}-[A-Z0-9]{4}").find(textOf("Your user code:"))!!.value
        click("Done")
        click("Main")
        return userCode
    }

    /** Calls [userCode] from the address book once presence is up. */
    fun call(userCode: String) {
        click("Address book")
        type("H2G user code", userCode)
        click("Call code")
        click("Main")
    }

    fun textOf(text: String): String =
        node(text, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    private fun mailedCode(email: String): String {
        val mailbox = File(System.getProperty("stubs.dir", "target/stubs"), "mailbox.txt")
        var code: String? = null
        host.pumpUntil(10_000) {
            code = mailbox.takeIf(File::exists)?.readLines()?.lastOrNull { it.startsWith("$email ") }?.substringAfterLast(' ')
            code != null
        }
        return checkNotNull(code) { "No code was mailed to $email" }
    }
}
