/*
 * Runnable that, when run, asks the held login activity to hide its progress and then collapses
 * the progress layout.
 */
package app.ui.callbacks

import android.view.View
import android.widget.LinearLayout
import com.tech.analytics.R
import com.tech.analytics.activity.LoginActivity

/**
 * Hides login progress indicator
 */
class HideProgressTask(private val outer: LoginActivity.Holder) : Runnable {
    override fun run() {
        outer.activity.hideProgress()
        outer.activity.findViewById<LinearLayout>(R.id.linearLayoutProgress).visibility = View.GONE
    }
}
