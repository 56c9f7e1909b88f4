package stubs

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Stands in for the display surface behind a SurfaceView (Robolectric's holder has no Surface):
 * the holder hands out a valid Surface whose canvas frames are drawn on, as a screen's would be.
 * Registered in robolectric.properties (LEGACY graphics).
 */
@Implements(SurfaceView::class)
class ShadowDisplaySurfaceView : ShadowSurfaceView() {
    private val displayHolder = object : FakeSurfaceHolder() {
        private val display = Surface(SurfaceTexture(0))

        override fun getSurface(): Surface = display

        override fun lockCanvas(): Canvas = display.lockCanvas(null)

        override fun lockCanvas(dirty: Rect?): Canvas = display.lockCanvas(dirty)

        override fun unlockCanvasAndPost(canvas: Canvas) = display.unlockCanvasAndPost(canvas)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = displayHolder
}
