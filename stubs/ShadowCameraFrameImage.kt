package stubs

import android.media.Image
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader

/**
 * Stands in for the camera's YUV_420_888 image data (Robolectric's images have no planes): a
 * diagonal luma ramp that moves with each image's timestamp (its frame number) over even chroma,
 * full-size Y and half-size U and V planes. Registered in robolectric.properties.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowCameraFrameImage : ShadowImageReader.ShadowSurfaceImage() {
    @field:RealObject
    private lateinit var image: Image

    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val width = image.width
        val height = image.height
        val shift = (image.timestamp * 2).toInt()
        val luma = ByteArray(width * height) { index -> (index % width + index / width + shift).toByte() }
        return arrayOf(
            Plane(luma, width),
            Plane(ByteArray(width / 2 * (height / 2)) { 100 }, width / 2),
            Plane(ByteArray(width / 2 * (height / 2)) { 160.toByte() }, width / 2),
        )
    }

    private class Plane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride(): Int = rowStride

        override fun getPixelStride(): Int = 1

        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }
}
