/*
 * Hides the triangle container on the login activity with GONE, so it also gives up its space in
 * the layout.
 */
package app.ui.callbacks

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.tech.analytics.R
import com.tech.analytics.activity.LoginActivity

class HideTriangleRunnable(private val activity: LoginActivity.LoginCallback) : Runnable {
    override fun run() {
        activity.activity.findViewById<ConstraintLayout>(R.id.triangle_constraintlayout).visibility = View.GONE
    }
}
