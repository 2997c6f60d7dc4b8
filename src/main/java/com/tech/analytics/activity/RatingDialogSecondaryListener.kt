/*
 * Given to the rating dialog. The number of stars is ignored; only the shared flag in BonusManager
 * is set.
 */
package com.tech.analytics.activity

import angtrim.com.fivestarslibrary.ReviewListener
import com.tech.analytics.managers.BonusManager

/**
 * Any confirmed rating: remembers that the user rated, so the rating dialog is not offered again.
 */
class RatingDialogSecondaryListener(private val activity: MainActivity) : ReviewListener {
    override fun onReview(stars: Int) {
        BonusManager.didClickRate = true
    }
}
