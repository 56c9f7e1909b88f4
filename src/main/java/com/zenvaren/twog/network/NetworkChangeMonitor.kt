/*
 * Watches the default network and calls a callback when its signature (network identity, sorted
 * transports and metered flag) differs from the last one seen. System callbacks only schedule an
 * evaluation on the main looper 350 ms later, and each new event replaces the pending one, so a
 * burst of events leads to one comparison. start records the baseline signature, and stop cancels
 * pending work and clears that state.
 */
package com.zenvaren.twog.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

internal class NetworkChangeMonitor(context: Context) {
    /**
     * Throws if the ConnectivityManager service is unavailable.
     */
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val mainHandler = Handler(Looper.getMainLooper())
    private var started = false
    private var callback: (() -> Unit)? = null
    private var lastSignature: String? = null

    fun start(onChanged: () -> Unit) {
        if (started) return
        callback = onChanged
        // The baseline is taken before registering, so a network that has not changed since start
        // raises nothing.
        lastSignature = currentSignature()
        // If registration fails, the monitor stays stopped.
        val registered = runCatching {
            connectivity.registerDefaultNetworkCallback(networkCallback)
        }.isSuccess
        if (!registered) {
            callback = null
            lastSignature = null
        }
        started = registered
    }

    fun stop() {
        if (!started) return
        started = false
        // Using this object as the token removes any pending evaluation, so none runs after stop.
        mainHandler.removeCallbacksAndMessages(this)
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        callback = null
        lastSignature = null
    }

    private fun scheduleEvaluation() {
        // Each event cancels the pending evaluation and schedules a new one: events at 0, 100 and
        // 200 ms give a single evaluation at 550 ms.
        mainHandler.removeCallbacksAndMessages(this)
        mainHandler.postAtTime({ evaluate() }, this, SystemClock.uptimeMillis() + CHANGE_DEBOUNCE_MS)
    }

    private fun evaluate() {
        if (!started) return
        val signature = currentSignature()
        val previous = lastSignature
        lastSignature = signature
        // An event that leaves the signature unchanged, such as a capabilities update with the
        // same transports and metered state, does not call back.
        if (previous != null && previous != signature) callback?.invoke()
    }

    /**
     * These callbacks do no work themselves; they only post to the main handler.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = scheduleEvaluation()
        override fun onLost(network: Network) = scheduleEvaluation()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            scheduleEvaluation()
    }

    private fun currentSignature(): String {
        // With no default network the signature is "offline", and with no capabilities it is
        // "unknown".
        val active = connectivity.activeNetwork ?: return "offline"
        val capabilities = connectivity.getNetworkCapabilities(active) ?: return "unknown"
        val transports =
            buildList {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cell")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("bluetooth")
            }
        return signatureOf(
            networkIdentity = active.toString(),
            transports = transports,
            metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        )
    }

    companion object {
        private const val CHANGE_DEBOUNCE_MS = 350L

        internal fun signatureOf(
            networkIdentity: String,
            transports: Collection<String>,
            metered: Boolean
        ): String {
            // Sorting makes transport order irrelevant: identity "100", transports wifi and vpn,
            // not metered give "100:vpn+wifi:metered=false".
            val transportSignature =
                transports.sorted().joinToString(separator = "+")
            return "$networkIdentity:$transportSignature:metered=$metered"
        }
    }
}
