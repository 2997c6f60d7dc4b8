/*
 * View click listener that hands every click to UserSelfProfileActivity.onSelfProfileClick with
 * the activity it holds.
 */
package app.ui.callbacks

import com.tech.analytics.activity.UserSelfProfileActivity

class SelfProfileClickListener(
    val activity: UserSelfProfileActivity
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        UserSelfProfileActivity.onSelfProfileClick(activity)
    }
}
