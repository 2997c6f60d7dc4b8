/*
 * Builds a list of four onboarding fragments once, at construction. Each fragment is made from the
 * activity, a page index from 0 to 3, and a title and description string resource, in the order
 * added.
 */
package app.ui.callbacks

import androidx.fragment.app.Fragment
import app.analytics.incognito.LoginFeaturesFragment
import com.tech.analytics.R
import com.tech.analytics.activity.LoginActivity

/**
 * Fragment pages for the login view pager
 */
class OnboardingPageList(activity: LoginActivity) : ArrayList<Fragment>() {
    /**
     * Indices run 0 to 3 in step with the add order, so a page's position in the list equals the
     * index passed to its fragment.
     */
    init {
        // Add onboarding pages
        add(LoginFeaturesFragment.newInstance(
            activity,
            0,
            activity.getString(R.string.login_view_pager_first_title),
            activity.getString(R.string.login_view_pager_first_desc)
        ))
        
        add(LoginFeaturesFragment.newInstance(
            activity,
            1,
            activity.getString(R.string.login_view_pager_second_title),
            activity.getString(R.string.login_view_pager_second_desc)
        ))
        
        add(LoginFeaturesFragment.newInstance(
            activity,
            2,
            activity.getString(R.string.login_view_pager_third_title),
            activity.getString(R.string.login_view_pager_third_desc)
        ))
        
        add(LoginFeaturesFragment.newInstance(
            activity,
            3,
            activity.getString(R.string.login_view_pager_forth_title),
            activity.getString(R.string.login_view_pager_forth_desc)
        ))
    }
}
