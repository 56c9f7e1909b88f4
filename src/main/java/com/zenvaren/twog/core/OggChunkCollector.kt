package com.zenvaren.twog.core

import java.io.ByteArrayOutputStream
import java.io.IOException

/** Thread-safe byte buffer for Ogg chunks; drain returns and clears everything appended so far. */
class OggChunkCollector {
    private val pending = ByteArrayOutputStream()

    @Synchronized @Throws(IOException::class) fun append(bytes: ByteArray) = pending.write(bytes)

    /**
     * The copy and the reset share one lock, so no append can land between them and be lost.
     */
    @Synchronized fun drain(): ByteArray = pending.toByteArray().also { pending.reset() }
}
