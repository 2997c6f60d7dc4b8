/*
 * Calls resetProgress on the login activity and then makes the progress layout visible, in that
 * order; it must run on the main thread because it touches views.
 */
package app.ui.callbacks

import android.view.View
import android.widget.LinearLayout

import com.tech.analytics.R
import com.tech.analytics.activity.LoginActivity

class ShowProgressRunnable(private val activity: LoginActivity.LoginCallback) : Runnable {
    override fun run() {
        activity.activity.resetProgress()
        activity.activity.findViewById<LinearLayout>(R.id.linearLayoutProgress).visibility = View.VISIBLE
    }
}
