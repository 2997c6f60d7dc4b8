/*
 * Handed to the five-stars rating dialog; when the rating is negative, it opens the support
 * request list over the activity it was made with.
 */
package com.tech.analytics.activity

import angtrim.com.fivestarslibrary.NegativeReviewListener
import zendesk.support.requestlist.RequestListActivity

/**
 * A rating below the dialog's upper bound: instead of the store page, the user is taken to the
 * support requests to tell what is wrong.
 */
class RatingDialogPrimaryListener(private val activity: MainActivity) : NegativeReviewListener {
    override fun onNegativeReview(stars: Int) {
        if (!activity.isDestroyed) {
            RequestListActivity.builder().show(activity)
        }
    }
}
