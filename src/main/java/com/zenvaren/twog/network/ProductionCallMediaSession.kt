/*
 * Sets up the relay datagram routes for one call and hands them to the media engine: video send
 * and receive when the mode has video, plus priority audio send and receive on a separate relay
 * endpoint. All routes pair in parallel, then each send/receive pair becomes one duplex route for
 * the engine's prepared call. A shared cancelled flag is passed to every route, so cancel() on
 * another thread stops pairing and media loops; cancel also closes whichever routes run() last
 * published under routeLock. The microphone is released and all routes are closed when run returns
 * or throws.
 */
package com.zenvaren.twog.network

import android.content.Context
import com.zenvaren.twog.core.CallMediaConfig
import com.zenvaren.twog.core.CallRole
import com.zenvaren.twog.core.MediaRoutePlan
import com.zenvaren.twog.ui.LatestFrameSurfaceRenderer
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ProductionCallMediaSession(
    context: Context,
    surfaceRenderer: LatestFrameSurfaceRenderer,
    selfViewRenderer: LatestFrameSurfaceRenderer? = null,
) {
    /**
     * The engine does the media work; this class only builds, pairs and closes the routes it uses.
     */
    private val engine = DebugNetworkLoopbackDiagnostic(
        context = context,
        surfaceRenderer = surfaceRenderer,
        selfViewRenderer = selfViewRenderer,
    )
    /**
     * Never reset once set, so every later run throws; routes poll it through isCancelled.
     */
    private val cancelled = AtomicBoolean(false)
    private val routeLock = Any()
    /**
     * Published by run so cancel can close the sockets from another thread; read and written only
     * under routeLock.
     */
    private var activeRoutes: List<ProductionRelayRoute> = emptyList()

    fun setMicrophoneButtonPressed(pressed: Boolean) {
        // A press arriving after cancel is turned into a release.
        engine.setMicrophoneButtonPressed(pressed && !cancelled.get())
    }

    fun flipCamera(): Boolean = engine.flipCamera()

    fun cancel() {
        // compareAndSet makes every cancel after the first a no-op.
        if (!cancelled.compareAndSet(false, true)) return
        engine.setMicrophoneButtonPressed(false)
        engine.cancel()
        // The list is read under the lock but closed outside it; closing the sockets ends blocked
        // pair or receive calls.
        synchronized(routeLock) { activeRoutes }.forEach(ProductionRelayRoute::close)
    }

    fun run(
        videoRelayUri: String,
        audioRelayUri: String,
        routes: MediaRoutePlan,
        localRole: CallRole,
        config: CallMediaConfig,
        callKey: ByteArray,
        onRoutesPaired: () -> Unit = {},
        onProgress: (DebugLoopbackProgress) -> Unit = {},
    ): DebugLoopbackResult {
        require(callKey.size == 32)
        if (cancelled.get()) throw DebugNetworkLoopbackException("Call media stopped.")

        // Audio-only modes resolve no video endpoint, so only the two audio routes are built.
        val videoEndpoint = if (config.mode.hasVideo) resolveIpv4RelayEndpoint(videoRelayUri) else null
        val audioEndpoint = resolveIpv4RelayEndpoint(audioRelayUri)
        // Example: both URIs resolving to the same host and port are rejected; the same host with
        // different ports passes.
        require(videoEndpoint == null || videoEndpoint != audioEndpoint) {
            "Video and priority audio must use different relay ports."
        }

        val videoSend = videoEndpoint?.let {
            ProductionRelayRoute(it, routes.videoSend(localRole), "video send", isCancelled = cancelled::get)
        }
        val videoReceive = videoEndpoint?.let {
            ProductionRelayRoute(
                it,
                routes.videoReceive(localRole),
                "video receive",
                receiveMediaOnSocket = true,
                isCancelled = cancelled::get,
            )
        }
        // Audio routes get 16 KiB send and 32 KiB receive socket buffers instead of the route
        // defaults of 64 and 128 KiB.
        val audioSend = ProductionRelayRoute(
            audioEndpoint,
            routes.audioSend(localRole),
            "priority audio send",
            sendBufferBytes = AUDIO_SEND_BUFFER_BYTES,
            receiveBufferBytes = AUDIO_RECEIVE_BUFFER_BYTES,
            isCancelled = cancelled::get,
        )
        val audioReceive = ProductionRelayRoute(
            audioEndpoint,
            routes.audioReceive(localRole),
            "priority audio receive",
            receiveMediaOnSocket = true,
            sendBufferBytes = AUDIO_SEND_BUFFER_BYTES,
            receiveBufferBytes = AUDIO_RECEIVE_BUFFER_BYTES,
            isCancelled = cancelled::get,
        )
        val allRoutes = listOfNotNull(videoSend, videoReceive, audioSend, audioReceive)
        // Published before pairing so a cancel during the pairing wait of up to 60 s closes these
        // sockets.
        synchronized(routeLock) { activeRoutes = allRoutes }

        try {
            pairConcurrently(allRoutes)
            // Reached only after every route has received PAIRED.
            onRoutesPaired()
            val video = if (videoSend != null && videoReceive != null) {
                SplitDuplexMediaRoute(videoSend, videoReceive)
            } else {
                null
            }
            val audio = SplitDuplexMediaRoute(audioSend, audioReceive)
            return engine.runPreparedCall(
                videoRoute = video,
                audioRoute = audio,
                callKey = callKey,
                mode = config.mode,
                fps = config.fps ?: DEFAULT_AUDIO_ONLY_FPS,
                microphoneMode = config.microphoneMode,
                onProgress = onProgress,
            )
        } finally {
            engine.setMicrophoneButtonPressed(false)
            // Runs whether the call finished or threw.
            allRoutes.forEach(ProductionRelayRoute::close)
            synchronized(routeLock) {
                // The identity check keeps this cleanup from clearing routes published by a later
                // run.
                if (activeRoutes === allRoutes) activeRoutes = emptyList()
            }
        }
    }

    private fun pairConcurrently(routes: List<ProductionRelayRoute>) {
        // One thread per route, so all routes pair at once instead of adding their waits together.
        val executor = Executors.newFixedThreadPool(routes.size)
        val futures = routes.map { route -> executor.submit { route.pair() } }
        try {
            // Waits in list order; the first failure jumps to the catch even while other routes
            // are still pairing.
            futures.forEach { it.get() }
        } catch (exception: Throwable) {
            try {
                // Setting the session-wide flag makes the other pairing loops exit, and closing
                // unblocks their receives, so this also ends the session.
                cancelled.set(true)
                routes.forEach(ProductionRelayRoute::close)
                futures.forEach { it.cancel(true) }
                var failure = exception
                val execution = failure as? ExecutionException
                // Unwraps the ExecutionException to the error that pair itself threw.
                if (execution != null) failure = execution.cause ?: execution
                // Restores the interrupt status when the waiting thread was interrupted.
                if (failure is InterruptedException) Thread.currentThread().interrupt()
                // Route errors pass through unchanged; anything else is wrapped with a generic
                // message.
                if (failure is DebugNetworkLoopbackException) throw failure
                throw DebugNetworkLoopbackException("Media route pairing failed.", failure)
            } finally {
                executor.shutdownNow()
                executor.awaitTermination(1L, TimeUnit.SECONDS)
            }
        }
        // Success path: all pairing tasks have already finished.
        executor.shutdownNow()
        executor.awaitTermination(1L, TimeUnit.SECONDS)
    }

    companion object {
        private const val DEFAULT_AUDIO_ONLY_FPS = 3
        private const val AUDIO_SEND_BUFFER_BYTES = 16 * 1024
        private const val AUDIO_RECEIVE_BUFFER_BYTES = 32 * 1024
    }
}
