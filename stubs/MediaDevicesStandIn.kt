package stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Size
import java.util.concurrent.locks.LockSupport
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Stands in for the phone's media hardware under Robolectric, as the host part (tests, the start
 * command) installs it, never the app: the camera and microphone permissions granted, a rear and a
 * front 640x480 YUV camera (their frames come from [ShadowCameraFrameSession] and
 * [ShadowCameraFrameImage]), a microphone that delivers a 440 Hz tone in real time, and a built-in
 * speaker to route calls to. Robolectric resets all of it between tests.
 */
object MediaDevicesStandIn {
    fun install(context: Context) {
        val app = context.applicationContext as Application
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90))
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270))
        ShadowAudioRecord.setSourceProvider { record -> ToneSource(record.sampleRate) }
        shadowOf(app.getSystemService(AudioManager::class.java)).addAvailableCommunicationDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
            false,
        )
    }

    private fun camera(facing: Int, sensorOrientation: Int): CameraCharacteristics =
        ShadowCameraCharacteristics.newCameraCharacteristics().also { characteristics ->
            val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
            shadow.set(CameraCharacteristics.LENS_FACING, facing)
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation)
            shadow.set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                    .build(),
            )
        }

    /** 16-bit mono samples of a 440 Hz tone, handed out no faster than a microphone records them. */
    private class ToneSource(private val sampleRate: Int) : ShadowAudioRecord.AudioRecordSource {
        private var samples = 0L
        private var startNanos = 0L

        override fun readInByteArray(
            audioData: ByteArray,
            offsetInBytes: Int,
            sizeInBytes: Int,
            isBlocking: Boolean,
        ): Int {
            if (startNanos == 0L) startNanos = System.nanoTime()
            val count = sizeInBytes / 2
            for (index in 0 until count) {
                val value = (sin(2 * PI * 440 * samples++ / sampleRate) * 8_000).toInt()
                audioData[offsetInBytes + 2 * index] = value.toByte()
                audioData[offsetInBytes + 2 * index + 1] = (value shr 8).toByte()
            }
            LockSupport.parkNanos(startNanos + samples * 1_000_000_000L / sampleRate - System.nanoTime())
            return count * 2
        }
    }
}
