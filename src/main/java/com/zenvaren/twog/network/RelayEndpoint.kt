/*
 * Turns a relay address string into an IPv4 socket address. It normalises the text to a udp URI,
 * checks it, then looks up the host through the injectable lookup, retrying after each listed
 * delay. Each successful lookup is stored in a process-wide cache. If every attempt fails, the
 * cached address serves as the fallback, or the static address for the official host.
 */
package com.zenvaren.twog.network

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

private const val OFFICIAL_RELAY_HOST: String = ""

/**
 * Static IPv4 fallback for the official relay host.
 */
private const val OFFICIAL_RELAY_IPV4: String = ""

/**
 * Last IPv4 address that resolved for each lowercased host name. It is shared across threads and
 * entries are only overwritten, never removed.
 */
private val relayIpv4Cache = ConcurrentHashMap<String, Inet4Address>()
/**
 * Three attempts: the first runs immediately and the next two follow pauses of 150 ms and 300 ms.
 */
private val productionRetryDelaysMs: LongArray = longArrayOf(0L, 150L, 300L)

/**
 * Resolves a UDP relay-address string such as `udp://host:port` or `host:port`.
 * Only IPv4 addresses are accepted. After the bounded retries it falls back to the
 * last resolved address of the host, or to a static address for the official relay host.
 */
fun resolveIpv4RelayEndpoint(
    value: String,
    lookup: (String) -> Array<InetAddress> = { host -> InetAddress.getAllByName(host) },
    retryDelaysMs: LongArray = productionRetryDelaysMs,
): InetSocketAddress {
    val candidate: String = if (value.startsWith("udp://")) {
        value
    } else {
        "udp://$value"
    }
    val parsed: URI = try {
        URI(candidate)
    } catch (exception: Exception) {
        // URI syntax errors are rethrown as IllegalArgumentException, the same type the checks
        // below throw.
        throw IllegalArgumentException("Invalid UDP relay address", exception)
    }
    require(parsed.scheme == "udp" && !parsed.host.isNullOrBlank() &&
        parsed.port in 1..65535 && parsed.userInfo == null &&
        parsed.query == null && parsed.fragment == null &&
        (parsed.path.isEmpty() || parsed.path == "/")
    ) { "Invalid UDP relay address" }
    // Lowercasing with a fixed locale makes the cache key and the official-host comparison
    // case-insensitive.
    val hostName: String = parsed.host.lowercase(Locale.US)
    var lastError: Exception? = null
    // An empty delay array still gives one immediate attempt.
    for (delayMs in if (retryDelaysMs.isEmpty()) longArrayOf(0L) else retryDelaysMs) {
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs)
            } catch (exception: InterruptedException) {
                // The interrupt flag is restored and retrying stops, but the fallback lookup below
                // still runs.
                Thread.currentThread().interrupt()
                lastError = exception
                break
            }
        }
        try {
            // Only the first IPv4 result is used. IPv6 results are ignored, and a lookup with none
            // of them counts as a failed attempt.
            val address: Inet4Address? = lookup(hostName).filterIsInstance<Inet4Address>().firstOrNull()
            if (address != null) {
                relayIpv4Cache[hostName] = address
                return InetSocketAddress(address, parsed.port)
            }
            lastError = IllegalArgumentException("The relay has no IPv4 address")
        } catch (exception: Exception) {
            lastError = exception
        }
    }
    // The cache is checked before the static address, so a host that once resolved reuses its last
    // known address.
    val fallback: Inet4Address? = relayIpv4Cache[hostName]
        ?: if (hostName == OFFICIAL_RELAY_HOST) InetAddress.getByName(OFFICIAL_RELAY_IPV4) as Inet4Address else null
    // If no fallback exists, the last attempt's error becomes the cause of the thrown exception.
    return InetSocketAddress(
        fallback ?: throw IllegalArgumentException(
            "The relay hostname could not be resolved after bounded retries and no IPv4 fallback is available",
            lastError,
        ),
        parsed.port,
    )
}
