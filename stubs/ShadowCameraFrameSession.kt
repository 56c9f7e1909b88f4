package stubs

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl

/**
 * Stands in for the camera sensor behind a capture session (Robolectric's session never delivers
 * a frame): a repeating request posts a frame to each of its target surfaces 15 times a second,
 * in real time, until the request stops or the session closes. The ImageReader behind the surface
 * then offers an image whose planes [ShadowCameraFrameImage] fills. Registered in
 * robolectric.properties (LEGACY graphics).
 */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowCameraFrameSession : ShadowCameraCaptureSessionImpl() {
    private var frames: ScheduledFuture<*>? = null

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest,
        callback: CameraCaptureSession.CaptureCallback?,
        handler: Handler?,
    ): Int {
        stopRepeating()
        val targets = request.targets.toList()
        frames = sensor.scheduleAtFixedRate({
            targets.forEach { surface -> runCatching { surface.unlockCanvasAndPost(surface.lockCanvas(null)) } }
        }, 0L, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
        return 1
    }

    @Implementation
    protected fun stopRepeating() {
        frames?.cancel(false)
        frames = null
    }

    @Implementation
    override fun close() {
        stopRepeating()
        super.close()
    }

    private companion object {
        const val FRAME_INTERVAL_MS = 66L
        val sensor = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "stand-in-camera-sensor").apply { isDaemon = true }
        }
    }
}
