/*
 * Launches the manifest's launcher activity under Robolectric, renders the screen and any showing
 * dialog into one PNG, and prints the visible texts. The companion's helpers are shared with the
 * other tests. launch starts the launcher activity and runs its first messages. render measures,
 * lays out and draws any view into a bitmap. texts walks a view tree for visible, non-blank texts.
 * NATIVE graphics mode is needed so drawing produces real pixels.
 */
package com.tech.analytics

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.squareup.picasso.PicassoProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start: runs the manifest's launcher activity in Robolectric, writes a PNG of the
 * screen (with any dialog it shows) to target/start/launcher.png and prints the visible texts.
 * The backend stand-in (server.BackendServer, through TestApp) runs on a free port meanwhile.
 * Run it with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The rule provides the backend and data the app talks to while it starts.
     */
    @get:Rule
    val app = TestApp()

    @Test
    fun start() {
        val activity = launch()
        // The path is relative to the working directory of the test run.
        val out = File("target/start/launcher.png")
        out.parentFile.mkdirs()
        // The screen is drawn at a fixed 1920 by 1080 pixels.
        val screen = render(activity.window.decorView, 1920)
        // Only a dialog that is still showing is drawn over the screen and printed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            val canvas = Canvas(screen)
            // A black layer with alpha 120 of 255 dims the screen behind the dialog.
            canvas.drawColor(Color.argb(120, 0, 0, 0))
            // The dialog is as tall as it wants and 64 px narrower than the screen. Drawn at x =
            // 32, it leaves 32 px on each side, centred vertically.
            val bitmap = render(dialog, 0, screen.width - 64)
            canvas.drawBitmap(bitmap, 32f, (screen.height - bitmap.height) / 2f, null)
            texts(dialog).forEach { println("dialog: $it") }
        }
        // PNG is lossless, so the quality value 100 has no effect.
        out.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        texts(activity.window.decorView).forEach { println("screen: $it") }
        println("screenshot: ${out.absolutePath}")
    }

    companion object {
        /** Starts the launcher activity as the system would and lets its first messages run. */
        fun launch(): Activity {
            // Robolectric, the host here, doesn't start the providers of the libraries' manifests.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            val context = RuntimeEnvironment.getApplication()
            // The manifest's launcher activity is found as the system would find it; the !! throws
            // if the package has none.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start, resume and visible, as a real
            // launch does.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Messages posted during setup run now, so the first screen is complete.
            ShadowLooper.idleMainLooper()
            return activity
        }

        /** Draws [view] at [width] pixels wide and [height] high, or as high as it wants when 0. */
        fun render(view: View, height: Int, width: Int = 1080): Bitmap {
            // A height of 0 means UNSPECIFIED, letting the view pick its own height, as the dialog
            // does.
            val heightSpec = if (height > 0) View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            // createBitmap fails on a zero height, so an empty view still gets a 1-pixel-high
            // bitmap.
            val bitmap = Bitmap.createBitmap(view.measuredWidth, maxOf(1, view.measuredHeight), Bitmap.Config.ARGB_8888)
            // A white background stands in for the window, so see-through views are not drawn onto
            // transparent pixels.
            bitmap.eraseColor(Color.WHITE)
            view.draw(Canvas(bitmap))
            return bitmap
        }

        /** The texts of the visible text views under [view], in layout order. */
        fun texts(view: View): List<String> = when {
            // A view that is not VISIBLE hides its whole subtree, matching what the user sees.
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            // Children are walked depth first in child order, which gives the layout order of the
            // texts.
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
