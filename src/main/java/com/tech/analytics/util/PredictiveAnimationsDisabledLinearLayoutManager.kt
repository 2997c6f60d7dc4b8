/*
 * A linear list layout that reports no support for predictive item animations. RecyclerView then
 * skips the pre-layout pass it would otherwise run for them.
 */
package com.tech.analytics.util

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A LinearLayoutManager without predictive item animations, for lists whose whole data set is
 * swapped with notifyDataSetChanged while rows animate.
 */
class PredictiveAnimationsDisabledLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
