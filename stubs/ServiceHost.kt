package stubs

import android.app.Application
import android.app.Service
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Stands in for what Android does around the app's services and ringing and Robolectric does not:
 * Robolectric only records a started service and keeps the main looper's clock still. [pump] runs
 * each recorded service as Android would (created once, every start delivered, destroyed once it
 * stopped itself) and moves the main looper's clock with real time. The constructor gives the
 * device a default ringtone that MediaPlayer can play; [changeNetwork] reports a network change.
 * Used by tests and the start command.
 */
class ServiceHost(private val app: Application) {
    private val services = HashMap<String, ServiceController<out Service>>()
    private val players = ArrayList<MediaPlayer>()
    private var startId = 0
    private var clockNanos = System.nanoTime()

    init {
        // Each test is a fresh process on Android, but Robolectric keeps the view model factory's
        // process-wide instance, and with it the first test's Application, across tests.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        val ringtone = Uri.parse("content://media/internal/audio/media/1")
        Settings.System.putString(app.contentResolver, Settings.System.RINGTONE, ringtone.toString())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(30_000, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> synchronized(players) { players += player } }
    }

    /** Whether a player is sounding, e.g. the ringtone. */
    val ringing: Boolean
        get() = synchronized(players) { players.any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } }

    /** Delivers the recorded service starts, ends services that stopped themselves, runs the main looper until now. */
    fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            controller.get().onStartCommand(intent, 0, ++startId)
        }
        services.values.removeIf { controller ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clockNanos))
        clockNanos = now
    }

    /** Moves the device from Robolectric's cellular network to Wi-Fi as Android reports it. */
    fun changeNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }

    /** Pumps until [done] holds or [timeoutMs] passed; returns [done]. */
    fun pumpUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (!done()) {
            if (System.nanoTime() > deadline) return false
            pump()
            Thread.sleep(20)
        }
        return true
    }

    /** Destroys every running service, as the system does when the process ends. */
    fun destroyAll() {
        services.values.forEach { it.destroy() }
        services.clear()
        pumpUntil(500) { false }
    }
}
