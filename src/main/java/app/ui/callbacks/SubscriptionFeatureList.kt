/*
 * Builds the ordered feature pages for SubscriptionActivity while the list is constructed, reading
 * the activity's flags only once. Each page is a SubscriptionFeaturesFragment made from a pair of
 * title and description string resources. SubscriptionPageChangeListener turns a selected position
 * back into a feature by shifting past the pages that skipFeatureTwo and includeFeatureEleven
 * leave out here.
 */
package app.ui.callbacks

import androidx.fragment.app.Fragment

import app.analytics.incognito.SubscriptionFeaturesFragment

import com.tech.analytics.R
import com.tech.analytics.activity.SubscriptionActivity

class SubscriptionFeatureList(activity: SubscriptionActivity): ArrayList<Fragment>() {
    override val size: Int get() = super.size
    init {
        add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title1), activity.getString(R.string.sub_feature_desc1)))
        // Feature two is present unless skipFeatureTwo is set.
        if (!activity.skipFeatureTwo) {
            add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title2), activity.getString(R.string.sub_feature_desc2)))
        }
        // Feature eleven is opt-in. When present it sits right after feature two, or right after
        // feature one if two is skipped.
        if (activity.includeFeatureEleven) {
            add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title11), activity.getString(R.string.sub_feature_desc11)))
        }
        // Features three to eight and then ten are always added, in that order, so ten comes
        // before nine.
        add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title3), activity.getString(R.string.sub_feature_desc3)))
        add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title4), activity.getString(R.string.sub_feature_desc4)))
        add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title5), activity.getString(R.string.sub_feature_desc5)))
        add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title6), activity.getString(R.string.sub_feature_desc6)))
        add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title7), activity.getString(R.string.sub_feature_desc7)))
        add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title8), activity.getString(R.string.sub_feature_desc8)))
        add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title10), activity.getString(R.string.sub_feature_desc10)))
        // Feature nine, when present, is last. The list holds 8 to 11 pages: 8 with two and nine
        // skipped and eleven left out, and 11 with all three optional pages in.
        if (!activity.skipFeatureNine) {
            add(SubscriptionFeaturesFragment.newInstance(activity, activity.getString(R.string.sub_feature_title9), activity.getString(R.string.sub_feature_desc9)))

        }
    }
}
