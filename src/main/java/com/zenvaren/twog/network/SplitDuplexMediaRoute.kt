/*
 * Joins two relay routes into one duplex route: outgoing bytes go to one route, and incoming reads
 * come from the other.
 */
package com.zenvaren.twog.network

import java.io.IOException

class SplitDuplexMediaRoute(
    private val sendRoute: ProductionRelayRoute,
    private val receiveRoute: ProductionRelayRoute
) : DuplexMediaRoute {

    @Throws(IOException::class)
    override fun send(bytes: ByteArray) {
        sendRoute.send(bytes)
    }

    @Throws(IOException::class)
    override fun receive(): ByteArray? = receiveRoute.receive()

    override fun close() {
        sendRoute.close()
        receiveRoute.close()
    }
}
