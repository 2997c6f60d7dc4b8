/*
 * Calls resetProgress on the login activity, then asks the user to confirm in an alert dialog
 * whose title and message come from string resources. Only the positive button runs confirmAction;
 * the negative button has a null listener and just closes the dialog.
 */
package app.ui.callbacks

import androidx.appcompat.app.AlertDialog

import com.tech.analytics.R
import com.tech.analytics.activity.LoginActivity

class ConfirmDialogRunnable(private val activity: LoginActivity.LoginCallback, private val confirmAction: () -> Unit) : Runnable {
    override fun run() {
        activity.activity.resetProgress()

        AlertDialog.Builder(activity.activity).apply {
            setTitle(activity.activity.getString(R.string.login_confirm_title))
            setMessage(activity.activity.getString(R.string.login_confirm_message))

            setPositiveButton(android.R.string.yes) {  _, _ ->
                confirmAction()
            }

            setNegativeButton(android.R.string.no, null)
        }.create().show()
    }
}
