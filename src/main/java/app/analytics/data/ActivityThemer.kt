/*
 * Sets the main screen's status-bar colour and icon contrast from which tab, if any, is selected.
 */
package app.analytics.data

import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.R
import com.tech.analytics.activity.MainActivity

/**
 * Colours the main screen's status bar for the selected tab: dark with light icons on the
 * incognito (anonymous stories) tab, light with dark icons on every other tab and with no tab.
 */
object ActivityThemer {
    fun applyTheme(tab: TabLayout.Tab?, activity: MainActivity) {
        // A null tab is never incognito, so the default light look applies.
        val incognito = tab != null && tab.position == activity.INCOGNITO_TAB_INDEX
        val window = activity.window
        window.statusBarColor = ContextCompat.getColor(
            activity,
            if (incognito) R.color.status_bar_incognito else R.color.status_bar_default
        )
        // Only the light-status-bar bit changes and the other decor flags are kept: clearing it
        // gives light icons on the dark incognito bar, setting it gives dark icons on the light
        // one.
        val flags = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = if (incognito) {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
