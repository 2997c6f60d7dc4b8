/*
 * Makes the login activity's triangle constraint layout visible, reaching the view through the JS
 * interface's outer activity.
 */
package app.ui.callbacks

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.tech.analytics.R
import com.tech.analytics.activity.LoginActivity

class LoginTriangleRunnable(private val loginJSInterface: LoginActivity.LoginJSInterface
) : Runnable
{override fun run(){
 loginJSInterface.outer.findViewById<ConstraintLayout>(R.id.triangle_constraintlayout).visibility =
   View.VISIBLE}
}
