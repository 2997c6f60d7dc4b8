/*
 * Runnable that switches the profile tab from the people-activities list to the analysis preview.
 * It starts the animation of each Lottie view among the analysis list's direct children, hides the
 * recycler view and shows the nested scroll preview.
 */
package app.analytics.incognito

import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.tech.analytics.R

class AnalysisViewsTask(val fragment: UserProfileTabFragment) : Runnable {
    override fun run() {
        val linearLayoutAnalysisList: LinearLayout = fragment.requireView().findViewById(R.id.linear_layout_analysis_list)
        // Only direct children that are LottieAnimationView play; any other child view is skipped
        // by the safe cast.
        for (i in 0 until linearLayoutAnalysisList.childCount) {
            (fragment.requireView().findViewById<LinearLayout>(R.id.linear_layout_analysis_list).getChildAt(i)
                    as? LottieAnimationView)?.playAnimation()
        }
        fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_people_activities)?.visibility = View.GONE
        val previewLayout: NestedScrollView = fragment.requireView().findViewById(R.id.nested_scroll_view_preview_analysis_list)
        previewLayout.visibility = View.VISIBLE

    }
}
