/*
 * Runs the media side of the network self-test and of a call, plus the small policies it relies
 * on: per-mode jitter-buffer depths, a bounded send queue that drops its oldest frame, and the
 * pause between video fragments. runMedia fixes the key, stream ids and jitter buffer on the
 * instance, opens capture and playout, starts the worker threads and drives audio on the calling
 * thread until a cancel or the first failure. All threads share one list of 34 AtomicInteger
 * counters, a few AtomicLong byte totals and a round-trip list, and each reports through its own
 * ProgressSource over them. Teardown joins the workers, then wipes queued audio and, in a
 * self-test, the random key.
 */
package com.zenvaren.twog.network

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.HvdfDecoder
import com.zenvaren.twog.core.HvdfEncoder
import com.zenvaren.twog.core.HvdfPatchMode
import com.zenvaren.twog.core.MediaRoutePlan
import com.zenvaren.twog.core.MicrophoneMode
import com.zenvaren.twog.core.OpusDecoder
import com.zenvaren.twog.core.OpusEncoder
import com.zenvaren.twog.core.OpusProfile
import com.zenvaren.twog.core.STANDARD_2G_OPUS_PROFILE
import com.zenvaren.twog.core.VideoProfile
import com.zenvaren.twog.ui.LatestFrameSurfaceRenderer
import com.zenvaren.twog.ui.wipe
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.LockSupport
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * True only for the two EXTRA modes. The prefill and maximum depths below both depend on it, so a
 * new mode that needs the deeper buffer has to be listed here.
 */
private fun debugUsesExtraAudioBuffer(mode: CallMediaMode): Boolean =
    mode == CallMediaMode.EXTRA || mode == CallMediaMode.EXTRA_2G

/**
 * Every mode maps to the same standard profile, so the parameter does not change the result. The
 * bitrate below follows from it.
 */
fun debugAudioProfileFor(mode: CallMediaMode): OpusProfile = STANDARD_2G_OPUS_PROFILE

/**
 * Integer division of the profile's bits per second, which truncates: 24,000 gives 24, and 24,999
 * would also give 24.
 */
fun debugAudioBitrateKbpsFor(mode: CallMediaMode): Int = debugAudioProfileFor(mode).bitrate / 1_000

/**
 * Frames the jitter buffer must hold before playout starts: 6 (120 ms of 20 ms frames) in the
 * EXTRA modes, and 2 (40 ms) otherwise.
 */
fun debugAudioPrefillFramesFor(mode: CallMediaMode): Int = if (debugUsesExtraAudioBuffer(mode)) 6 else 2

/**
 * Upper depth of the jitter buffer: 12 frames in the EXTRA modes and 6 otherwise, each twice its
 * prefill.
 */
fun debugAudioMaxFramesFor(mode: CallMediaMode): Int = if (debugUsesExtraAudioBuffer(mode)) 12 else 6

/** Returns whether the newest encoded frame replaced the oldest queued frame. */
internal fun offerBoundedAudioPacket(
    queue: ArrayBlockingQueue<EncodedAudioPacket>,
    packet: EncodedAudioPacket,
): Boolean {
    // Fast path: a free slot takes the packet and nothing is dropped.
    if (queue.offer(packet)) return false
    // Full queue: the oldest frame is removed and its buffer wiped, so the newest frame always
    // gets in. Live audio prefers the latest edge to a backlog.
    queue.poll()?.wipe()
    // Throws IllegalStateException if the retried offer still finds the queue full, for instance
    // when another thread added a frame between the poll and this offer.
    check(queue.offer(packet))
    // True tells the caller to count one live-edge drop.
    return true
}

/** Fragments of one frame are spaced 1 ms apart; a single fragment needs no spacing. */
internal fun videoFragmentSpacingNanos(
    videoIntervalNanos: Long,
    fragmentCount: Int,
): Long {
    // A non-positive frame interval is rejected, even though the spacing itself does not depend on
    // it.
    require(videoIntervalNanos > 0L)
    // A frame has to have at least one fragment; zero fails here with IllegalArgumentException.
    require(fragmentCount > 0)
    return when {
        // One fragment goes out at once. With more, the sender parks 1 ms before each fragment
        // after the first, so a 3-fragment frame spends about 2 ms in pacing.
        fragmentCount == 1 -> 0L
        else -> 1_000_000L
    }
}

/**
 * The media engine of the network loopback self-test ([run]) and of a call ([runPreparedCall]):
 * camera frames go out as HVDF video and microphone frames as Opus audio, sealed by
 * [DebugLoopbackPacketCodec], one duplex route per medium; what comes back is decoded to the
 * surface renderer and played on an AudioTrack. Both run until [cancel] and then return the
 * counters; a cancel that lands before the media flows fails with "Network loopback test stopped."
 * ("Call media stopped." in a call). One instance serves one run.
 *
 * Threads: the caller's thread captures and plays the audio; [runVideoProfileTask] sends the video
 * and starts [runDualRouteTask], which receives it; [runQueuedDualRouteTask] receives the audio and
 * starts [runQueuedRouteTask], which sends the frames the caller's thread queues. Every worker
 * publishes progress over the same counters, at most every 250 ms in all.
 */
class DebugNetworkLoopbackDiagnostic(
    context: Context,
    private val surfaceRenderer: LatestFrameSurfaceRenderer,
    private val selfViewRenderer: LatestFrameSurfaceRenderer?,
) {
    /**
     * The application context keeps the instance from holding an Activity; it is used for the
     * audio service and for capture.
     */
    private val appContext = context.applicationContext
    /**
     * Set by cancel and read by every loop through isRunning and by the relay routes' isCancelled.
     * It is never reset, which is why one instance serves only one run.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Shared by runAudio and ProgressSource. cancel locks it, so no further frames pass once the
     * run is ending.
     */
    private val pushToTalk = DebugPushToTalkGate()
    /**
     * Holds the running capture only between capture.start and teardown, so flipCamera returns
     * false before and after a run.
     */
    private val activeCapture = AtomicReference<LiveDebugMediaCapture?>(null)
    /**
     * Supplies the route-plan seed, the self-test key and the video stream id.
     */
    private val random = SecureRandom()

    // Set before the workers start, which makes them visible to the workers.
    private var key = ByteArray(0)
    /**
     * Chooses the stop message, decides whether stream ids are read from the datagram, and decides
     * whether round trips and loss are measured.
     */
    private var loopback = false
    /**
     * True only for the EXTRA_2G video profile. The sender then encodes keyframe-relative and the
     * receiver adds a KeyframeRelativeVideoGate.
     */
    private var keyframeRelative = false
    /**
     * Random for each run. Audio uses the next id; when the random value is Int.MAX_VALUE, the
     * addition wraps to Int.MIN_VALUE.
     */
    private var videoStreamId = 0
    private var audioStreamId = 0
    /**
     * Created in runMedia for each run. The audio receiver fills it, the caller's thread drains
     * it, and teardown closes it.
     */
    private lateinit var jitterBuffer: LiveAudioJitterBuffer

    /** Hold-to-talk button; in an open-microphone run it changes nothing. */
    fun setMicrophoneButtonPressed(pressed: Boolean) = pushToTalk.setPressed(pressed)

    /** Switches between the front and the rear camera; false without video or when the other facing failed. */
    fun flipCamera(): Boolean = activeCapture.get()?.switchCamera() ?: false

    /** Ends the run: its workers stop and it returns the counters. */
    fun cancel() {
        // Worker loops check this flag on each pass, so each stops once its current receive, poll
        // or sleep returns.
        cancelled.set(true)
        // Forces the gate shut, so a button still held down cannot let more microphone frames
        // through during teardown.
        pushToTalk.lock()
    }

    /**
     * The loopback self-test: the video goes to the relay at [relayUri] and the audio to the one at
     * [relayHost], each over a [RelayLoopbackRoute] that the relay pairs with itself, under a fresh
     * random key. The round trips and the loss are measured on what comes back.
     */
    fun run(
        relayUri: String,
        relayHost: String,
        mode: CallMediaMode,
        videoTransmitFps: Int,
        microphoneMode: MicrophoneMode,
        echoControl: Boolean,
        onProgress: (DebugLoopbackProgress) -> Unit,
    ): DebugLoopbackResult {
        // Eight random bytes, as hex, seed the route plan, so each self-test gets fresh route ids.
        // Only the caller-to-callee ids are used, because the relay pairs each route with itself.
        val plan = MediaRoutePlan.derive(ByteArray(8).also(random::nextBytes).toHex())
        // Audio-only modes open no video route. runMedia then leaves video off, because it drops
        // the profile when there is no route.
        val videoRoute = if (mode.hasVideo) {
            RelayLoopbackRoute(
                resolveIpv4RelayEndpoint(relayUri),
                plan.videoCallerToCallee,
                "video",
                isCancelled = cancelled::get,
            )
        } else {
            null
        }
        val audioRoute = RelayLoopbackRoute(
            resolveIpv4RelayEndpoint(relayHost),
            plan.audioCallerToCallee,
            "audio",
            isCancelled = cancelled::get,
        )
        // A fresh 32-byte key for each self-test; it is zeroed in the finally below.
        val loopbackKey = ByteArray(32).also(random::nextBytes)
        try {
            // Pairing is passed as a lambda so that it runs inside runMedia after capture starts.
            // A cancel during pairing is then checked right after, and capture is still torn down.
            return runMedia(
                videoRoute, audioRoute, loopbackKey, true, mode, videoTransmitFps, microphoneMode, echoControl, onProgress,
            ) {
                // Video pairs first; if that throws, audio is never paired, and both routes are
                // still closed below.
                videoRoute?.pair()
                audioRoute.pair()
            }
        } finally {
            // Closing comes after runMedia has joined all its workers, so no thread is still using
            // these routes.
            videoRoute?.close()
            audioRoute.close()
            // Wipes the key whether the run returned, was cancelled or failed.
            loopbackKey.fill(0)
        }
    }

    /** A call's media over routes already paired with the peer, under the call key; no video without [videoRoute]. */
    fun runPreparedCall(
        videoRoute: DuplexMediaRoute?,
        audioRoute: DuplexMediaRoute,
        callKey: ByteArray,
        mode: CallMediaMode,
        fps: Int,
        microphoneMode: MicrophoneMode,
        onProgress: (DebugLoopbackProgress) -> Unit,
    ): DebugLoopbackResult =
        runMedia(videoRoute, audioRoute, callKey, false, mode, fps, microphoneMode, true, onProgress) {}

    /**
     * The shared body of run and runPreparedCall; pairRoutes is empty in a call because those
     * routes arrive already paired. The key array is stored by reference, so the caller must leave
     * it intact until this returns.
     */
    private fun runMedia(
        videoRoute: DuplexMediaRoute?,
        audioRoute: DuplexMediaRoute,
        key: ByteArray,
        loopback: Boolean,
        mode: CallMediaMode,
        fps: Int,
        microphoneMode: MicrophoneMode,
        echoControl: Boolean,
        onProgress: (DebugLoopbackProgress) -> Unit,
        pairRoutes: () -> Unit,
    ): DebugLoopbackResult {
        // Set before the first cancel check, so stopped() already picks the right message.
        this.loopback = loopback
        // A cancel issued before the run begins stops it before any device is opened.
        if (cancelled.get()) throw stopped()
        // Without a video route the profile is dropped, so capture starts with video disabled and
        // no video worker is created.
        val videoProfile = mode.videoProfile?.takeIf { videoRoute != null }
        val audioProfile = debugAudioProfileFor(mode)
        // Key, flag, ids and jitter buffer are all written before any worker starts; Thread.start
        // makes these writes visible to the new threads.
        this.key = key
        keyframeRelative = videoProfile == VideoProfile.EXTRA_2G
        videoStreamId = random.nextInt()
        // Audio takes the id one above video's, so the two streams differ even under the same key.
        audioStreamId = videoStreamId + 1
        // An EXTRA mode gets a prefill of 6 and a maximum of 12; any other mode gets 2 and 6.
        jitterBuffer = LiveAudioJitterBuffer(debugAudioPrefillFramesFor(mode), debugAudioMaxFramesFor(mode))
        // With echo control the communication route is applied through the AudioManager; without
        // it the AudioManager is not touched.
        val speaker = if (echoControl) {
            CallAudioRoute(PlatformCommunicationRoute(appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager))
        } else {
            null
        }
        // Without echo control the fixed MEDIA policy is the route state; with it, apply returns
        // the state the route reached.
        val routeState = speaker?.apply() ?: CallAudioRoutePolicy.MEDIA
        // The guard is configured from whether voice communication is active on that route.
        val echoGuard = PlayoutEchoGuard.forRoute(routeState.voiceCommunicationActive)
        // Capture uses a fixed 240 x 320 frame and the audio profile's sample rate. The route
        // state decides whether it prefers the voice-communication microphone source.
        val capture = LiveDebugMediaCapture(
            appContext,
            VIDEO_WIDTH,
            VIDEO_HEIGHT,
            fps,
            audioProfile.sampleRate,
            videoEnabled = videoProfile != null,
            preferVoiceCommunicationSource = routeState.capturePrefersVoiceCommunication,
            selfViewRenderer = selfViewRenderer,
        )
        // Holds at most 10 encoded frames between the caller's thread and the audio sender;
        // offerBoundedAudioPacket handles overflow.
        val queue = ArrayBlockingQueue<EncodedAudioPacket>(AUDIO_SEND_QUEUE_FRAMES)
        var track: AudioTrack? = null
        try {
            // Capture starts and is published before pairing, so the self view runs and flipCamera
            // works while the routes pair.
            capture.start()
            activeCapture.set(capture)
            pairRoutes()
            // A cancel that landed during pairing stops the run here, before playout opens.
            if (cancelled.get()) throw stopped()
            // The track is created already playing, but runAudio writes nothing until the jitter
            // buffer reaches its prefill.
            track = openPlayout(audioProfile, routeState)
            val holdToTalk = microphoneMode == MicrophoneMode.HOLD_TO_TALK
            // Holds the first failure from any thread; every loop stops once it is set.
            val failure = AtomicReference<Throwable?>(null)
            // In the order of DebugLoopbackProgress's Int fields, microphoneFramesBlocked last.
            val c = List(PROGRESS_COUNTERS) { AtomicInteger() }
            // The byte totals are AtomicLong: payload bytes returned, and whole datagram bytes
            // sent and returned.
            val returnedBytes = AtomicLong()
            val sentWireBytes = AtomicLong()
            val returnedWireBytes = AtomicLong()
            // Starts at 0, so the first publishIfDue on any thread is due at once and the next one
            // 250 ms later.
            val nextProgressNanos = AtomicLong()
            // A synchronized list, so several receivers can add samples while a snapshot copies
            // them.
            val roundTrips = Collections.synchronizedList(ArrayList<Int>())
            // This source serves the caller's thread and the final result; each worker builds its
            // own over the same objects.
            val progress = ProgressSource(
                this, holdToTalk, onProgress, c, fps, capture, routeState, echoGuard, roundTrips,
                returnedBytes, sentWireBytes, returnedWireBytes, nextProgressNanos,
            )
            // Every counter is an AtomicInteger, so a misplaced argument still compiles; each
            // position in these calls must match the parameter it lands in. The video worker gets
            // the one duplex route as both its send route and its receive route, and the !! holds
            // because videoProfile is non-null only when videoRoute is.
            val workers = listOfNotNull(
                videoProfile?.let { profile ->
                    // counters: imageFramesSent, videoPacketsSent, then the rest in order
                    VideoSendTask(
                        "video", this, capture, profile, videoIntraThreshold(profile), c[0],
                        1_000_000_000L / fps, failure, c[2], sentWireBytes, videoRoute!!, returnedWireBytes,
                        videoRoute, holdToTalk, onProgress,
                        c[1], c[3], c[4], c[5], c[6], c[7], c[8], c[9], c[10], c[11], c[12], c[13], c[14], c[15],
                        c[16], c[17], c[18], c[19], c[20], c[21], c[22], c[23], c[24], c[25], c[26], c[27], c[28],
                        c[29], c[30], c[31], c[32], c[33],
                        fps, routeState, echoGuard, roundTrips, returnedBytes, nextProgressNanos,
                    )
                },
                // counters: audioPacketsReceived, audioLateOrDuplicatePackets, audioReorderedPackets,
                // audioJitterDrops, latest/maxAudioNetworkAgeMs, audioJitterResyncs,
                // audioDatagramsReceived, then the rest in order
                AudioReceiveTask(
                    this, "audio", failure, audioRoute, returnedWireBytes, c[14], roundTrips, c[16], c[17],
                    c[19], c[26], returnedBytes, c[27], queue, c[28], c[32], sentWireBytes, audioRoute,
                    holdToTalk, onProgress,
                    c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8], c[9], c[10], c[11], c[12], c[13],
                    c[15], c[18], c[20], c[21], c[22], c[23], c[24], c[25], c[29], c[30], c[31], c[33],
                    fps, capture, routeState, echoGuard, nextProgressNanos,
                ),
            ).map(::startWorker)
            // Audio runs on this thread and returns once isRunning turns false.
            try {
                runAudio(capture, audioProfile, track, queue, holdToTalk, echoControl, echoGuard, failure, progress)
            } catch (error: Throwable) {
                // An audio error is stored like a worker's, so the workers see it and stop.
                fail(failure, "audio", error)
            } finally {
                // Joining in finally keeps any worker from touching the capture, jitter buffer or
                // queue once teardown below begins.
                workers.forEach(Thread::join)
            }
            // A failure that comes after a cancel, such as a route closed during shutdown, is
            // dropped so the cancel returns the counters; otherwise the stored exception is
            // thrown.
            failure.get()?.let { if (!cancelled.get()) throw it }
            // Counters are read only after all joins, so the result holds every thread's final
            // counts.
            return progress.result(loopback)
        } finally {
            // Cleared first, so a concurrent flipCamera no longer reaches the capture being
            // closed.
            activeCapture.set(null)
            capture.close()
            // Null when a cancel or an error came before playout opened.
            track?.release()
            // Closed after the joins, when neither the thread that fills it nor the thread that
            // drains it is still running.
            jitterBuffer.close()
            // Drains the frames still queued when the sender stopped and wipes each one's Opus
            // bytes.
            generateSequence { queue.poll() }.forEach(EncodedAudioPacket::wipe)
            // Restores whatever the communication route changed; it is null when echo control was
            // off.
            speaker?.close()
        }
    }

    /**
     * The caller's thread: 20 ms microphone frames (the read paces the loop) through the echo
     * guard and the hold-to-talk gate into the send queue, and one jitter-buffer frame (or a
     * concealed one on a gap) to the AudioTrack per frame captured.
     */
    private fun runAudio(
        capture: LiveDebugMediaCapture,
        profile: OpusProfile,
        track: AudioTrack,
        queue: ArrayBlockingQueue<EncodedAudioPacket>,
        holdToTalk: Boolean,
        echoControl: Boolean,
        echoGuard: PlayoutEchoGuard,
        failure: AtomicReference<Throwable?>,
        progress: ProgressSource,
    ) {
        // The same counter list the workers update, indexed by the companion's constants.
        val c = progress.counters
        OpusEncoder(profile).use { encoder ->
            OpusDecoder(profile).use { decoder ->
                while (isRunning(failure)) {
                    // Blocks for one microphone frame. That read is the loop's clock, so playout
                    // runs at one frame per captured frame.
                    val pcm = capture.readAudioFrame()
                    val now = System.nanoTime()
                    // The guard returns a Q15 gain for this capture time, where 16384 halves each
                    // sample.
                    if (echoControl) applyPcmGainQ15(pcm, echoGuard.gainQ15ForCaptureFrame(now))
                    // In hold-to-talk mode a released button drops the frame before encoding; in
                    // open-microphone mode every frame is sent.
                    if (holdToTalk && !pushToTalk.isOpen()) {
                        c[MICROPHONE_FRAMES_BLOCKED].incrementAndGet()
                    } else {
                        // The capture timestamp travels with the frame, so the sender can report
                        // how long it waited in the queue.
                        if (offerBoundedAudioPacket(queue, EncodedAudioPacket(encoder.encode(pcm), now))) {
                            c[AUDIO_SENDER_LIVE_EDGE_DROPS].incrementAndGet()
                        }
                        // Counts frames handed to the queue, including one that displaced an older
                        // frame; the sender counts the datagrams it actually sends.
                        c[AUDIO_PACKETS_SENT].incrementAndGet()
                        c[AUDIO_SEND_QUEUE_DEPTH_FRAMES].set(queue.size)
                        c[MAX_AUDIO_SEND_QUEUE_DEPTH_FRAMES].accumulateAndGet(queue.size, ::maxOf)
                    }
                    // The microphone buffer is zeroed once it has been encoded or blocked.
                    pcm.fill(0)
                    // Returns false until the buffer reaches its prefill, so nothing is played or
                    // concealed before then.
                    if (jitterBuffer.startIfReady()) {
                        val packet = jitterBuffer.takeNext()
                        // A missing frame is concealed by the decoder rather than skipped, which
                        // keeps one playout frame per captured frame.
                        val played = if (packet == null) {
                            c[AUDIO_CONCEALED_FRAMES].incrementAndGet()
                            decoder.concealLoss()
                        } else {
                            c[AUDIO_PACKETS_PLAYED].incrementAndGet()
                            // The jitter buffer's copy of the payload is wiped right after
                            // decoding.
                            decoder.decode(packet).also { packet.fill(0) }
                        }
                        // Each played frame's peak and time go to the guard, which the gain at the
                        // top of the loop draws on for later capture frames.
                        echoGuard.onPlayoutFrame(peakAmplitude(played), now)
                        // A non-blocking write, so a full track buffer never holds up the
                        // microphone read.
                        track.write(played, 0, played.size, AudioTrack.WRITE_NON_BLOCKING)
                        played.fill(0)
                    }
                    // These are set rather than added, so each snapshot shows the current depth
                    // and the track's cumulative underrun count.
                    c[AUDIO_JITTER_DEPTH_FRAMES].set(jitterBuffer.depthFrames())
                    c[AUDIO_TRACK_UNDERRUNS].set(track.underrunCount)
                    progress.publishIfDue()
                }
            }
        }
    }

    /**
     * Plays 16-bit mono PCM at the profile's sample rate as a streaming AudioTrack, started before
     * it is returned.
     */
    private fun openPlayout(profile: OpusProfile, routeState: CallAudioRouteState): AudioTrack {
        // Voice-communication usage when the route state asks for it, so playout follows the call
        // routing; media usage otherwise.
        val usage = if (routeState.playoutUsesVoiceCommunication) {
            AudioAttributes.USAGE_VOICE_COMMUNICATION
        } else {
            AudioAttributes.USAGE_MEDIA
        }
        val minimum = AudioTrack.getMinBufferSize(
            profile.sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer holds at least six frames: a 960-byte frame, for example, gives 5,760 bytes
        // unless the platform minimum is larger.
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(profile.sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(minimum, profile.pcmBytesPerFrame * PLAYOUT_BUFFER_FRAMES))
            .build()
            .also { it.play() }
    }

    /**
     * The one stop condition for every loop: no cancel and no stored failure.
     */
    private fun isRunning(failure: AtomicReference<Throwable?>): Boolean = !cancelled.get() && failure.get() == null

    /**
     * The message follows the loopback flag, so runMedia sets that flag before any call to this.
     */
    private fun stopped() = DebugNetworkLoopbackException(if (loopback) STOPPED_MESSAGE else CALL_STOPPED_MESSAGE)

    /**
     * A loopback gets back only its own stream; in a call each side sends under its own random
     * stream id, so the peer's is read from the datagram (the header is authenticated with it).
     */
    private fun decodePacket(ownStreamId: Int, datagram: ByteArray): DebugLoopbackPacket {
        // In loopback the returned datagram carries this side's own id. In a call the peer's id is
        // read from bytes 1 to 4, big-endian as ByteBuffer defaults, and a datagram under 5 bytes
        // gets id 0.
        val streamId = when {
            loopback -> ownStreamId
            datagram.size >= 5 -> ByteBuffer.wrap(datagram, 1, 4).int
            else -> 0
        }
        // Both receivers catch DebugLoopbackProtocolException for each datagram, so a bad datagram
        // costs only itself.
        return DebugLoopbackPacketCodec.decode(key, streamId, datagram)
    }

    /**
     * What a progress snapshot reads; each worker builds one over the shared counters, [counters]
     * in the order of [DebugLoopbackProgress]'s Int fields with microphoneFramesBlocked last.
     */
    private class ProgressSource(
        private val diagnostic: DebugNetworkLoopbackDiagnostic,
        private val holdToTalk: Boolean,
        private val onProgress: (DebugLoopbackProgress) -> Unit,
        val counters: List<AtomicInteger>,
        private val fps: Int,
        private val capture: LiveDebugMediaCapture,
        private val routeState: CallAudioRouteState,
        private val echoGuard: PlayoutEchoGuard,
        private val roundTrips: MutableList<Int>,
        private val returnedBytes: AtomicLong,
        private val sentWireBytes: AtomicLong,
        private val returnedWireBytes: AtomicLong,
        private val nextProgressNanos: AtomicLong,
    ) {
        /**
         * Keeps a sliding window of the newest 1,000 samples: the 1,001st removes the oldest.
         */
        fun addRoundTrip(milliseconds: Int) {
            synchronized(roundTrips) {
                roundTrips.add(milliseconds)
                if (roundTrips.size > MAX_ROUND_TRIP_SAMPLES) roundTrips.removeAt(0)
            }
        }

        /**
         * Called by every thread; across all of them at most one snapshot goes out per 250 ms.
         */
        fun publishIfDue() {
            val now = System.nanoTime()
            val due = nextProgressNanos.get()
            // Comparing by subtraction stays correct if nanoTime values wrap. The compareAndSet
            // lets one thread claim the slot; a thread that loses the race, or finds the time not
            // yet due, returns without publishing.
            if (now - due >= 0 && nextProgressNanos.compareAndSet(due, now + PROGRESS_INTERVAL_NANOS)) {
                // The callback runs on whichever thread won the slot, so over a run it is called
                // from several threads.
                onProgress(snapshot())
            }
        }

        /**
         * Counters are read one at a time rather than as a set, so one snapshot can mix values
         * taken moments apart.
         */
        fun snapshot(): DebugLoopbackProgress {
            // v holds the 34 values in index order; v[0] to v[32] fill the Int fields by position.
            val v = counters.map(AtomicInteger::get)
            // Copied under the list's lock, so averaging does not race a receiver adding a sample.
            val samples = synchronized(roundTrips) { roundTrips.toList() }
            // In a call no round trips are recorded, so the average is 0. For example, samples of
            // 40, 45 and 51 ms average 45.33, which rounds to 45.
            return DebugLoopbackProgress(
                v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14],
                v[15], v[16], v[17], v[18], v[19], v[20], v[21], v[22], v[23], v[24], v[25], v[26], v[27],
                v[28], v[29], v[30], v[31], v[32],
                microphonePushToTalkOpen = !holdToTalk || diagnostic.pushToTalk.isOpen(),
                microphoneFramesBlocked = v[MICROPHONE_FRAMES_BLOCKED],
                videoTransmitFps = fps,
                microphonePeakPercent = capture.microphonePeakPercent(),
                microphoneEchoControl = composeMicrophoneEchoControlLabel(
                    capture.microphoneEchoControl().label,
                    routeState.label,
                    echoGuard.isSuppressing,
                ),
                averageRoundTripMs = if (samples.isEmpty()) 0 else samples.average().roundToInt(),
                returnedBytes = returnedBytes.get(),
                sentWireBytes = sentWireBytes.get(),
                returnedWireBytes = returnedWireBytes.get(),
            )
        }

        /** The snapshot with the round-trip p95 and, in a loopback, the share of datagrams that did not return. */
        fun result(loopback: Boolean): DebugLoopbackResult {
            // Built from a final snapshot; the round-trip list is copied again, sorted, for the
            // percentile.
            val p = snapshot()
            val samples = synchronized(roundTrips) { roundTrips.sorted() }
            // Loss compares datagrams, video fragments plus audio datagrams, sent against those
            // that came back, counted before authentication.
            val sent = p.videoPacketsSent + p.audioDatagramsSent
            val returned = p.videoPacketsReceived + p.audioDatagramsReceived
            // The p95 takes the sample at rank ceil(0.95 n): with 20 samples, (1900 + 99) / 100 -
            // 1 = 18, the 19th smallest, and one sample gives index 0. For loss, 200 sent and 190
            // back gives 5.0, and more back than sent clamps to 0.
            return DebugLoopbackResult(
                p.imageFramesSent, p.imageFramesReceived, p.videoPacketsSent, p.videoPacketsReceived,
                p.receivedIntraFrames, p.receivedDeltaFrames, p.receivedSkipFrames,
                p.videoInvalidDatagramsOrAuthFramesDropped, p.videoExpiredOrCapacityAssembliesDropped,
                p.videoDecodedFramesRejected, p.videoIntraReferenceUpdates, p.latestVideoFrameAgeMs,
                p.maxVideoFrameAgeMs, p.audioPacketsSent, p.audioPacketsReceived, p.audioPacketsPlayed,
                p.audioLateOrDuplicatePackets, p.audioReorderedPackets, p.audioConcealedFrames,
                p.audioJitterDrops, p.audioSenderLiveEdgeDrops, p.audioSendQueueDepthFrames,
                p.maxAudioSendQueueDepthFrames, p.oldestAudioSendAgeMs, p.latestAudioSendBlockMs,
                p.maxAudioSendBlockMs, p.latestAudioNetworkAgeMs, p.maxAudioNetworkAgeMs, p.audioJitterResyncs,
                p.audioJitterDepthFrames, p.audioTrackUnderruns, p.audioDatagramsSent, p.audioDatagramsReceived,
                p.microphonePushToTalkOpen, p.microphoneFramesBlocked, p.videoTransmitFps,
                p.microphonePeakPercent, p.microphoneEchoControl, p.averageRoundTripMs,
                p95RoundTripMs = if (samples.isEmpty()) 0 else samples[(samples.size * 95 + 99) / 100 - 1],
                packetLossPercent = if (!loopback || sent == 0) 0f else (sent - returned).coerceAtLeast(0) * 100f / sent,
                returnedBytes = p.returnedBytes,
                sentWireBytes = p.sentWireBytes,
                returnedWireBytes = p.returnedWireBytes,
            )
        }
    }

    /**
     * Holds the constants and the static worker bodies. Each worker receives the diagnostic as an
     * argument and reaches its private key, ids, flags and jitter buffer through it.
     */
    companion object {
        private const val STOPPED_MESSAGE = "Network loopback test stopped."
        private const val CALL_STOPPED_MESSAGE = "Call media stopped."
        /**
         * Capture size for self-test and call video alike: 240 wide by 320 high.
         */
        private const val VIDEO_WIDTH = 240
        private const val VIDEO_HEIGHT = 320
        /** Every stream forces an intra (reference) frame this often. */
        private const val VIDEO_REFRESH_SECONDS = 2
        /** Frames this close to the reference go as SKIP. */
        private const val VIDEO_UNCHANGED_MSE_THRESHOLD = 1.0
        /** 200 ms of 20 ms frames; an older frame gives way to the newest. */
        private const val AUDIO_SEND_QUEUE_FRAMES = 10
        /**
         * The audio sender waits at most this long for a frame, which bounds how late it notices a
         * stop while no frames are being queued.
         */
        private const val AUDIO_SEND_POLL_MS = 100L
        /**
         * The playout buffer's floor in frames, used by openPlayout.
         */
        private const val PLAYOUT_BUFFER_FRAMES = 6
        /**
         * 250 ms between progress callbacks across all threads.
         */
        private const val PROGRESS_INTERVAL_NANOS = 250_000_000L
        /**
         * Size of the round-trip window behind the average and the p95.
         */
        private const val MAX_ROUND_TRIP_SAMPLES = 1_000
        /**
         * One counter per Int field of DebugLoopbackProgress plus microphoneFramesBlocked, so
         * indexes run from 0 to 33.
         */
        private const val PROGRESS_COUNTERS = 34

        // Indexes of the caller's audio counters in the counter list.
        private const val AUDIO_PACKETS_SENT = 13
        /**
         * Each index must equal the counter's position in the lists built for ProgressSource: 15
         * is audioPacketsPlayed, after imageFramesSent at 0 and audioPacketsReceived at 14.
         */
        private const val AUDIO_PACKETS_PLAYED = 15
        private const val AUDIO_CONCEALED_FRAMES = 18
        private const val AUDIO_SENDER_LIVE_EDGE_DROPS = 20
        private const val AUDIO_SEND_QUEUE_DEPTH_FRAMES = 21
        private const val MAX_AUDIO_SEND_QUEUE_DEPTH_FRAMES = 22
        private const val AUDIO_JITTER_DEPTH_FRAMES = 29
        private const val AUDIO_TRACK_UNDERRUNS = 30
        /**
         * The last index, 33, which snapshot passes by name rather than by position.
         */
        private const val MICROPHONE_FRAMES_BLOCKED = 33

        /**
         * Video of one profile: starts [runDualRouteTask] to receive on [receiveRoute], then sends
         * the newest camera frame every [frameIntervalNanos] on [sendRoute]: HVDF-encoded (intra
         * every [VIDEO_REFRESH_SECONDS] s as a reference frame, keyframe-relative in Extra2G,
         * otherwise intra also past [intraMseThreshold]) in fragments spaced by
         * [videoFragmentSpacingNanos].
         */
        @JvmStatic
        internal fun runVideoProfileTask(
            label: String,
            diagnostic: DebugNetworkLoopbackDiagnostic,
            capture: LiveDebugMediaCapture,
            profile: VideoProfile,
            intraMseThreshold: Double,
            imageFramesSent: AtomicInteger,
            frameIntervalNanos: Long,
            failure: AtomicReference<Throwable?>,
            videoPacketsSent: AtomicInteger,
            sentWireBytes: AtomicLong,
            sendRoute: DuplexMediaRoute,
            returnedWireBytes: AtomicLong,
            receiveRoute: DuplexMediaRoute,
            holdToTalk: Boolean,
            onProgress: (DebugLoopbackProgress) -> Unit,
            imageFramesReceived: AtomicInteger,
            videoPacketsReceived: AtomicInteger,
            receivedIntraFrames: AtomicInteger,
            receivedDeltaFrames: AtomicInteger,
            receivedSkipFrames: AtomicInteger,
            videoInvalidDatagramsOrAuthFramesDropped: AtomicInteger,
            videoExpiredOrCapacityAssembliesDropped: AtomicInteger,
            videoDecodedFramesRejected: AtomicInteger,
            videoIntraReferenceUpdates: AtomicInteger,
            latestVideoFrameAgeMs: AtomicInteger,
            maxVideoFrameAgeMs: AtomicInteger,
            audioPacketsSent: AtomicInteger,
            audioPacketsReceived: AtomicInteger,
            audioPacketsPlayed: AtomicInteger,
            audioLateOrDuplicatePackets: AtomicInteger,
            audioReorderedPackets: AtomicInteger,
            audioConcealedFrames: AtomicInteger,
            audioJitterDrops: AtomicInteger,
            audioSenderLiveEdgeDrops: AtomicInteger,
            audioSendQueueDepthFrames: AtomicInteger,
            maxAudioSendQueueDepthFrames: AtomicInteger,
            oldestAudioSendAgeMs: AtomicInteger,
            latestAudioSendBlockMs: AtomicInteger,
            maxAudioSendBlockMs: AtomicInteger,
            latestAudioNetworkAgeMs: AtomicInteger,
            maxAudioNetworkAgeMs: AtomicInteger,
            audioJitterResyncs: AtomicInteger,
            audioJitterDepthFrames: AtomicInteger,
            audioTrackUnderruns: AtomicInteger,
            audioDatagramsSent: AtomicInteger,
            audioDatagramsReceived: AtomicInteger,
            microphoneFramesBlocked: AtomicInteger,
            videoTransmitFps: Int,
            routeState: CallAudioRouteState,
            echoGuard: PlayoutEchoGuard,
            roundTrips: MutableList<Int>,
            returnedBytes: AtomicLong,
            nextProgressNanos: AtomicLong,
        ) {
            // counters: imageFramesReceived, videoPacketsReceived, receivedIntraFrames..maxVideoFrameAgeMs, then the rest in order
            val receiver = startWorker(
                VideoReceiveTask(
                    label, diagnostic, receiveRoute, returnedWireBytes, imageFramesReceived, videoPacketsReceived,
                    receivedIntraFrames, receivedDeltaFrames, receivedSkipFrames, roundTrips, returnedBytes,
                    videoInvalidDatagramsOrAuthFramesDropped, videoExpiredOrCapacityAssembliesDropped,
                    videoDecodedFramesRejected, videoIntraReferenceUpdates, latestVideoFrameAgeMs, maxVideoFrameAgeMs,
                    failure, sentWireBytes, sendRoute, holdToTalk, onProgress,
                    imageFramesSent, videoPacketsSent, audioPacketsSent, audioPacketsReceived, audioPacketsPlayed,
                    audioLateOrDuplicatePackets, audioReorderedPackets, audioConcealedFrames, audioJitterDrops,
                    audioSenderLiveEdgeDrops, audioSendQueueDepthFrames, maxAudioSendQueueDepthFrames,
                    oldestAudioSendAgeMs, latestAudioSendBlockMs, maxAudioSendBlockMs, latestAudioNetworkAgeMs,
                    maxAudioNetworkAgeMs, audioJitterResyncs, audioJitterDepthFrames, audioTrackUnderruns,
                    audioDatagramsSent, audioDatagramsReceived, microphoneFramesBlocked,
                    videoTransmitFps, capture, routeState, echoGuard, nextProgressNanos,
                ),
            )
            // Built over the same counters in the fixed order, so this thread publishes progress
            // too.
            val progress = ProgressSource(
                diagnostic, holdToTalk, onProgress,
                listOf(
                    imageFramesSent, imageFramesReceived, videoPacketsSent, videoPacketsReceived, receivedIntraFrames,
                    receivedDeltaFrames, receivedSkipFrames, videoInvalidDatagramsOrAuthFramesDropped,
                    videoExpiredOrCapacityAssembliesDropped, videoDecodedFramesRejected, videoIntraReferenceUpdates,
                    latestVideoFrameAgeMs, maxVideoFrameAgeMs, audioPacketsSent, audioPacketsReceived,
                    audioPacketsPlayed, audioLateOrDuplicatePackets, audioReorderedPackets, audioConcealedFrames,
                    audioJitterDrops, audioSenderLiveEdgeDrops, audioSendQueueDepthFrames,
                    maxAudioSendQueueDepthFrames, oldestAudioSendAgeMs, latestAudioSendBlockMs, maxAudioSendBlockMs,
                    latestAudioNetworkAgeMs, maxAudioNetworkAgeMs, audioJitterResyncs, audioJitterDepthFrames,
                    audioTrackUnderruns, audioDatagramsSent, audioDatagramsReceived, microphoneFramesBlocked,
                ),
                videoTransmitFps, capture, routeState, echoGuard, roundTrips,
                returnedBytes, sentWireBytes, returnedWireBytes, nextProgressNanos,
            )
            // Read once, since it is fixed for the run.
            val keyframeRelative = diagnostic.keyframeRelative
            // frameId counts frames sent and drives the periodic reference frame; sequence counts
            // datagrams across all frames.
            var frameId = 0
            var sequence = 0L
            var nextFrameNanos = System.nanoTime()
            try {
                // One encoder serves the whole loop, so its reference carries from frame to frame
                // until a reset.
                HvdfEncoder().use { encoder ->
                    while (diagnostic.isRunning(failure)) {
                        // Publishing first means this thread still reports when no camera frame
                        // arrives.
                        progress.publishIfDue()
                        // Truncates to whole milliseconds, so a wait under 1 ms is skipped and the
                        // frame goes slightly early.
                        val waitMs = (nextFrameNanos - System.nanoTime()) / 1_000_000L
                        if (waitMs > 0) Thread.sleep(waitMs)
                        // The schedule moves one interval ahead but never behind now, so a stall
                        // does not cause a burst. At 10 fps, a thread running 250 ms late has its
                        // next frame due now rather than 150 ms ago.
                        nextFrameNanos = maxOf(nextFrameNanos + frameIntervalNanos, System.nanoTime())
                        // With no new camera frame the slot is skipped and frameId does not
                        // advance, so the refresh counts frames sent, not time.
                        val frame = capture.takeLatestVideoFrame() ?: continue
                        // Decided from the frame count and fps with a 2 s refresh. The same flag
                        // rides on every fragment as referenceFrame, and it resets the encoder's
                        // reference.
                        val reference = shouldForceVideoIntra(frameId, videoTransmitFps, VIDEO_REFRESH_SECONDS)
                        // Keyframe-relative mode passes -1.0 as the intra threshold; otherwise the
                        // profile's threshold applies. The raw frame is wiped whether or not
                        // encoding throws.
                        val encoded = try {
                            encoder.encode(
                                frame,
                                profile,
                                intraMseThreshold = if (keyframeRelative) -1.0 else intraMseThreshold,
                                unchangedMseThreshold = VIDEO_UNCHANGED_MSE_THRESHOLD,
                                resetReference = reference,
                                keyframeRelative = keyframeRelative,
                            )
                        } finally {
                            wipe(frame)
                        }
                        // The fragment size limit is the packet codec's plaintext capacity.
                        val maxBytes = DebugLoopbackPacketCodec.MAX_PLAINTEXT_BYTES
                        // Ceiling division: with a 1,000-byte limit, 2,500 bytes make 3 fragments,
                        // the last one 500 bytes.
                        val fragments = (encoded.size + maxBytes - 1) / maxBytes
                        val spacingNanos = videoFragmentSpacingNanos(frameIntervalNanos, fragments)
                        // One send time for all fragments, so the receiver's frame age counts from
                        // the first fragment.
                        val sentNanos = System.nanoTime()
                        for (index in 0 until fragments) {
                            // Parks only between fragments, never before the first.
                            if (index > 0) LockSupport.parkNanos(spacingNanos)
                            // Each fragment is its own copy, wiped right after sealing; encoded is
                            // wiped once every fragment is sent.
                            val payload = encoded.copyOfRange(index * maxBytes, minOf(encoded.size, (index + 1) * maxBytes))
                            // Sealed under the run key and the video stream id, with the frame id,
                            // fragment index and count that the reassembler uses.
                            val datagram = DebugLoopbackPacketCodec.encode(
                                diagnostic.key, DebugMediaKind.IMAGE, diagnostic.videoStreamId, sequence++, frameId,
                                index, fragments, sentNanos, payload, referenceFrame = reference,
                            )
                            payload.fill(0)
                            sendRoute.send(datagram)
                            // Counts change only after send returns, so a send that throws is not
                            // counted.
                            videoPacketsSent.incrementAndGet()
                            sentWireBytes.addAndGet(datagram.size.toLong())
                        }
                        encoded.fill(0)
                        imageFramesSent.incrementAndGet()
                        frameId++
                    }
                }
            } catch (error: Throwable) {
                // Stores the error and closes the route, which also ends the receiver's wait on
                // it.
                fail(failure, "$label send", error, sendRoute, receiveRoute)
            } finally {
                // Waits for the receiver, so this task ends only after both of its threads have
                // stopped.
                receiver.join()
            }
        }

        /**
         * Video receive on [receiveRoute]: fragments are authenticated and reassembled, each frame
         * passes the keyframe-relative (Extra2G) or predictive gate around its HVDF decode, and
         * the frames it accepts go to the surface renderer.
         */
        @JvmStatic
        internal fun runDualRouteTask(
            label: String,
            diagnostic: DebugNetworkLoopbackDiagnostic,
            receiveRoute: DuplexMediaRoute,
            returnedWireBytes: AtomicLong,
            imageFramesReceived: AtomicInteger,
            videoPacketsReceived: AtomicInteger,
            receivedIntraFrames: AtomicInteger,
            receivedDeltaFrames: AtomicInteger,
            receivedSkipFrames: AtomicInteger,
            roundTrips: MutableList<Int>,
            returnedBytes: AtomicLong,
            videoInvalidDatagramsOrAuthFramesDropped: AtomicInteger,
            videoExpiredOrCapacityAssembliesDropped: AtomicInteger,
            videoDecodedFramesRejected: AtomicInteger,
            videoIntraReferenceUpdates: AtomicInteger,
            latestVideoFrameAgeMs: AtomicInteger,
            maxVideoFrameAgeMs: AtomicInteger,
            failure: AtomicReference<Throwable?>,
            sentWireBytes: AtomicLong,
            sendRoute: DuplexMediaRoute,
            holdToTalk: Boolean,
            onProgress: (DebugLoopbackProgress) -> Unit,
            imageFramesSent: AtomicInteger,
            videoPacketsSent: AtomicInteger,
            audioPacketsSent: AtomicInteger,
            audioPacketsReceived: AtomicInteger,
            audioPacketsPlayed: AtomicInteger,
            audioLateOrDuplicatePackets: AtomicInteger,
            audioReorderedPackets: AtomicInteger,
            audioConcealedFrames: AtomicInteger,
            audioJitterDrops: AtomicInteger,
            audioSenderLiveEdgeDrops: AtomicInteger,
            audioSendQueueDepthFrames: AtomicInteger,
            maxAudioSendQueueDepthFrames: AtomicInteger,
            oldestAudioSendAgeMs: AtomicInteger,
            latestAudioSendBlockMs: AtomicInteger,
            maxAudioSendBlockMs: AtomicInteger,
            latestAudioNetworkAgeMs: AtomicInteger,
            maxAudioNetworkAgeMs: AtomicInteger,
            audioJitterResyncs: AtomicInteger,
            audioJitterDepthFrames: AtomicInteger,
            audioTrackUnderruns: AtomicInteger,
            audioDatagramsSent: AtomicInteger,
            audioDatagramsReceived: AtomicInteger,
            microphoneFramesBlocked: AtomicInteger,
            videoTransmitFps: Int,
            capture: LiveDebugMediaCapture,
            routeState: CallAudioRouteState,
            echoGuard: PlayoutEchoGuard,
            nextProgressNanos: AtomicLong,
        ) {
            // The same counters in the same fixed order as every other ProgressSource.
            val progress = ProgressSource(
                diagnostic, holdToTalk, onProgress,
                listOf(
                    imageFramesSent, imageFramesReceived, videoPacketsSent, videoPacketsReceived, receivedIntraFrames,
                    receivedDeltaFrames, receivedSkipFrames, videoInvalidDatagramsOrAuthFramesDropped,
                    videoExpiredOrCapacityAssembliesDropped, videoDecodedFramesRejected, videoIntraReferenceUpdates,
                    latestVideoFrameAgeMs, maxVideoFrameAgeMs, audioPacketsSent, audioPacketsReceived,
                    audioPacketsPlayed, audioLateOrDuplicatePackets, audioReorderedPackets, audioConcealedFrames,
                    audioJitterDrops, audioSenderLiveEdgeDrops, audioSendQueueDepthFrames,
                    maxAudioSendQueueDepthFrames, oldestAudioSendAgeMs, latestAudioSendBlockMs, maxAudioSendBlockMs,
                    latestAudioNetworkAgeMs, maxAudioNetworkAgeMs, audioJitterResyncs, audioJitterDepthFrames,
                    audioTrackUnderruns, audioDatagramsSent, audioDatagramsReceived, microphoneFramesBlocked,
                ),
                videoTransmitFps, capture, routeState, echoGuard, roundTrips,
                returnedBytes, sentWireBytes, returnedWireBytes, nextProgressNanos,
            )
            // The gate's window is fps times the 2 s refresh, such as 20 frames at 10 fps, which
            // matches how often the sender forces a reference frame.
            val keyframeGate = if (diagnostic.keyframeRelative) {
                KeyframeRelativeVideoGate(videoTransmitFps * VIDEO_REFRESH_SECONDS)
            } else {
                null
            }
            // Always created, but consulted only when there is no keyframe gate.
            val predictiveGate = PredictiveVideoGate()
            val reassembler = DebugImageReassembler()
            try {
                // One decoder serves the whole loop, so its reference state carries across frames.
                HvdfDecoder().use { decoder ->
                    while (diagnostic.isRunning(failure)) {
                        progress.publishIfDue()
                        // A null receive counts nothing and just rechecks isRunning.
                        val datagram = receiveRoute.receive() ?: continue
                        // Counted before authentication, so this is every datagram that came back,
                        // as the loss figure needs.
                        videoPacketsReceived.incrementAndGet()
                        returnedWireBytes.addAndGet(datagram.size.toLong())
                        val image = try {
                            val packet = diagnostic.decodePacket(diagnostic.videoStreamId, datagram)
                            returnedBytes.addAndGet(packet.payload.size.toLong())
                            // Returns the whole frame once its fragments are complete, and null
                            // until then.
                            reassembler.acceptFrame(packet)
                        } catch (_: DebugLoopbackProtocolException) {
                            // A bad datagram is counted and skipped, and the loop carries on.
                            videoInvalidDatagramsOrAuthFramesDropped.incrementAndGet()
                            null
                        }
                        val stats = reassembler.stats()
                        // The reassembler keeps cumulative totals, so this is set rather than
                        // added.
                        videoExpiredOrCapacityAssembliesDropped.set(stats.stalePacketsDropped + stats.supersededFramesDropped)
                        if (image == null) continue
                        val frameId = image.frameId
                        // A check before decoding: the keyframe gate can refuse a frame by its id
                        // and reference flag, and the payload is then wiped unread.
                        if (keyframeGate?.acceptsPacket(frameId, image.referenceFrame) == false) {
                            image.payload.fill(0)
                            videoDecodedFramesRejected.incrementAndGet()
                            continue
                        }
                        // The gate in use decides whether this frame's decode starts from a fresh
                        // reference.
                        val resetReference = keyframeGate?.resetReferenceFor(frameId, image.referenceFrame)
                            ?: predictiveGate.resetReferenceFor(frameId)
                        // A frame whose reference is gone does not decode.
                        val decoded = try {
                            // The third argument tells the decoder whether the keyframe-relative
                            // gate is in use.
                            decoder.decode(image.payload, resetReference, keyframeGate != null)
                        } catch (_: RuntimeException) {
                            videoDecodedFramesRejected.incrementAndGet()
                            continue
                        } finally {
                            // Runs on both paths, so the payload is wiped after a good decode and
                            // after a rejected one.
                            image.payload.fill(0)
                        }
                        // Every decoded frame is counted by mode, even one the gate then rejects.
                        when (decoded.mode) {
                            HvdfPatchMode.INTRA -> receivedIntraFrames
                            HvdfPatchMode.DELTA -> receivedDeltaFrames
                            HvdfPatchMode.SKIP -> receivedSkipFrames
                        }.incrementAndGet()
                        // After decoding, the gate's decision is final, including whether this
                        // frame resynchronized the reference.
                        val decision = keyframeGate?.complete(frameId, decoded.mode)
                            ?: predictiveGate.complete(frameId, decoded.mode)
                        if (!decision.accept) {
                            // A rejected frame is wiped instead of rendered.
                            wipe(decoded.frame)
                            videoDecodedFramesRejected.incrementAndGet()
                            continue
                        }
                        if (decision.resynchronized) videoIntraReferenceUpdates.incrementAndGet()
                        // The renderer now holds the frame; this loop no longer wipes it.
                        diagnostic.surfaceRenderer.submit(decoded.frame)
                        imageFramesReceived.incrementAndGet()
                        // sentNanos comes from the sender's nanoTime. Only in loopback is that
                        // this device's clock, so round-trip samples are taken only then.
                        val ageMs = ((System.nanoTime() - image.sentNanos) / 1_000_000L).toInt()
                        latestVideoFrameAgeMs.set(ageMs)
                        maxVideoFrameAgeMs.accumulateAndGet(ageMs, ::maxOf)
                        if (diagnostic.loopback) progress.addRoundTrip(ageMs)
                    }
                }
            } catch (error: Throwable) {
                // Closes this route and the send route; in runMedia both are the same duplex
                // route.
                fail(failure, "$label receive", error, receiveRoute, sendRoute)
            }
        }

        /**
         * Audio: starts [runQueuedRouteTask] to send the queued frames on [sendRoute], then receives
         * on [receiveRoute] into the run's jitter buffer, which the caller's thread plays out.
         */
        @JvmStatic
        internal fun runQueuedDualRouteTask(
            diagnostic: DebugNetworkLoopbackDiagnostic,
            label: String,
            failure: AtomicReference<Throwable?>,
            receiveRoute: DuplexMediaRoute,
            returnedWireBytes: AtomicLong,
            audioPacketsReceived: AtomicInteger,
            roundTrips: MutableList<Int>,
            audioLateOrDuplicatePackets: AtomicInteger,
            audioReorderedPackets: AtomicInteger,
            audioJitterDrops: AtomicInteger,
            latestAudioNetworkAgeMs: AtomicInteger,
            returnedBytes: AtomicLong,
            maxAudioNetworkAgeMs: AtomicInteger,
            sendQueue: ArrayBlockingQueue<EncodedAudioPacket>,
            audioJitterResyncs: AtomicInteger,
            audioDatagramsReceived: AtomicInteger,
            sentWireBytes: AtomicLong,
            sendRoute: DuplexMediaRoute,
            holdToTalk: Boolean,
            onProgress: (DebugLoopbackProgress) -> Unit,
            imageFramesSent: AtomicInteger,
            imageFramesReceived: AtomicInteger,
            videoPacketsSent: AtomicInteger,
            videoPacketsReceived: AtomicInteger,
            receivedIntraFrames: AtomicInteger,
            receivedDeltaFrames: AtomicInteger,
            receivedSkipFrames: AtomicInteger,
            videoInvalidDatagramsOrAuthFramesDropped: AtomicInteger,
            videoExpiredOrCapacityAssembliesDropped: AtomicInteger,
            videoDecodedFramesRejected: AtomicInteger,
            videoIntraReferenceUpdates: AtomicInteger,
            latestVideoFrameAgeMs: AtomicInteger,
            maxVideoFrameAgeMs: AtomicInteger,
            audioPacketsSent: AtomicInteger,
            audioPacketsPlayed: AtomicInteger,
            audioConcealedFrames: AtomicInteger,
            audioSenderLiveEdgeDrops: AtomicInteger,
            audioSendQueueDepthFrames: AtomicInteger,
            maxAudioSendQueueDepthFrames: AtomicInteger,
            oldestAudioSendAgeMs: AtomicInteger,
            latestAudioSendBlockMs: AtomicInteger,
            maxAudioSendBlockMs: AtomicInteger,
            audioJitterDepthFrames: AtomicInteger,
            audioTrackUnderruns: AtomicInteger,
            audioDatagramsSent: AtomicInteger,
            microphoneFramesBlocked: AtomicInteger,
            videoTransmitFps: Int,
            capture: LiveDebugMediaCapture,
            routeState: CallAudioRouteState,
            echoGuard: PlayoutEchoGuard,
            nextProgressNanos: AtomicLong,
        ) {
            // counters: oldestAudioSendAgeMs, latest/maxAudioSendBlockMs, audioDatagramsSent, then the rest in order
            val sender = startWorker(
                AudioSendTask(
                    diagnostic, routeState, sendQueue, diagnostic.audioStreamId, oldestAudioSendAgeMs, echoGuard,
                    latestAudioSendBlockMs, maxAudioSendBlockMs, audioDatagramsSent, failure, sentWireBytes, sendRoute,
                    holdToTalk, onProgress,
                    imageFramesSent, imageFramesReceived, videoPacketsSent, videoPacketsReceived, receivedIntraFrames,
                    receivedDeltaFrames, receivedSkipFrames, videoInvalidDatagramsOrAuthFramesDropped,
                    videoExpiredOrCapacityAssembliesDropped, videoDecodedFramesRejected, videoIntraReferenceUpdates,
                    latestVideoFrameAgeMs, maxVideoFrameAgeMs, audioPacketsSent, audioPacketsReceived,
                    audioPacketsPlayed, audioLateOrDuplicatePackets, audioReorderedPackets, audioConcealedFrames,
                    audioJitterDrops, audioSenderLiveEdgeDrops, audioSendQueueDepthFrames,
                    maxAudioSendQueueDepthFrames, latestAudioNetworkAgeMs, maxAudioNetworkAgeMs, audioJitterResyncs,
                    audioJitterDepthFrames, audioTrackUnderruns, audioDatagramsReceived, microphoneFramesBlocked,
                    videoTransmitFps, capture, roundTrips, returnedWireBytes, returnedBytes, nextProgressNanos,
                ),
            )
            // The same counters in the same fixed order as every other ProgressSource.
            val progress = ProgressSource(
                diagnostic, holdToTalk, onProgress,
                listOf(
                    imageFramesSent, imageFramesReceived, videoPacketsSent, videoPacketsReceived, receivedIntraFrames,
                    receivedDeltaFrames, receivedSkipFrames, videoInvalidDatagramsOrAuthFramesDropped,
                    videoExpiredOrCapacityAssembliesDropped, videoDecodedFramesRejected, videoIntraReferenceUpdates,
                    latestVideoFrameAgeMs, maxVideoFrameAgeMs, audioPacketsSent, audioPacketsReceived,
                    audioPacketsPlayed, audioLateOrDuplicatePackets, audioReorderedPackets, audioConcealedFrames,
                    audioJitterDrops, audioSenderLiveEdgeDrops, audioSendQueueDepthFrames,
                    maxAudioSendQueueDepthFrames, oldestAudioSendAgeMs, latestAudioSendBlockMs, maxAudioSendBlockMs,
                    latestAudioNetworkAgeMs, maxAudioNetworkAgeMs, audioJitterResyncs, audioJitterDepthFrames,
                    audioTrackUnderruns, audioDatagramsSent, audioDatagramsReceived, microphoneFramesBlocked,
                ),
                videoTransmitFps, capture, routeState, echoGuard, roundTrips,
                returnedBytes, sentWireBytes, returnedWireBytes, nextProgressNanos,
            )
            try {
                while (diagnostic.isRunning(failure)) {
                    progress.publishIfDue()
                    val datagram = receiveRoute.receive() ?: continue
                    // Counted before decoding, so loss compares raw datagrams.
                    audioDatagramsReceived.incrementAndGet()
                    returnedWireBytes.addAndGet(datagram.size.toLong())
                    val packet = try {
                        diagnostic.decodePacket(diagnostic.audioStreamId, datagram)
                    } catch (_: DebugLoopbackProtocolException) {
                        // Unlike video, a bad audio datagram is skipped without a counter.
                        continue
                    }
                    // A datagram of another kind on the audio route is dropped without being
                    // counted.
                    if (packet.kind != DebugMediaKind.AUDIO) continue
                    audioPacketsReceived.incrementAndGet()
                    returnedBytes.addAndGet(packet.payload.size.toLong())
                    // The sender stamps sentNanos when it sends, not at capture, so this age
                    // leaves out time spent in the send queue.
                    val ageMs = ((System.nanoTime() - packet.sentNanos) / 1_000_000L).toInt()
                    latestAudioNetworkAgeMs.set(ageMs)
                    maxAudioNetworkAgeMs.accumulateAndGet(ageMs, ::maxOf)
                    if (diagnostic.loopback) progress.addRoundTrip(ageMs)
                    // The buffer places frames by sequence. A payload it does not accept is wiped
                    // here; one it accepts stays in the buffer until runAudio decodes and wipes
                    // it.
                    val offer = diagnostic.jitterBuffer.offer(packet.sequence, packet.payload)
                    if (!offer.accepted) packet.payload.fill(0)
                    if (offer.duplicate) audioLateOrDuplicatePackets.incrementAndGet()
                    if (offer.reordered) audioReorderedPackets.incrementAndGet()
                    if (offer.resynchronized) audioJitterResyncs.incrementAndGet()
                    // overwrittenFrames is the number of frames this offer pushed out of the
                    // buffer.
                    audioJitterDrops.addAndGet(offer.overwrittenFrames)
                }
            } catch (error: Throwable) {
                fail(failure, "$label receive", error, receiveRoute, sendRoute)
            } finally {
                // Waits for the sender, so this task returns only when both audio threads have
                // ended.
                sender.join()
            }
        }

        /** Audio send: the queued Opus frames, oldest first, as datagrams of stream [streamId] on [sendRoute]. */
        @JvmStatic
        internal fun runQueuedRouteTask(
            diagnostic: DebugNetworkLoopbackDiagnostic,
            routeState: CallAudioRouteState,
            sendQueue: ArrayBlockingQueue<EncodedAudioPacket>,
            streamId: Int,
            oldestAudioSendAgeMs: AtomicInteger,
            echoGuard: PlayoutEchoGuard,
            latestAudioSendBlockMs: AtomicInteger,
            maxAudioSendBlockMs: AtomicInteger,
            audioDatagramsSent: AtomicInteger,
            failure: AtomicReference<Throwable?>,
            sentWireBytes: AtomicLong,
            sendRoute: DuplexMediaRoute,
            holdToTalk: Boolean,
            onProgress: (DebugLoopbackProgress) -> Unit,
            imageFramesSent: AtomicInteger,
            imageFramesReceived: AtomicInteger,
            videoPacketsSent: AtomicInteger,
            videoPacketsReceived: AtomicInteger,
            receivedIntraFrames: AtomicInteger,
            receivedDeltaFrames: AtomicInteger,
            receivedSkipFrames: AtomicInteger,
            videoInvalidDatagramsOrAuthFramesDropped: AtomicInteger,
            videoExpiredOrCapacityAssembliesDropped: AtomicInteger,
            videoDecodedFramesRejected: AtomicInteger,
            videoIntraReferenceUpdates: AtomicInteger,
            latestVideoFrameAgeMs: AtomicInteger,
            maxVideoFrameAgeMs: AtomicInteger,
            audioPacketsSent: AtomicInteger,
            audioPacketsReceived: AtomicInteger,
            audioPacketsPlayed: AtomicInteger,
            audioLateOrDuplicatePackets: AtomicInteger,
            audioReorderedPackets: AtomicInteger,
            audioConcealedFrames: AtomicInteger,
            audioJitterDrops: AtomicInteger,
            audioSenderLiveEdgeDrops: AtomicInteger,
            audioSendQueueDepthFrames: AtomicInteger,
            maxAudioSendQueueDepthFrames: AtomicInteger,
            latestAudioNetworkAgeMs: AtomicInteger,
            maxAudioNetworkAgeMs: AtomicInteger,
            audioJitterResyncs: AtomicInteger,
            audioJitterDepthFrames: AtomicInteger,
            audioTrackUnderruns: AtomicInteger,
            audioDatagramsReceived: AtomicInteger,
            microphoneFramesBlocked: AtomicInteger,
            videoTransmitFps: Int,
            capture: LiveDebugMediaCapture,
            roundTrips: MutableList<Int>,
            returnedWireBytes: AtomicLong,
            returnedBytes: AtomicLong,
            nextProgressNanos: AtomicLong,
        ) {
            val progress = ProgressSource(
                diagnostic, holdToTalk, onProgress,
                listOf(
                    imageFramesSent, imageFramesReceived, videoPacketsSent, videoPacketsReceived, receivedIntraFrames,
                    receivedDeltaFrames, receivedSkipFrames, videoInvalidDatagramsOrAuthFramesDropped,
                    videoExpiredOrCapacityAssembliesDropped, videoDecodedFramesRejected, videoIntraReferenceUpdates,
                    latestVideoFrameAgeMs, maxVideoFrameAgeMs, audioPacketsSent, audioPacketsReceived,
                    audioPacketsPlayed, audioLateOrDuplicatePackets, audioReorderedPackets, audioConcealedFrames,
                    audioJitterDrops, audioSenderLiveEdgeDrops, audioSendQueueDepthFrames,
                    maxAudioSendQueueDepthFrames, oldestAudioSendAgeMs, latestAudioSendBlockMs, maxAudioSendBlockMs,
                    latestAudioNetworkAgeMs, maxAudioNetworkAgeMs, audioJitterResyncs, audioJitterDepthFrames,
                    audioTrackUnderruns, audioDatagramsSent, audioDatagramsReceived, microphoneFramesBlocked,
                ),
                videoTransmitFps, capture, routeState, echoGuard, roundTrips,
                returnedBytes, sentWireBytes, returnedWireBytes, nextProgressNanos,
            )
            // The datagram sequence the receiving jitter buffer orders on; it starts at 0 each
            // run.
            var sequence = 0L
            try {
                while (diagnostic.isRunning(failure)) {
                    progress.publishIfDue()
                    // Waits up to 100 ms and then rechecks isRunning, so an empty queue holds up
                    // shutdown by no more than that.
                    val packet = sendQueue.poll(AUDIO_SEND_POLL_MS, TimeUnit.MILLISECONDS) ?: continue
                    val now = System.nanoTime()
                    // Age of this frame from capture to now, which includes its time in the queue.
                    oldestAudioSendAgeMs.set(((now - packet.capturedNanos) / 1_000_000L).toInt())
                    val datagram = try {
                        // Audio goes as frame 0, fragment 0 of 1, stamped with the send time.
                        DebugLoopbackPacketCodec.encode(
                            diagnostic.key, DebugMediaKind.AUDIO, streamId, sequence++, 0, 0, 1, now, packet.opus,
                        )
                    } finally {
                        // The Opus bytes are wiped whether or not sealing throws.
                        packet.wipe()
                    }
                    sendRoute.send(datagram)
                    // How long the send call itself blocked, kept as latest and maximum.
                    val blockMs = ((System.nanoTime() - now) / 1_000_000L).toInt()
                    latestAudioSendBlockMs.set(blockMs)
                    maxAudioSendBlockMs.accumulateAndGet(blockMs, ::maxOf)
                    audioDatagramsSent.incrementAndGet()
                    sentWireBytes.addAndGet(datagram.size.toLong())
                }
            } catch (error: Throwable) {
                // Closes only the send route; in runMedia the audio route is one duplex route, so
                // its receiver stops too.
                fail(failure, "audio send", error, sendRoute)
            }
        }

        /**
         * Every worker thread gets the same name.
         */
        private fun startWorker(task: Runnable): Thread =
            Thread(task, "h2g-media-worker").apply {
                // Daemon threads do not keep the process alive; runMedia still joins them.
                isDaemon = true
                start()
            }

        /** Keeps the first failure and closes its routes, so the loops waiting on them stop at once. */
        private fun fail(failure: AtomicReference<Throwable?>, label: String, error: Throwable, vararg routes: DuplexMediaRoute) {
            // An error already of this type keeps its message. Any other is wrapped with its
            // cause, such as "The video send media stream failed."
            val wrapped = error as? DebugNetworkLoopbackException
                ?: DebugNetworkLoopbackException("The $label media stream failed.", error)
            // Only the first failure is stored, and only it closes routes; later errors are
            // dropped.
            if (failure.compareAndSet(null, wrapped)) {
                // Close errors are swallowed, so one route that fails to close does not keep the
                // others open.
                routes.forEach { route -> runCatching { route.close() } }
            }
        }

        /**
         * Largest absolute sample value in 16-bit little-endian PCM.
         */
        private fun peakAmplitude(pcm: ByteArray): Int {
            var peak = 0
            // Steps through byte pairs; a trailing odd byte is ignored.
            for (index in 0 until pcm.size - 1 step 2) {
                // The high byte keeps its sign through toInt and the low byte is masked. Bytes
                // 0xFF, 0x7F give 32767, and 0x00, 0x80 give -32768, whose absolute value 32768 is
                // the largest possible result.
                val sample = (pcm[index + 1].toInt() shl 8) or (pcm[index].toInt() and 0xff)
                peak = maxOf(peak, abs(sample))
            }
            return peak
        }
    }
}
