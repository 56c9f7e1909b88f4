package com.zenvaren.twog.network

import java.io.IOException

/** Closeable route that both sends and receives media payloads. */
interface DuplexMediaRoute : AutoCloseable {
    @Throws(IOException::class)
    fun send(bytes: ByteArray)

    /**
     * A null result carries no payload, and callers must handle it.
     */
    @Throws(IOException::class)
    fun receive(): ByteArray?
}
