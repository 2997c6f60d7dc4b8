/*
 * Builds, at construction time, the ordered feature pages that the single-offer subscription
 * screen pages through. Each page is a fragment made from a title and description string pair
 * taken from the activity's resources. Three activity flags are read only once, here, to decide
 * which optional pages are included. They must therefore be set before the list is created, and
 * changing them later leaves the list as it is. SingleOfferPageChangeListener reads the same flags
 * to undo the gaps that skipped pages leave in the positions.
 */
package app.ui.callbacks

import androidx.fragment.app.Fragment
import app.analytics.incognito.SubscriptionFeaturesFragment
import com.tech.analytics.R
import com.tech.analytics.activity.SubscriptionSingleOfferActivity

// Feature pages shown on the single-offer subscription screen
class SingleOfferFeatureList(
    activity: SubscriptionSingleOfferActivity
) : ArrayList<Fragment>() {
    /**
     * The order here fixes the page indexes that SingleOfferPageChangeListener maps to analytics
     * sources. Adding, removing or reordering pages needs a matching change there.
     */
    init {
        // Always the first page, full index 0.
        this.add(
            SubscriptionFeaturesFragment.newInstance(
                activity,
                activity.getString(R.string.sub_feature_title1),
                activity.getString(R.string.sub_feature_desc1),
            )
        )

        // Full index 1. When it is left out, the listener shifts every later index by one.
        if (!activity.hideAnonymousStoryWatch) {
            // Skipped when hideAnonymousStoryWatch is true. In that case the not-following-back
            // page, if it is shown, lands at list position 1.
            this.add(
                SubscriptionFeaturesFragment.newInstance(
                    activity,
                    activity.getString(R.string.sub_feature_title2),
                    activity.getString(R.string.sub_feature_desc2),
                )
            )
        }

        // Full index 2, placed between the title2 and title3 pages. When it is left out, the
        // listener adds one more shift.
        if (activity.showNotFollowingBack) {
            // Included only when showNotFollowingBack is true, the opposite sense to the two hide
            // flags.
            this.add(
                SubscriptionFeaturesFragment.newInstance(
                    activity,
                    activity.getString(R.string.sub_feature_title11),
                    activity.getString(R.string.sub_feature_desc11),
                )
            )
        }

        // Full index 3 and always present. With both optional pages before it left out, its list
        // position falls to 1, and the listener moves that back to 3.
        this.add(
            SubscriptionFeaturesFragment.newInstance(
                activity,
                activity.getString(R.string.sub_feature_title3),
                activity.getString(R.string.sub_feature_desc3),
            )
        )

        // From full index 4 on, every page is always present, so the shifts worked out for earlier
        // pages carry through unchanged.
        this.add(
            SubscriptionFeaturesFragment.newInstance(
                activity,
                activity.getString(R.string.sub_feature_title4),
                activity.getString(R.string.sub_feature_desc4),
            )
        )

        this.add(
            SubscriptionFeaturesFragment.newInstance(
                activity,
                activity.getString(R.string.sub_feature_title5),
                activity.getString(R.string.sub_feature_desc5),
            )
        )

        this.add(
            SubscriptionFeaturesFragment.newInstance(
                activity,
                activity.getString(R.string.sub_feature_title6),
                activity.getString(R.string.sub_feature_desc6),
            )
        )

        this.add(
            SubscriptionFeaturesFragment.newInstance(
                activity,
                activity.getString(R.string.sub_feature_title7),
                activity.getString(R.string.sub_feature_desc7),
            )
        )

        // Full index 8, the last page whose string number matches its full index. The next two
        // pages use strings 10 and then 9.
        this.add(
            SubscriptionFeaturesFragment.newInstance(
                activity,
                activity.getString(R.string.sub_feature_title8),
                activity.getString(R.string.sub_feature_desc8),
            )
        )

        // Full index 9, which the listener maps to ENGAGEMENT.
        this.add(
            SubscriptionFeaturesFragment.newInstance(
                activity,
                activity.getString(R.string.sub_feature_title10),
                activity.getString(R.string.sub_feature_desc10),
            )
        )

        // Last page, full index 10. Leaving it out shifts no earlier index, so the list holds 8 to
        // 11 pages.
        if (!activity.hideSuperFollow) {
            // Uses the title9 strings even though it comes after the title10 page.
            this.add(
                SubscriptionFeaturesFragment.newInstance(
                    activity,
                    activity.getString(R.string.sub_feature_title9),
                    activity.getString(R.string.sub_feature_desc9),
                )
            )
        }
    }

}
