package app.analytics.incognito

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.tech.analytics.R
import com.tech.analytics.adapter.IncognitoStoryUserAdapter
import java.lang.ref.WeakReference

internal class StoryAdapterUpdater(private val fragment: IncognitoModeStoryTabFragment) :
    Runnable {
    override fun run() {
        // Does nothing without a view, so no adapter is made that no list holds, or while the
        // tray is absent or empty.
        if (fragment.view != null && fragment.storyModel != null && fragment.storyModel!!.reels.size > 0) {
            val currentAdapter = fragment.adapter
            if (currentAdapter == null) {
                fragment.adapter =
                    IncognitoStoryUserAdapter(WeakReference<Context>(fragment.activity), fragment.storyModel!!)
                // Unlike StoryRefreshRunnable, the preview and list visibility are left unchanged.
                fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_incognito_stories).adapter =
                    fragment.adapter
            } else {
                currentAdapter.currentReelsTray = fragment.storyModel!!
                currentAdapter.notifyDataSetChanged()
            }
        }
    }
}
