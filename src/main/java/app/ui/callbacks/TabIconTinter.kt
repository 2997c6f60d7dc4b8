/*
 * Runnable that applies the highlight color with SRC_IN to the background drawable of the image
 * view inside the first navigation tab's custom view. Safe calls turn a missing tab, custom view,
 * image view or background into a silent no-op.
 */
package app.ui.callbacks

import android.graphics.PorterDuff
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.R
import com.tech.analytics.activity.MainActivity

// Tints the first navigation tab's avatar background, or clears the tint
class TabIconTinter(
    val activity: MainActivity
) : Runnable {
    override fun run() {
        // If the activity is already destroyed when this runs, it does nothing.
        if (!activity.isDestroyed) {
            for (i in 0 until activity.findViewById<TabLayout>(R.id.tab_layout_navigation_bar).childCount) {
                // Both branches act on tab 0, and the loop index alone chooses between tinting and
                // clearing.
                if (i == 0) {
                    activity.findViewById<TabLayout>(R.id.tab_layout_navigation_bar).getTabAt(0)?.customView
                        ?.findViewById<ImageView>(R.id.imgView)
                        ?.background?.setColorFilter(
                            ContextCompat.getColor(activity, R.color.color_hilite),
                            PorterDuff.Mode.SRC_IN
                        )
                } else {
                    activity.findViewById<TabLayout>(R.id.tab_layout_navigation_bar).getTabAt(0)?.customView
                        ?.findViewById<ImageView>(R.id.imgView)
                        ?.background?.setColorFilter(null)
                }
            }
        }
    }
}
