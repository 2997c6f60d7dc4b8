// The views of layout activity_main by their ids, as Kotlin Android Extensions generated them for
// `import kotlinx.android.synthetic.main.activity_main.*` (the plugin does not exist for Kotlin 2).
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.R
import com.tech.analytics.util.SwipeControlledViewPager
import com.tech.analytics.util.customswiperefreshlayout.CustomSwipeRefreshLayout
import io.alterac.blurkit.BlurLayout

/**
 * Each of these properties calls findViewById on every read and caches nothing. A read therefore
 * searches the view tree and reflects the activity's current content view.
 */
val Activity.blurLayout: BlurLayout get() = findViewById(R.id.blurLayout)
/**
 * Typed as the custom pager so callers can reach setPagingEnabled. The view behind this id must be
 * of that class, or the read fails with a cast error.
 */
val Activity.view_pager_container: SwipeControlledViewPager get() = findViewById(R.id.view_pager_container)
val Activity.tab_layout_navigation_bar: TabLayout get() = findViewById(R.id.tab_layout_navigation_bar)
val Activity.progress_bar: ProgressBar get() = findViewById(R.id.progress_bar)
val Activity.linear_layout_gold_package: LinearLayout get() = findViewById(R.id.linear_layout_gold_package)
/**
 * Gives the screen the custom refresh layout, whose listener type and loading pill differ from the
 * base class's.
 */
val Activity.swipe_refresh_layout: CustomSwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)
val Activity.viewers_tutorial_container: View get() = findViewById(R.id.viewers_tutorial_container)
val Activity.viewers_stories_container: View get() = findViewById(R.id.viewers_stories_container)
val Activity.closeTutorialButton: View get() = findViewById(R.id.closeTutorialButton)
/**
 * Any CompoundButton fits this type, so the layout may use a checkbox or a switch here.
 */
val Activity.incognito_story_checkbox: CompoundButton get() = findViewById(R.id.incognito_story_checkbox)
val Activity.tutorial_incognito_story_button: View get() = findViewById(R.id.tutorial_incognito_story_button)
