/*
 * Renders decoded planar YCrCb frames onto a SurfaceView from one background handler thread, with
 * at most one frame waiting. Each frame passed to submit goes into a latest-frame slot, and submit
 * posts a single drain task. That task converts each frame it takes to ARGB, uploads it to a
 * reused bitmap, draws it scaled and centered, and then wipes the frame's planes. Surface
 * callbacks keep the current holder up to date, and atomic counters feed the stats snapshot.
 * Top-level helpers compute display zoom values per media mode.
 */
package com.zenvaren.twog.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.zenvaren.twog.core.CallMediaMode
import com.zenvaren.twog.core.HvdfPlanarFrame
import com.zenvaren.twog.core.LatestFrameSlot
import com.zenvaren.twog.core.planarYCrCbToArgb
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Draws only the newest decoded planar frame directly to its SurfaceView.
 *
 * Frames are scaled to cover the surface, multiplied by a scalar zoom and centered.
 */
class LatestFrameSurfaceRenderer : AutoCloseable {
    /**
     * Pairs a frame with its submit time so the drain can report submit-to-display latency.
     */
    private data class PendingFrame(val frame: HvdfPlanarFrame, val submittedAtMs: Long)
    data class Stats(val submitted: Long, val rendered: Long, val replacedBeforeRender: Long,
        val averageRenderMs: Double, val lastSubmitToDisplayMs: Long)

    private val thread = HandlerThread("h2g-direct-surface").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Holds the newest submitted frame; its callback wipes the planes of any PendingFrame it is
     * handed.
     */
    private val pending = LatestFrameSlot<PendingFrame> { wipe(it.frame) }
    /**
     * True while a drainLatest task is posted or running, so a burst of submits queues at most one
     * task.
     */
    private val drainScheduled = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val submitted = AtomicLong()
    private val rendered = AtomicLong()
    private val replaced = AtomicLong()
    private val totalRenderNanos = AtomicLong()
    private val lastDisplayLatencyMs = AtomicLong()

    @Volatile private var attachedView: SurfaceView? = null
    @Volatile private var holder: SurfaceHolder? = null
    @Volatile private var zoomMultiplier = UNIFIED_VIDEO_SURFACE_ZOOM
    /**
     * pixels and bitmap are read and written only inside tasks on the handler thread, namely the
     * drain and the close cleanup, so they use no volatile or locking.
     */
    private var pixels = IntArray(0)
    private var bitmap: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    private val callback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(created: SurfaceHolder) { holder = created; scheduleDrain() }
        override fun surfaceChanged(changed: SurfaceHolder, format: Int, width: Int, height: Int) {
            holder = changed; scheduleDrain()
        }
        // The holder is cleared only when it is the one being destroyed, so a late callback for an
        // old surface cannot drop a newer one.
        override fun surfaceDestroyed(destroyed: SurfaceHolder) {
            if (holder == destroyed) holder = null
        }
    }

    fun attach(view: SurfaceView) {
        check(!closed.get()) { "Renderer is closed" }
        // Reattaching the same view does nothing; any other attached view is detached first so its
        // callback stops updating the holder.
        if (attachedView === view) return
        detach()
        attachedView = view
        view.holder.addCallback(callback)
        // When the surface already exists, surfaceCreated will not fire for it, so the holder is
        // taken directly.
        if (view.holder.surface.isValid) holder = view.holder
        scheduleDrain()
    }

    fun detach(view: SurfaceView? = attachedView) {
        val current = view ?: return
        // A view that is not the attached one is ignored, so a stale caller cannot detach a newer
        // view.
        if (attachedView !== current) return
        current.holder.removeCallback(callback)
        if (holder === current.holder) holder = null
        attachedView = null
    }

    fun submit(frame: HvdfPlanarFrame) {
        if (closed.get()) { wipe(frame); return }
        submitted.incrementAndGet()
        // A true result from offer is counted as a frame replaced before it was rendered.
        if (pending.offer(PendingFrame(frame, SystemClock.elapsedRealtime()))) replaced.incrementAndGet()
        scheduleDrain()
    }

    fun resetStats() {
        submitted.set(0); rendered.set(0); replaced.set(0); totalRenderNanos.set(0)
        lastDisplayLatencyMs.set(0)
    }

    fun clear() {
        if (closed.get()) return
        // Drops any waiting frame, then paints the surface black on the handler thread, after any
        // task already queued there.
        pending.clear()
        handler.post {
            if (closed.get()) return@post
            val current = holder ?: return@post
            if (!current.surface.isValid) return@post
            var canvas: Canvas? = null
            try {
                // Falls back to a software canvas when the hardware canvas cannot be locked.
                canvas = try { current.lockHardwareCanvas() } catch (e: RuntimeException) { current.lockCanvas() }
                canvas.drawColor(Color.BLACK)
            } catch (e: RuntimeException) {
            } finally {
                canvas?.let { runCatching { current.unlockCanvasAndPost(it) } }
            }
        }
    }

    /** Pure display scale. */
    fun setZoomMultiplier(value: Float) {
        require(value > 0f && !value.isInfinite() && !value.isNaN()) { "Surface zoom must be finite and positive" }
        zoomMultiplier = value
        scheduleDrain()
    }

    fun stats(): Stats {
        val count = rendered.get()
        // Average is total nanoseconds per rendered frame in milliseconds, e.g. 30,000,000 ns over
        // 3 frames gives 10.0 ms; with no renders it reports 0.0 instead of dividing by zero.
        return Stats(submitted.get(), count, replaced.get(),
            if (count == 0L) 0.0 else totalRenderNanos.get().toDouble() / count / 1_000_000.0,
            lastDisplayLatencyMs.get())
    }

    private fun scheduleDrain() {
        if (!closed.get() && drainScheduled.compareAndSet(false, true)) handler.post { drainLatest() }
    }

    private fun drainLatest() {
        try {
            while (!closed.get()) {
                val item = pending.take() ?: break
                val current = holder
                // Without a valid surface the frame is wiped and skipped, and the loop moves on to
                // any newer one.
                if (current == null || !current.surface.isValid) { wipe(item.frame); continue }
                val start = System.nanoTime()
                try {
                    draw(current, item.frame)
                    rendered.incrementAndGet()
                    totalRenderNanos.addAndGet(System.nanoTime() - start)
                    lastDisplayLatencyMs.set(SystemClock.elapsedRealtime() - item.submittedAtMs)
                } catch (e: RuntimeException) {
                } finally {
                    // Every taken frame is wiped, whether the draw succeeded or threw.
                    wipe(item.frame)
                }
            }
        } finally {
            // Clearing the flag and then rechecking the slot catches a submit that arrived after
            // take returned null, while the flag was still set, and so posted nothing.
            drainScheduled.set(false)
            if (pending.hasValue()) scheduleDrain()
        }
    }

    private fun draw(surfaceHolder: SurfaceHolder, frame: HvdfPlanarFrame) {
        val pixelCount = frame.width * frame.height
        // The ARGB buffer is reallocated only when the frame's pixel count changes.
        if (pixels.size != pixelCount) pixels = IntArray(pixelCount)
        planarYCrCbToArgb(frame, pixels)
        var target = bitmap
        // A new bitmap is made only when the frame size changes; otherwise the same one is reused
        // across frames.
        if (target == null || target.width != frame.width || target.height != frame.height) {
            target = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
            bitmap?.eraseColor(Color.BLACK)
            bitmap?.recycle()
            bitmap = target
        }
        target.setPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        var canvas: Canvas? = null
        try {
            canvas = try { surfaceHolder.lockHardwareCanvas() } catch (e: RuntimeException) { surfaceHolder.lockCanvas() }
            canvas.drawColor(Color.BLACK)
            // Cover the canvas, apply the zoom multiplier and center the result.
            val fit = maxOf(canvas.width.toFloat() / frame.width, canvas.height.toFloat() / frame.height)
            // Example: a 1080x1920 canvas and a 320x240 frame give fit = max(3.375, 8.0) = 8.0;
            // with zoom 0.54 the scale is 4.32, so the frame is drawn 1382.4x1036.8 at left
            // -151.2, top 441.6, cropping the sides.
            val scale = fit * zoomMultiplier
            val width = frame.width * scale
            val height = frame.height * scale
            val left = (canvas.width - width) / 2f
            val top = (canvas.height - height) / 2f
            canvas.drawBitmap(target, null, RectF(left, top, left + width, top + height), paint)
        } finally { canvas?.let { surfaceHolder.unlockCanvasAndPost(it) } }
    }

    override fun close() {
        // Only the first close proceeds; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        detach()
        pending.clear()
        // Cleanup is posted so it runs on the handler thread that owns these buffers, and
        // quitSafely still delivers tasks already due, this one included.
        handler.post {
            pixels.fill(0)
            bitmap?.eraseColor(Color.BLACK)
            bitmap?.recycle()
            bitmap = null
            pixels = IntArray(0)
        }
        thread.quitSafely()
    }

}

/** Display zoom shared by every media mode. */
const val UNIFIED_VIDEO_SURFACE_ZOOM = 0.54f

const val VIDEO_ZOOM_FRACTION_MIN = 0.5f
const val VIDEO_ZOOM_FRACTION_MAX = 1.0f

/**
 * Non-finite input, NaN included, falls back to the maximum 1.0; finite values are clamped, so 0.3
 * becomes 0.5.
 */
fun videoZoomFractionClamped(fraction: Float): Float =
    if (fraction.isFinite()) fraction.coerceIn(VIDEO_ZOOM_FRACTION_MIN, VIDEO_ZOOM_FRACTION_MAX)
    else VIDEO_ZOOM_FRACTION_MAX

/** Mode surface zoom scaled by the clamped video zoom fraction. */
fun displayZoomFor(mode: CallMediaMode, fraction: Float): Float =
    surfaceZoomFor(mode) * videoZoomFractionClamped(fraction)

/**
 * Every listed mode maps to the same shared zoom, so displayZoomFor(mode, 0.5) gives 0.54 * 0.5 =
 * 0.27.
 */
fun surfaceZoomFor(mode: CallMediaMode): Float = when (mode) {
    CallMediaMode.ONLY_AUDIO,
    CallMediaMode.EXTRA_2G,
    CallMediaMode.EXTRA,
    CallMediaMode.MEDIUM -> UNIFIED_VIDEO_SURFACE_ZOOM
}

/**
 * Zeroes the frame's Y, Cr and Cb planes in place.
 */
internal fun wipe(frame: HvdfPlanarFrame) {
    frame.y.fill(0)
    frame.cr.fill(0)
    frame.cb.fill(0)
}
