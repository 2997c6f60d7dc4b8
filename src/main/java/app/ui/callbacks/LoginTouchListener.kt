package app.ui.callbacks

import android.view.MotionEvent
import android.view.View
import com.tech.analytics.activity.LoginActivity

/**
 * Touch listener for login page behavior
 */
class LoginTouchListener(private val activity: LoginActivity) : View.OnTouchListener {
    
    /**
     * Every branch returns false, so the touch is never consumed and the view's own click and
     * scroll handling still runs.
     */
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Cancel the pending runnable while touching
                activity.handler?.removeCallbacks(activity.triangleRunnable)
                return false
            }
            
            // CANCEL is treated like UP so an interrupted gesture still reschedules the runnable.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Reschedule it once the touch ends
                activity.handler?.postDelayed(activity.triangleRunnable, activity.triangleDelay)
                return false
            }
        }
        
        return false
    }
}
