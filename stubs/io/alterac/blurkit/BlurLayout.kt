// Stand-in for BlurKit's BlurLayout (io.alterac.blurkit, not served here). It does the real work
// minimally: a FrameLayout that shows a blurred, downscaled copy of the screen behind it in an
// ImageView below its children. invalidate() blurs once, startBlur()/pauseBlur() run or stop a
// re-blur on every frame (at most fps times a second), and lockView()/unlockView() keep or drop
// one blurred copy of the whole screen that is cut instead of capturing again.
package io.alterac.blurkit

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * attrs only reaches FrameLayout in this stub; BlurKit's BlurLayout also reads its own attributes,
 * such as blur radius, downscale factor and fps, from the layout XML.
 */
class BlurLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    // BlurKit's defaults.
    var downscaleFactor = 0.12f
    var blurRadius = 12
    var fps = 60

    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    private var running = false
    private var capturing = false
    private var lockedBitmap: Bitmap? = null

    private val invalidationLoop = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            invalidate()
            Choreographer.getInstance().postFrameCallbackDelayed(this, (1000 / fps).toLong())
        }
    }

    init {
        // Without a background the parent would skip draw() below and the capture would include this layout.
        setWillNotDraw(false)
        addView(imageView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun startBlur() {
        if (running || fps <= 0) return
        running = true
        Choreographer.getInstance().postFrameCallback(invalidationLoop)
    }

    fun pauseBlur() {
        running = false
        Choreographer.getInstance().removeFrameCallback(invalidationLoop)
    }

    fun lockView() {
        val root = screenView()
        if (root.width <= 0 || root.height <= 0) return
        lockedBitmap = boxBlur(capture(root, 0, 0, root.width, root.height), blurRadius)
    }

    fun unlockView() {
        lockedBitmap = null
    }

    override fun invalidate() {
        super.invalidate()
        if (capturing) return
        blur()?.let { imageView.setImageBitmap(it) }
    }

    override fun draw(canvas: Canvas) {
        // While the screen is captured this layout leaves itself out of the picture.
        if (!capturing) super.draw(canvas)
    }

    override fun onDetachedFromWindow() {
        pauseBlur()
        super.onDetachedFromWindow()
    }

    private fun screenView(): View = (context as? Activity)?.window?.decorView ?: rootView

    private fun blur(): Bitmap? {
        if (width <= 0 || height <= 0) return null
        val root = screenView()
        val rootLocation = IntArray(2).also { root.getLocationOnScreen(it) }
        val location = IntArray(2).also { getLocationOnScreen(it) }
        val x = location[0] - rootLocation[0]
        val y = location[1] - rootLocation[1]
        val locked = lockedBitmap
        if (locked != null) {
            val left = (x * downscaleFactor).toInt().coerceIn(0, locked.width - 1)
            val top = (y * downscaleFactor).toInt().coerceIn(0, locked.height - 1)
            val w = (width * downscaleFactor).toInt().coerceIn(1, locked.width - left)
            val h = (height * downscaleFactor).toInt().coerceIn(1, locked.height - top)
            return Bitmap.createBitmap(locked, left, top, w, h)
        }
        return boxBlur(capture(root, x, y, width, height), blurRadius)
    }

    // Draws the part (x, y, w, h) of the view, scaled down by downscaleFactor.
    private fun capture(view: View, x: Int, y: Int, w: Int, h: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(
            Math.max(1, (w * downscaleFactor).toInt()), Math.max(1, (h * downscaleFactor).toInt()), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.scale(downscaleFactor, downscaleFactor)
        canvas.translate(-x.toFloat(), -y.toFloat())
        capturing = true
        try {
            view.draw(canvas)
        } finally {
            capturing = false
        }
        return bitmap
    }

    // One horizontal and one vertical box-blur pass of the given radius.
    private fun boxBlur(bitmap: Bitmap, radius: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val horizontal = blurPass(pixels, w, h, radius, 1, w)
        val result = blurPass(horizontal, h, w, radius, w, 1)
        bitmap.setPixels(result, 0, w, 0, 0, w, h)
        return bitmap
    }

    // Averages each pixel with its neighbours up to radius along one direction: `length` pixels per
    // line at distance `step`, `lines` lines at distance `lineStep`.
    private fun blurPass(src: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int): IntArray {
        val out = IntArray(src.size)
        for (line in 0 until lines) {
            val base = line * lineStep
            for (i in 0 until length) {
                var a = 0; var r = 0; var g = 0; var b = 0; var n = 0
                for (k in Math.max(0, i - radius)..Math.min(length - 1, i + radius)) {
                    val c = src[base + k * step]
                    a += c ushr 24; r += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff; n++
                }
                out[base + i * step] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
        return out
    }
}
