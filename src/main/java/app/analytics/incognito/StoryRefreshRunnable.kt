/*
 * Applies a loader result on the main thread. It scans the result for an IncognitoReelsTray,
 * stores it on the fragment, then builds the grid adapter or updates the existing one. When the
 * tray has reels, it also stops the preview animation, hides the preview and shows the list.
 */
package app.analytics.incognito

import android.content.Context
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.tech.analytics.R
import com.tech.analytics.adapter.IncognitoStoryUserAdapter
import com.tech.analytics.models.IncognitoReelsTray
import com.tech.analytics.models.InstagramDataModel
import java.lang.ref.WeakReference

internal class StoryRefreshRunnable(val fragment: IncognitoModeStoryTabFragment, val storyList: List<Any>) :
    Runnable {
    override fun run() {
        for (data in storyList) {
            // Each element must be a Triple; any other element throws ClassCastException here.
            @Suppress("UNCHECKED_CAST") val dataTriple = data as Triple<*, *, InstagramDataModel>
            if (dataTriple.third is IncognitoReelsTray) {
                // A later tray overwrites an earlier one, so the last tray wins, and a result
                // without a tray keeps the previous storyModel.
                fragment.storyModel = dataTriple.third as IncognitoReelsTray
            }
        }

        // With no tray or an empty one, nothing on screen changes and the preview keeps playing.
        if (fragment.storyModel != null && fragment.storyModel!!.reels.size > 0) {
            val currentAdapter = fragment.adapter
            if (currentAdapter == null) {
                fragment.adapter =
                    IncognitoStoryUserAdapter(WeakReference<Context>(fragment.activity), fragment.storyModel!!)
                fragment.view?.findViewById<RecyclerView>(R.id.recycler_view_incognito_stories)?.adapter =
                    fragment.adapter
            } else {
                currentAdapter.currentReelsTray = fragment.storyModel!!
                currentAdapter.notifyDataSetChanged()
            }
            fragment.view?.findViewById<LottieAnimationView>(R.id.lottie_preview_incognito_mode)
                ?.cancelAnimation()
            fragment.view
                ?.findViewById<NestedScrollView>(R.id.nested_scroll_view_preview_incognito_mode)?.visibility =
                View.GONE
            fragment.view
                ?.findViewById<RecyclerView>(R.id.recycler_view_incognito_stories)?.visibility =
                View.VISIBLE
        }
    }
}
