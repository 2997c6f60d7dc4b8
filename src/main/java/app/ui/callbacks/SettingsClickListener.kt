/*
 * Dialog button listener that starts SettingsActivity from the held main activity, whatever dialog
 * or button index fired it.
 */
package app.ui.callbacks

import com.tech.analytics.activity.MainActivity
import com.tech.analytics.activity.SettingsActivity

// Opens the settings screen from a dialog button
class SettingsClickListener(
    val activity: MainActivity
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface?, which: Int) {
        activity.startActivity(android.content.Intent(activity, SettingsActivity::class.java))
    }
}
