/*
 * Shows a two-column staggered grid of story reels from an IncognitoReelsTray, replacing an
 * animated preview once a non-empty tray arrives. Trays come from ModelLoader, started on an IO
 * coroutine, and from the modelUpdated listener callback. Every path posts its work to the main
 * thread, where storyModel and adapter are read and written, and StoryRefreshRunnable and
 * StoryAdapterUpdater share both fields. The adapter is made once per view and afterwards updated
 * in place. While the tab is visible, the app bar offset switches the activity's swipe-refresh
 * layout on or off.
 */
package app.analytics.incognito

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import com.tech.analytics.R
import com.tech.analytics.activity.SearchUserActivity
import com.tech.analytics.adapter.IncognitoStoryUserAdapter
import com.tech.analytics.util.customswiperefreshlayout.CustomSwipeRefreshLayout
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.managers.UpdatedModelListener
import app.analytics.data.SeenStatusChecker
import app.analytics.data.SubscriptionDataManager
import com.tech.analytics.models.IncognitoReelsTray
import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

internal class IncognitoModeStoryTabFragment : Fragment(), UpdatedModelListener, AppBarLayout.OnOffsetChangedListener {
    /**
     * The last tray received; modelUpdated and StoryRefreshRunnable replace it, and
     * checkSeenStatusesAndReorderItems reorders its reels.
     */
    var storyModel: IncognitoReelsTray? = null
    /**
     * Stays null until a non-empty tray meets a view; every path checks it to choose between
     * building a new adapter and updating the existing one.
     */
    var adapter: IncognitoStoryUserAdapter? = null
    /**
     * Mirrors the last visibility hint so a hidden tab never changes the activity's shared
     * swipe-refresh layout.
     */
    private var isUserVisible = false
    private val resourceIdentifiers = listOf(InstagramResourceIdentifier.reelsTray)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_incognito_mode_story_tab, container, false)
    }

    /**
     * Starts true and afterwards is true only while the app bar offset is 0.
     */
    var isRefreshEnabled = true

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter belongs to the old grid; the next tray builds one for the new view.
        adapter = null
    }

    override fun onPause() {
        super.onPause()
        // The offset listener is registered only between onResume and onPause, so a paused
        // fragment gets no offset callbacks.
        view?.findViewById<AppBarLayout>(R.id.app_bar_layout_incognito)
            ?.removeOnOffsetChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<AppBarLayout>(R.id.app_bar_layout_incognito)
            ?.addOnOffsetChangedListener(this)
    }

    /**
     * Read once when the fragment is constructed; a null status model counts as false, and later
     * subscription changes do not reach this instance.
     */
    private val isPromoModeEnabled: Boolean =
        SubscriptionDataManager.subscriptionStatusModel?.watchAnonymousStoryPromoModeEnabled
            ?: false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (isPromoModeEnabled) {
            requireView().findViewById<TextView>(R.id.incognito_story_title).text =
                getString(R.string.incognito_story_promo_title)
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view_incognito_stories).setHasFixedSize(true)
        val gridLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // Lets items move between the two columns to close gaps left by cells of different
        // heights.
        gridLayoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS
        requireView().findViewById<RecyclerView>(R.id.recycler_view_incognito_stories).layoutManager =
            gridLayoutManager
        // Loading runs off the main thread; its callback hands the result to StoryRefreshRunnable
        // on the UI thread.
        CoroutineScope(Dispatchers.IO).launch {
            loadData()
        }
        val searchButton = requireView().findViewById<AppCompatImageButton>(R.id.button_search)
        searchButton.setOnClickListener {
            if (context != null) {
                startActivity(Intent(context, SearchUserActivity::class.java))
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isUserVisible = isVisibleToUser
        // Every time the tab becomes visible, seen flags are rechecked and the tray reordered on
        // the main thread, where the adapter reads the tray.
        if (isVisibleToUser) {
            CoroutineScope(Dispatchers.IO).launch {
                activity?.runOnUiThread {
                    checkSeenStatusesAndReorderItems()
                    // With no adapter there is no grid yet, so nothing is done here and building
                    // the grid is left to the paths that load data.
                    if (adapter != null) StoryAdapterUpdater(this@IncognitoModeStoryTabFragment).run()
                }
            }
        }
    }

    /**
     * A reel counts as seen only when every item id is reported seen, and a null result counts as
     * unseen. For example, statuses [true, false] leave it unseen, while an empty list counts as
     * seen because it holds no false. The filters keep relative order, so reels A (seen), B, C
     * (seen) become B, A, C.
     */
    private fun checkSeenStatusesAndReorderItems() {
        val reelsTray = storyModel ?: return
        for (storyReel in reelsTray.reels) {
            val itemIds = storyReel.items.map { it.id }
            val seenStatuses = SeenStatusChecker.checkSeenStatuses(itemIds)
            storyReel.isSeen = if (seenStatuses != null) {
                !seenStatuses.contains(false)
            } else {
                false
            }
        }
        val unseenReels = reelsTray.reels.filter { !it.isSeen }
        val seenReels = reelsTray.reels.filter { it.isSeen }
        // The tray gets a new list object rather than having its old list changed in place.
        reelsTray.reels = (unseenReels + seenReels).toMutableList()
    }

    private fun loadData() {
        ModelLoader.load(resourceIdentifiers) { storyList ->
            if (isAdded && !isDetached) {
                activity?.runOnUiThread(StoryRefreshRunnable(this@IncognitoModeStoryTabFragment, storyList))
            }
        }
    }

    override fun modelUpdated(
        resourceId: InstagramResourceIdentifier,
        param: String?,
        model: InstagramDataModel
    ) {
        // Other model types are ignored.
        if (model is IncognitoReelsTray) {
            activity?.runOnUiThread {
                storyModel = model
                // Reordering happens on the main thread before the adapter receives the list.
                checkSeenStatusesAndReorderItems()
                // Without a view, or with an empty tray, the screen is left as it is.
                if (view != null && model.reels.size > 0) {
                    val currentAdapter = adapter
                    // The first tray for this view builds the adapter, stops the preview animation
                    // and swaps the preview for the grid.
                    if (currentAdapter == null) {
                        adapter = IncognitoStoryUserAdapter(WeakReference<Context>(activity), model)
                        view?.findViewById<RecyclerView>(R.id.recycler_view_incognito_stories)?.adapter =
                            adapter
                        view?.findViewById<LottieAnimationView>(R.id.lottie_preview_incognito_mode)
                            ?.cancelAnimation()
                        view
                            ?.findViewById<NestedScrollView>(R.id.nested_scroll_view_preview_incognito_mode)?.visibility =
                            View.GONE
                        view
                            ?.findViewById<RecyclerView>(R.id.recycler_view_incognito_stories)?.visibility =
                            View.VISIBLE
                    } else {
                        // The preview was already hidden when the adapter was made, so only the
                        // data is refreshed here.
                        currentAdapter.currentReelsTray = model
                        adapter!!.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        if (isUserVisible) {
            activity?.let { currentActivity ->
                val swipeRefreshLayout: CustomSwipeRefreshLayout? =
                    currentActivity.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                // An offset of 0 means the app bar is fully expanded; any collapse turns off
                // pull-to-refresh.
                swipeRefreshLayout?.isEnabled = verticalOffset == 0
                isRefreshEnabled = verticalOffset == 0
            }
        }
    }
}
