/*
 * Captures live camera frames and 16-bit mono microphone audio for a loopback test, and converts
 * each camera image into a planar frame at the target size. start() checks permissions, then opens
 * the camera on its own handler thread and waits until a session is configured and a first frame
 * is converted, then starts an AudioRecord; any failure closes everything and is rethrown. Camera
 * callbacks hand frames to the consumer through a single latest-frame slot and record the first
 * failure in cameraError, which takeLatestVideoFrame rethrows. readAudioFrame blocks for one 20 ms
 * buffer and raises a running peak level. switchCamera and close share cameraStartLock, so a
 * camera opened during a switch is still released by close.
 */
package com.zenvaren.twog.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.WindowManager

import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat

import com.zenvaren.twog.call.CameraFacingPolicy
import com.zenvaren.twog.core.HvdfPlanarFrame
import com.zenvaren.twog.ui.LatestFrameSurfaceRenderer

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * targetFps must be nonzero, because construction divides by it to set the conversion interval.
 * When selfViewRenderer is given, it receives a copy of every frame that is published.
 */
internal class LiveDebugMediaCapture(
    context: Context,
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val targetFps: Int,
    private val audioSampleRate: Int,
    private val videoEnabled: Boolean = true,
    private val audioEnabled: Boolean = true,
    private val preferVoiceCommunicationSource: Boolean = false,
    private val selfViewRenderer: LatestFrameSurfaceRenderer? = null,
) : AutoCloseable {
    private val appContext = context.applicationContext
    /**
     * A one-way flag set only by close(). Camera callbacks, the startup wait and the audio read
     * loop all check it so they can abandon work.
     */
    private val closed = AtomicBoolean(false)
    private val cameraStartLock = Object()
    /**
     * For example, at 30 fps this is 33,333,333 ns, and an image that arrives sooner than that
     * after the last conversion is closed without being converted.
     */
    private val cameraConversionIntervalNanos = 1_000_000_000L / targetFps
    /**
     * Holds at most one frame that has not been consumed. A frame that gets replaced here is
     * wiped.
     */
    private val latestFrame = AtomicReference<HvdfPlanarFrame?>(null)
    /**
     * Keeps only the first failure, because every writer uses compareAndSet from null. Only
     * releaseCameraStream clears it.
     */
    private val cameraError = AtomicReference<Throwable?>(null)
    /**
     * Holds a value from 0 to 100 that readAudioFrame only ever raises, so it is the loudest peak
     * seen so far.
     */
    private val microphonePeakPercent = AtomicInteger(0)
    private val echoControlState = AtomicReference(EchoControlState.UNAVAILABLE)
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    private var cameraSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var audioRecord: AudioRecord? = null
    private var echoControl: MicrophoneEchoControl? = null
    /**
     * Set by openCameraAndStream before the image reader exists, then read by convertImage on the
     * camera thread.
     */
    private var clockwiseRotation = 0
    private var frontFacing = false
    private var lastConvertedNanos = 0L

    /**
     * ensurePermissions throws before anything is opened, so that failure needs no cleanup. The
     * camera starts before the audio. On any later failure, close() releases whatever already
     * started and marks the instance closed for good.
     */
    fun start() {
        ensurePermissions()
        try {
            if (videoEnabled) startCamera(null)
            if (audioEnabled) startAudio()
        } catch (throwable: Throwable) {
            close()
            // The fallback text is used only when the underlying throwable has no message.
            val fallback = when {
                videoEnabled && audioEnabled -> "Live camera or microphone capture could not start."
                videoEnabled -> "Live camera capture could not start."
                else -> "Live microphone capture could not start."
            }
            throw DebugNetworkLoopbackException(
                throwable.message ?: fallback,
                throwable,
            )
        }
    }

    /**
     * Returns each frame at most once, and null when no new frame has been published since the
     * last call. A removed frame is no longer wiped by this class. A stored camera error is thrown
     * on every call until a switch clears it.
     */
    fun takeLatestVideoFrame(): HvdfPlanarFrame? {
        cameraError.get()?.let {
            throw DebugNetworkLoopbackException("Live camera capture failed.", it)
        }
        return latestFrame.getAndSet(null)
    }

    fun microphonePeakPercent(): Int = microphonePeakPercent.get()

    fun microphoneEchoControl(): EchoControlState = echoControlState.get()

    /**
     * Blocks until one full 20 ms buffer of little-endian samples is read. For example, at 48000
     * Hz that is 960 samples, or 1920 bytes.
     */
    fun readAudioFrame(): ByteArray {
        val record = audioRecord ?: throw DebugNetworkLoopbackException("Live microphone capture is not running.")
        val target = ByteArray(audioSampleRate / 50 * 2)
        var offset = 0
        while (offset < target.size && !closed.get()) {
            // A blocking read can still return fewer bytes than asked, so the loop keeps filling
            // from the current offset.
            val read = record.read(target, offset, target.size - offset, AudioRecord.READ_BLOCKING)
            // A zero or negative result is an error code. Partial samples are zeroed before
            // throwing.
            if (read <= 0) {
                target.fill(0)
                throw DebugNetworkLoopbackException("Microphone read failed with code $read.")
            }
            offset += read
        }
        // This is reached when close() stops the loop in the middle of a buffer.
        if (offset != target.size) {
            target.fill(0)
            throw DebugNetworkLoopbackException("Microphone capture stopped early.")
        }
        var peak = 0
        var index = 0
        // The low byte is masked to unsigned, while the high byte keeps its sign. For example,
        // bytes 0x00 and 0x80 give -32768, which has magnitude 32768.
        while (index < target.size) {
            val low = target[index].toInt() and 0xff
            val high = target[index + 1].toInt()
            val sample = (high shl 8) or low
            val magnitude = if (sample == Short.MIN_VALUE.toInt()) 32768 else kotlin.math.abs(sample)
            if (magnitude > peak) peak = magnitude
            index += 2
        }
        // For example, a peak of 16384 gives 50 and a peak of 32768 gives 100.
        microphonePeakPercent.accumulateAndGet((peak * 100 / 32768).coerceIn(0, 100)) { old, next -> maxOf(old, next) }
        return target
    }

    /**
     * Checks a permission only when its media is enabled.
     */
    private fun ensurePermissions() {
        val cameraAllowed = !videoEnabled || ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED
        val audioAllowed = !audioEnabled || ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (!cameraAllowed || !audioAllowed) {
            throw DebugNetworkLoopbackException(
                when {
                    videoEnabled && audioEnabled ->
                        "Grant camera and microphone permissions before starting the live loopback."
                    videoEnabled -> "Grant camera permission before starting the video self-test."
                    else -> "Grant microphone permission before starting the audio-only loopback."
                },
            )
        }
    }

    /**
     * A null preferredFacing marks the initial start.
     */
    private fun startCamera(preferredFacing: Int?) {
        val cameraManager = appContext.getSystemService(CameraManager::class.java)!!
        val selectedId = selectCameraId(cameraManager, preferredFacing)
        openCameraAndStream(cameraManager, selectedId)
    }

    /**
     * With a preferred facing, only a camera with that lens is accepted. Otherwise the first front
     * camera is chosen, or failing that the first camera listed.
     */
    private fun selectCameraId(cameraManager: CameraManager, preferredFacing: Int?): String {
        val ids = cameraManager.cameraIdList
        return if (preferredFacing != null) {
            ids.firstOrNull { id ->
                cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                    preferredFacing
            } ?: throw DebugNetworkLoopbackException(
                "No ${if (preferredFacing == CameraCharacteristics.LENS_FACING_FRONT) "front" else "rear"} camera is available.",
            )
        } else {
            ids.firstOrNull { id ->
                cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_FRONT
            } ?: ids.firstOrNull() ?: throw DebugNetworkLoopbackException("No camera is available.")
        }
    }

    @Suppress("deprecation")
    private fun openCameraAndStream(cameraManager: CameraManager, cameraId: String) {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
        // frontFacing must be set before relativeRotation runs, because the rotation formula
        // depends on it.
        frontFacing = lensFacing == CameraCharacteristics.LENS_FACING_FRONT
        clockwiseRotation = relativeRotation(characteristics)
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: throw DebugNetworkLoopbackException("Camera stream configuration is unavailable.")
        // If the map returns no YUV sizes, the list is empty and chooseCaptureSize throws.
        val size = chooseCaptureSize(map.getOutputSizes(ImageFormat.YUV_420_888)?.toList().orEmpty())

        // The thread is created once and reused across switches. Only close() quits it.
        if (cameraHandler == null) {
            val thread = HandlerThread("h2g-live-camera").also { it.start() }
            cameraThread = thread
            cameraHandler = Handler(thread.looper)
        }
        val handler = requireNotNull(cameraHandler)
        // acquireLatestImage drops older queued images, so a slow conversion skips frames instead
        // of stalling the three-image queue.
        val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 3)
        imageReader = reader
        reader.setOnImageAvailableListener({ availableReader ->
            val image = availableReader.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                // Each early return still reaches the finally block that closes the image.
                if (closed.get()) return@setOnImageAvailableListener
                val now = System.nanoTime()
                if (now - lastConvertedNanos < cameraConversionIntervalNanos) return@setOnImageAvailableListener
                lastConvertedNanos = now
                val converted = convertImage(image)
                // close() can run while a conversion is in progress. The result is then wiped
                // instead of being published.
                if (closed.get()) {
                    wipe(converted)
                    return@setOnImageAvailableListener
                }
                // The preview gets its own copy, since the converted frame is
                // wiped once it is replaced or released.
                selfViewRenderer?.submit(
                    HvdfPlanarFrame(
                        converted.width,
                        converted.height,
                        converted.y.copyOf(),
                        converted.cr.copyOf(),
                        converted.cb.copyOf(),
                    ),
                )
                latestFrame.getAndSet(converted)?.let(::wipe)
            } catch (throwable: Throwable) {
                // Any failure in conversion or publishing is kept for takeLatestVideoFrame to
                // throw.
                cameraError.compareAndSet(null, throwable)
            } finally {
                image.close()
            }
        }, handler)

        // Every terminal callback path counts this down, so the caller waits at most
        // CAMERA_START_TIMEOUT_SECONDS.
        val openResult = CountDownLatch(1)
        cameraManager.openCamera(
            cameraId,
            object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // This covers close() racing with the open: the device is closed here because
                    // it was never stored for release.
                    if (closed.get()) {
                        camera.close()
                        openResult.countDown()
                        return
                    }
                    // Stored before the session is created, so releaseCameraStream can close it
                    // even if configuration fails.
                    cameraDevice = camera
                    camera.createCaptureSession(
                        listOf(reader.surface),
                        object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(session: CameraCaptureSession) {
                                if (closed.get()) {
                                    session.close()
                                    openResult.countDown()
                                    return
                                }
                                try {
                                    cameraSession = session
                                    val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                                        addTarget(reader.surface)
                                        set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                                        // The frame-rate and autofocus settings are applied only
                                        // when the camera reports a supported value.
                                        chooseFpsRange(characteristics)?.let {
                                            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it)
                                        }
                                        val autofocusModes = characteristics.get(
                                            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                                        ) ?: intArrayOf()
                                        if (CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO in autofocusModes) {
                                            set(
                                                CaptureRequest.CONTROL_AF_MODE,
                                                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                                            )
                                        }
                                    }.build()
                                    session.setRepeatingRequest(request, null, handler)
                                } catch (throwable: Throwable) {
                                    cameraError.compareAndSet(null, throwable)
                                } finally {
                                    openResult.countDown()
                                }
                            }

                            override fun onConfigureFailed(session: CameraCaptureSession) {
                                cameraError.compareAndSet(
                                    null,
                                    DebugNetworkLoopbackException("Camera session configuration failed."),
                                )
                                openResult.countDown()
                            }
                        },
                        handler,
                    )
                }

                // After startup, a disconnect or error still lands in cameraError and comes out of
                // takeLatestVideoFrame.
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    cameraError.compareAndSet(
                        null,
                        DebugNetworkLoopbackException("Camera disconnected."),
                    )
                    openResult.countDown()
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    cameraError.compareAndSet(
                        null,
                        DebugNetworkLoopbackException("Camera failed with code $error."),
                    )
                    openResult.countDown()
                }
            },
            handler,
        )

        if (!openResult.await(CAMERA_START_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw DebugNetworkLoopbackException("Camera startup timed out.")
        }
        // Rethrows a failure recorded by any callback during the open.
        cameraError.get()?.let { throw it }
        // A configured session alone does not prove delivery, so startup waits up to 5 s for a
        // first converted frame, polling every 10 ms. That frame stays in latestFrame for the
        // consumer. A close() that waits for a switch ends the wait at once.
        val deadline = System.nanoTime() + 5_000_000_000L
        while (latestFrame.get() == null && !closed.get() && System.nanoTime() < deadline) {
            cameraError.get()?.let { throw it }
            Thread.sleep(10)
        }
        // This is also reached when close() ends the wait early.
        if (latestFrame.get() == null) {
            throw DebugNetworkLoopbackException("Camera produced no frames.")
        }
    }

    /**
     * Returns true only when the requested facing opened. It returns false when capture is closed,
     * video is disabled or not started, when the opposite facing was opened instead, or when both
     * attempts failed, in which case the error is stored for takeLatestVideoFrame.
     */
    fun switchCamera(): Boolean {
        if (closed.get() || !videoEnabled) return false
        synchronized(cameraStartLock) {
            // A null handler means the camera was never started or has been closed.
            if (closed.get() || cameraHandler == null) return false
            val previousFrontFacing = frontFacing
            val nextFrontFacing = CameraFacingPolicy.nextIsFrontFacing(previousFrontFacing)
            val targetFacing = if (nextFrontFacing) {
                CameraCharacteristics.LENS_FACING_FRONT
            } else {
                CameraCharacteristics.LENS_FACING_BACK
            }
            // Releasing also wipes the pending frame, clears the stored camera error and resets the
            // throttle, so the new camera neither rethrows the old one's error nor is throttled by
            // its timestamp.
            releaseCameraStream()
            return runCatching {
                startCamera(targetFacing)
                true
            }.recoverCatching {
                releaseCameraStream()
                // Fall back to the opposite direction without presenting it
                // as a successful flip.
                startCamera(
                    if (nextFrontFacing) {
                        CameraCharacteristics.LENS_FACING_BACK
                    } else {
                        CameraCharacteristics.LENS_FACING_FRONT
                    },
                )
                false
            }.getOrElse { cleanupError ->
                releaseCameraStream()
                // Set after the release, so this error is not cleared by it.
                cameraError.compareAndSet(null, cleanupError)
                false
            }
        }
    }

    /**
     * The order is repeating requests, then session, device and reader. stopRepeating can throw on
     * a session that is already closed, hence the runCatching. The handler thread stays alive.
     */
    private fun releaseCameraStream() {
        runCatching { cameraSession?.stopRepeating() }
        cameraSession?.close()
        cameraSession = null
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
        latestFrame.getAndSet(null)?.let(::wipe)
        cameraError.set(null)
        lastConvertedNanos = 0L
    }

    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    private fun startAudio() {
        // A zero or negative minimum means the platform rejected this format or rate.
        val minimum = AudioRecord.getMinBufferSize(
            audioSampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minimum <= 0) throw DebugNetworkLoopbackException("Microphone is unavailable.")
        val sourceOrder = if (preferVoiceCommunicationSource) {
            listOf(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.MIC,
            )
        } else {
            listOf(
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            )
        }
        // The first source whose builder succeeds and reaches STATE_INITIALIZED is used. The
        // buffer holds at least eight 20 ms frames, for example 15360 bytes at 48000 Hz, or the
        // platform minimum if that is larger.
        val record = sourceOrder.firstNotNullOfOrNull { source ->
            val candidate = runCatching {
                AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(audioSampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(maxOf(minimum, audioSampleRate / 50 * 2 * 8))
                    .build()
            }.getOrNull() ?: return@firstNotNullOfOrNull null
            if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                candidate
            } else {
                // AudioRecord holds native resources; release every rejected candidate.
                candidate.release()
                null
            }
        } ?: throw DebugNetworkLoopbackException("Microphone initialization failed.")
        // The effect is attached to the session before recording starts, and its result becomes
        // the reported echo-control state.
        val echoControl = MicrophoneEchoControl(PlatformEchoControlEffectFactory)
        echoControlState.set(echoControl.attach(record.audioSessionId))
        this.echoControl = echoControl
        record.startRecording()
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            echoControl.close()
            this.echoControl = null
            echoControlState.set(EchoControlState.UNAVAILABLE)
            record.release()
            throw DebugNetworkLoopbackException("Microphone could not start recording.")
        }
        // Assigned only after recording has started, so readAudioFrame never gets a record that
        // did not reach the recording state.
        audioRecord = record
    }

    /**
     * Prefers sizes that cover the target, then the closest aspect ratio, then the smallest area.
     * For example, for a 640x480 target with 1920x1080, 800x600 and 1280x960 available, all three
     * cover it, the last two match 4:3, and 800x600 wins on area.
     */
    private fun chooseCaptureSize(sizes: List<Size>): Size {
        if (sizes.isEmpty()) throw DebugNetworkLoopbackException("Camera has no YUV output size.")
        val covering = sizes.filter { it.width >= targetWidth && it.height >= targetHeight }
        val candidates = if (covering.isNotEmpty()) covering else sizes
        val targetAspect = targetWidth.toDouble() / targetHeight
        return candidates.minWithOrNull(
            compareBy<Size> { kotlin.math.abs(it.width.toDouble() / it.height - targetAspect) }
                .thenBy { it.width.toLong() * it.height },
        ) ?: sizes.first()
    }

    /**
     * Prefers the narrowest range that contains targetFps. For example, at 30 with [15,30],
     * [30,30] and [7,30], the result is [30,30]. With no containing range it takes the smallest
     * summed distance: for 60, [15,30] scores 75 and [30,30] scores 60. It returns null when no
     * ranges are reported.
     */
    private fun chooseFpsRange(characteristics: CameraCharacteristics): Range<Int>? {
        val ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            .orEmpty()
        return ranges
            .filter { targetFps in it.lower..it.upper }
            .minWithOrNull(
                compareBy<Range<Int>> { it.upper - it.lower }
                    .thenBy { kotlin.math.abs(it.upper - targetFps) },
            ) ?: ranges.minByOrNull {
            kotlin.math.abs(it.upper - targetFps) + kotlin.math.abs(it.lower - targetFps)
        }
    }

    /**
     * For example, a front sensor at 270 on a display at 90 gives 0, and a back sensor at 90 on a
     * display at 0 gives 90. Display rotation is read once per open.
     */
    @Suppress("DEPRECATION")
    private fun relativeRotation(characteristics: CameraCharacteristics): Int {
        val sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val displayRotation = windowManager.defaultDisplay.rotation
        val displayDegrees = when (displayRotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        return if (frontFacing) {
            (sensor + displayDegrees) % 360
        } else {
            (sensor - displayDegrees + 360) % 360
        }
    }

    /**
     * Passes each plane's row and pixel strides, because YUV_420_888 lets these vary between
     * devices. Planes 0, 1 and 2 are Y, U and V.
     */
    private fun convertImage(image: Image): HvdfPlanarFrame {
        require(image.format == ImageFormat.YUV_420_888 && image.planes.size >= 3)
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        return CameraYuvAreaConverter.convert(
            image.width,
            image.height,
            targetWidth,
            targetHeight,
            clockwiseRotation,
            frontFacing,
            YuvPlaneView(yPlane.buffer, yPlane.rowStride, yPlane.pixelStride),
            YuvPlaneView(uPlane.buffer, uPlane.rowStride, uPlane.pixelStride),
            YuvPlaneView(vPlane.buffer, vPlane.rowStride, vPlane.pixelStride),
        )
    }

    override fun close() {
        // Only the first call does any work.
        if (!closed.compareAndSet(false, true)) return
        // stop() can throw on a record that is not recording, and release must still run.
        runCatching { audioRecord?.stop() }
        audioRecord?.release()
        audioRecord = null
        echoControl?.close()
        echoControl = null
        // Taken after a running switchCamera, so the camera it opens is released here too.
        synchronized(cameraStartLock) {
            releaseCameraStream()
            cameraThread?.quitSafely()
            // Waits at most one second for the camera thread to finish its queued work.
            runCatching { cameraThread?.join(1_000) }
            cameraThread = null
            cameraHandler = null
        }
    }

    /**
     * Zeroes the arrays in place, so anyone holding the same arrays sees zeros.
     */
    private fun wipe(frame: HvdfPlanarFrame) {
        frame.y.fill(0)
        frame.cr.fill(0)
        frame.cb.fill(0)
    }

    companion object {
        /**
         * Limits only the wait for the open callbacks. The first-frame wait has its own 5 s
         * deadline.
         */
        private const val CAMERA_START_TIMEOUT_SECONDS = 5L
    }
}
