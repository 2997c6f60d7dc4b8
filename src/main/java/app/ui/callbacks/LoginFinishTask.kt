/*
 * Runnable that ends the login screen: it hides progress, and after a successful login it clears
 * the stored purchase and opens the main screen flagged as coming from login.
 */
package app.ui.callbacks

import android.content.Intent
import app.analytics.data.LoginEvent
import app.analytics.data.SessionPrefs
import com.tech.analytics.activity.LoginActivity
import com.tech.analytics.activity.MainActivity
import org.greenrobot.eventbus.EventBus

/**
 * Finishes login and navigates to main activity
 */
class LoginFinishTask(private val outer: LoginActivity.Holder) : Runnable {
    override fun run() {
        outer.activity.hideProgress()
        
        if (outer.activity.isLoginSuccessful()) {
            // Clear the stored purchase
            SessionPrefs.instance.setPurchase(null)
            
            // Navigate to main activity
            val intent = Intent(outer.activity, MainActivity::class.java).apply {
                putExtra("isComingFromLogin", true)
            }
            outer.activity.startActivity(intent)
        }
        
        // This runs whether or not login succeeded, so the pending flag is cleared and the login
        // screen closes on failure too.
        SessionPrefs.instance.setLoginPending(false)
        outer.activity.finish()
        EventBus.getDefault().post(LoginEvent())
    }
}
