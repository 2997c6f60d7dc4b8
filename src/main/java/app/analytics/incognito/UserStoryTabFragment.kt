/*
 * Shows the user's own stories and a story-viewer analytics list inside a tabbed screen, starting
 * with animated loading rows and a row of placeholder stories until real data arrives.
 * onViewCreated builds that loading state and starts loadData on an IO coroutine. ModelLoader's
 * callback, and later modelUpdated pushes, store the three models in fields and hop to the UI
 * thread to refresh the adapters. updateUserOwnStories decides between the stories layout and the
 * empty view, and updateStoryViewersAnalyticBadgeCounts rebuilds the four analytics rows. The app
 * bar offset listener, added in onResume and removed in onPause, turns the activity's
 * pull-to-refresh on only while the bar is fully expanded.
 */
package app.analytics.incognito

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.R
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.adapter.StoryViewersListAdapter
import com.tech.analytics.adapter.UserOwnStoryAdapter
import com.tech.analytics.util.customswiperefreshlayout.CustomSwipeRefreshLayout
import com.tech.analytics.managers.UpdatedModelListener
import app.analytics.data.SubscriptionDataManager
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.CachedInstagramModel
import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.ReelMediaItem
import com.tech.analytics.models.ReelMediaViewerAnalysis
import com.tech.analytics.models.ReelTray
import com.tech.analytics.models.SelfReelMediaLists
import com.tech.analytics.models.UserProfile
import app.profile.ui.ProfileListItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Receives data both from the one-time ModelLoader.load request and from modelUpdated pushes, and
 * listens to the story app bar's scroll offset.
 */
class UserStoryTabFragment : Fragment(), UpdatedModelListener,
    AppBarLayout.OnOffsetChangedListener {
    /**
     * The three models requested together in loadData; each is matched back by the identifier in
     * the first slot of every returned entry.
     */
    private val resourceIdentifiers: List<InstagramResourceIdentifier> = listOf(
        InstagramResourceIdentifier.selfReelMediaLists,
        InstagramResourceIdentifier.selfProfile,
        InstagramResourceIdentifier.reelMediaViewerAnalysis
    )
    /**
     * Overwritten by each of the three loadData branches, so it ends up reflecting whichever model
     * the callback handled last.
     */
    private var isOfflineData = false
    /**
     * Written only by setUserVisibleHint; while false, onOffsetChanged leaves the swipe-refresh
     * state untouched.
     */
    private var isFragmentVisibleToUser = false
    private var userOwnStoryAdapter: UserOwnStoryAdapter? = null
    private var selfReelMediaLists: SelfReelMediaLists? = null
    internal var selfProfile: UserProfile? = null
    private var reelMediaViewerAnalysis: ReelMediaViewerAnalysis? = null
    /**
     * Read by updateUserOwnStories when the adapter already exists: 0 shows reels, 1 video reels,
     * 2 liked reels and 3 replied reels.
     */
    internal var userOwnStoriesSelectedTabPosition = 0
    private var storyViewersListAdapter: StoryViewersListAdapter? = null
    /**
     * Kept equal to the enabled flag that onOffsetChanged sets on the activity's swipe-refresh
     * layout.
     */
    var isRefreshEnabled = true
    /**
     * Cleared and refilled with four rows on each badge update; the viewers adapter is given this
     * same list instance.
     */
    private val storyViewersAnalyticList: MutableList<ProfileListItem> = ArrayList()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_story_tab, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the add in onResume, so offset callbacks only arrive while the fragment is
        // resumed.
        view?.findViewById<AppBarLayout>(R.id.app_bar_layout_story)?.removeOnOffsetChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        // On return to the screen, redraws the viewer rows and recomputes the tab indicator from a
        // copy of the adapter's current list.
        storyViewersListAdapter?.let {
            it.notifyDataSetChanged()
            handleStoryViewersTabIndicatorVisibility(ArrayList(it.storyViewersAnalyticList))
        }

        view?.findViewById<AppBarLayout>(R.id.app_bar_layout_story)?.addOnOffsetChangedListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        context?.let {
            // Loading animations shown until the story viewer analytics arrive
            for (i in 0..13) {
                val lottieAnimationView = LottieAnimationView(it)
                lottieAnimationView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lottieAnimationView.setAnimation("analysis_list_item_animation.json")
                lottieAnimationView.repeatCount = LottieDrawable.INFINITE
                requireView().findViewById<LinearLayout>(R.id.linear_layout_story_viewers)
                    .addView(lottieAnimationView)
            }
            // Starts every Lottie child; updateStoryViewersAnalyticBadgeCounts cancels these same
            // children once the first analysis arrives.
            requireView().findViewById<LinearLayout>(R.id.linear_layout_story_viewers).children.forEach { view ->
                val lottieAnimationView = view as? LottieAnimationView
                lottieAnimationView?.playAnimation()
            }
            requireView().findViewById<RecyclerView>(R.id.recycler_view_story_viewers_activities)
                .layoutManager = LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false)
            // Placeholder stories shown until the real ones are loaded
            val jsonObject = JSONObject()
            jsonObject.put("id", "dummyId")
            jsonObject.put("taken_at", 0)
            jsonObject.put("active", false)
            val reelMediaItems = ArrayList<ReelMediaItem>()
            // The range 0..8 creates nine items, all parsed from the same JSON string.
            for (i in 0..8) {
                reelMediaItems.add(ReelMediaItem(jsonObject.toString()))
            }

            requireView().findViewById<RecyclerView>(R.id.recycler_view_user_stories)
                .layoutManager = LinearLayoutManager(it, LinearLayoutManager.HORIZONTAL, false)
            // The adapter is built before any data exists, so later updateUserOwnStories calls
            // take the non-null branch and refresh it through updateUserOwnStoriesData instead of
            // replacing it.
            userOwnStoryAdapter = UserOwnStoryAdapter(
                this@UserStoryTabFragment, ReelTray(reelMediaItems), false,
                true
            )

            requireView().findViewById<RecyclerView>(R.id.recycler_view_user_stories).adapter =
                userOwnStoryAdapter
        }

        // The ModelLoader callback checks isAdded and posts its view work through runOnUiThread,
        // because it is not guaranteed to run on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            loadData()
        }

        activity?.let {
            // The no-argument Handler binds to the looper of the calling thread, which is the main
            // thread here, so StoryTabStyler runs there 750 ms later.
            Handler().postDelayed(
                StoryTabStyler(it, this),
                750
            )
        }

        requireView().findViewById<TabLayout>(R.id.tab_layout_stories).addOnTabSelectedListener(
            StoryTabSelectedListener(
                this
            )
        )

        // Clicks do nothing unless the hosting activity is a MainActivity.
        requireView().findViewById<ImageButton>(R.id.mystories_tutorial_button).setOnClickListener {
            (activity as? MainActivity)?.showTutorial(0)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isFragmentVisibleToUser = isVisibleToUser
    }

    @Synchronized
    private fun handleStoryViewersTabIndicatorVisibility(profileListItems: List<ProfileListItem>) {
        CoroutineScope(Dispatchers.IO).launch {
            var setTabIndicatorVisible = true
            if (SubscriptionDataManager.subscriptionStatusModel?.subscription?.isActive == true) {
                setTabIndicatorVisible = false
                for (profileListItem in profileListItems) {
                    if ((profileListItem.viewerList?.size ?: 0) > 0) {
                        setTabIndicatorVisible = true
                        break
                    }
                }
            }
            // A val copy is taken so the value captured by the UI-thread lambda cannot change.
            val finalSetTabIndicatorVisible: Boolean = setTabIndicatorVisible

            // activity is read when the coroutine runs; if the fragment has been detached by then,
            // it is null and the indicator is left unchanged.
            activity?.let { fragmentActivity ->
                fragmentActivity.runOnUiThread {
                    if (fragmentActivity is MainActivity) {
                        fragmentActivity.changeTabIndicatorVisibility(
                            fragmentActivity.STORY_VIEWERS_TAB_INDEX,
                            if (finalSetTabIndicatorVisible) View.VISIBLE else View.INVISIBLE
                        )
                    }
                }
            }

        }


    }

    /**
     * Shows the stories layout only when the reels tray has at least one item; an empty or null
     * tray switches to the empty view. All callers pass this fragment. The fragment must be added,
     * since requireView is used in both branches.
     */
    internal fun updateUserOwnStories(userStoryTabFragment: UserStoryTabFragment) {
        if (userStoryTabFragment.isAdded && !userStoryTabFragment.isDetached && userStoryTabFragment.selfReelMediaLists?.reels() != null && userStoryTabFragment.selfReelMediaLists?.reels()
                ?.items?.size!! > 0
        ) {
            if (userStoryTabFragment.userOwnStoryAdapter == null) {
                userStoryTabFragment.userOwnStoryAdapter = UserOwnStoryAdapter(
                    userStoryTabFragment,
                    userStoryTabFragment.selfReelMediaLists?.reels(),
                    false, false
                )

                userStoryTabFragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_user_stories).adapter =
                    userStoryTabFragment.userOwnStoryAdapter
            } else {
                // Refreshes with the list for the currently selected tab, so new data does not
                // reset the tab back to plain reels.
                updateUserOwnStoriesData(userStoryTabFragment.userOwnStoriesSelectedTabPosition)
            }
            userStoryTabFragment.requireView().findViewById<AppBarLayout>(R.id.app_bar_layout_story).visibility =
                View.VISIBLE
            userStoryTabFragment.requireView()
                .findViewById<RecyclerView>(R.id.recycler_view_story_viewers_activities).visibility =
                View.VISIBLE
            val emptyView =
                userStoryTabFragment.requireView().findViewById<FrameLayout>(R.id.empty_view)
            // The empty view's visibility is read later by updateStoryViewersAnalyticBadgeCounts
            // to decide whether to show the activities list.
            emptyView.visibility = View.GONE
        } else if (userStoryTabFragment.isAdded && !userStoryTabFragment.isDetached) {
            userStoryTabFragment.requireView().findViewById<AppBarLayout>(R.id.app_bar_layout_story).visibility =
                View.GONE
            userStoryTabFragment.requireView()
                .findViewById<RecyclerView>(R.id.recycler_view_story_viewers_activities).visibility =
                View.GONE
            // Also hides the loading scroll view, so neither loading rows nor analytics show
            // beside the empty view.
            userStoryTabFragment.requireView()
                .findViewById<NestedScrollView>(R.id.nested_scroll_view_story_viewers).visibility =
                View.GONE
            val emptyView =
                userStoryTabFragment.requireView().findViewById<FrameLayout>(R.id.empty_view)
            emptyView.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the fixed four-row list in order: non-follower viewers, top viewers, least viewers,
     * non-followed viewers. Only the first and fourth rows get badges from the analysis; when
     * reelMediaViewerAnalysis is null, those badges are null.
     */
    private fun updateStoryViewersAnalyticBadgeCounts(userStoryTabFragment: UserStoryTabFragment?) {
        if (userStoryTabFragment!!.isAdded && !userStoryTabFragment.isDetached) {
            userStoryTabFragment.storyViewersAnalyticList.clear()

            val badge1 = userStoryTabFragment.reelMediaViewerAnalysis?.nonFollowerViewers()

            userStoryTabFragment.storyViewersAnalyticList.add(
                ProfileListItem(
                    InstagramResourceIdentifier.selfProfile,
                    R.drawable.icon_profile,
                    userStoryTabFragment.getString(R.string.non_follower_viewers_title),
                    badge1
                )
            )


            userStoryTabFragment.storyViewersAnalyticList.add(
                ProfileListItem(
                    InstagramResourceIdentifier.fullProfile,
                    R.drawable.icon_digital_contract,
                    userStoryTabFragment.getString(R.string.top_viewers_title)
                )
            )

            userStoryTabFragment.storyViewersAnalyticList.add(
                ProfileListItem(
                    InstagramResourceIdentifier.closestFriendsInfo,
                    R.drawable.icon_holding_heart,
                    userStoryTabFragment.getString(R.string.least_viewers_title)
                )
            )

            val badge2 = userStoryTabFragment.reelMediaViewerAnalysis?.nonFollowedViewers()

            userStoryTabFragment.storyViewersAnalyticList.add(
                ProfileListItem(
                    InstagramResourceIdentifier.customerFriendsPreview,
                    R.drawable.icon_eyes,
                    userStoryTabFragment.getString(R.string.non_followed_viewers_title), badge2
                )
            )

            // A snapshot copy is passed because the indicator check runs later on an IO thread,
            // while this list is cleared and refilled on the next update.
            userStoryTabFragment.handleStoryViewersTabIndicatorVisibility(
                ArrayList(
                    userStoryTabFragment.storyViewersAnalyticList
                )
            )

            // The first analysis swaps the loading rows for the real list. Later ones only rebind
            // the same list and notify the adapter.
            if (userStoryTabFragment.storyViewersListAdapter == null) {
                userStoryTabFragment.storyViewersListAdapter =
                    StoryViewersListAdapter(
                        userStoryTabFragment.storyViewersAnalyticList
                    )

                userStoryTabFragment.requireView()
                    .findViewById<RecyclerView>(R.id.recycler_view_story_viewers_activities)
                    .adapter = userStoryTabFragment.storyViewersListAdapter

                userStoryTabFragment.requireView()
                    .findViewById<LinearLayout>(R.id.linear_layout_story_viewers).children.forEach { view ->
                        val lottieAnimationView = view as? LottieAnimationView
                        lottieAnimationView?.cancelAnimation()
                    }
                userStoryTabFragment.requireView()
                    .findViewById<NestedScrollView>(R.id.nested_scroll_view_story_viewers).visibility =
                    View.GONE
                // If updateUserOwnStories already showed the empty view, the activities list stays
                // hidden, so the empty state is kept whichever model arrives first.
                userStoryTabFragment.requireView()
                    .findViewById<RecyclerView>(R.id.recycler_view_story_viewers_activities).visibility =
                    if (userStoryTabFragment.requireView()
                            .findViewById<FrameLayout>(R.id.empty_view).visibility == View.VISIBLE
                    ) View.GONE else View.VISIBLE

            } else {
                userStoryTabFragment.storyViewersListAdapter!!.storyViewersAnalyticList =
                    userStoryTabFragment.storyViewersAnalyticList
                userStoryTabFragment.storyViewersListAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Positions 0 to 3 select which SelfReelMediaLists list the adapter shows, with the second
     * flag true for every list except plain reels. A null or other position changes nothing but
     * still triggers a full redraw. Nothing runs once the activity is destroyed or the fragment is
     * detached.
     */
    internal fun updateUserOwnStoriesData(position: Int?) {
        activity?.let {
            if (!it.isDestroyed && isAdded && !isDetached) {
                it.runOnUiThread {
                    when (position) {
                        0 -> {
                            userOwnStoryAdapter?.updateStories(selfReelMediaLists?.reels(), false, false)
                        }
                        1 -> {
                            userOwnStoryAdapter?.updateStories(selfReelMediaLists?.videoReels(), true, false)
                        }
                        2 -> {
                            userOwnStoryAdapter?.updateStories(selfReelMediaLists?.likedReels(), true, false)
                        }
                        3 -> {
                            userOwnStoryAdapter?.updateStories(selfReelMediaLists?.repliedReels(), true, false)
                        }
                    }
                    userOwnStoryAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The callback gets one entry per identifier; only the first slot (identifier) and third slot
     * (model) are used. Fields are assigned on the callback's thread and view updates are posted
     * to the UI thread. A model of an unexpected type becomes null through the safe cast.
     */
    private fun loadData() {
        ModelLoader.load(
            resourceIdentifiers
        ) { modelPairList ->
            if (isAdded && !isDetached) {
                for (modelPair in modelPairList) {
                    val identifier = modelPair.first
                    val model = modelPair.third
                    when (identifier) {
                        InstagramResourceIdentifier.selfReelMediaLists -> {
                            selfReelMediaLists = model as? SelfReelMediaLists
                            isOfflineData = model is CachedInstagramModel
                            // Posted rather than run directly because updateUserOwnStories touches
                            // views.
                            activity?.runOnUiThread { updateUserOwnStories(this@UserStoryTabFragment) }
                        }
                        InstagramResourceIdentifier.selfProfile -> {
                            selfProfile = model as? UserProfile
                            isOfflineData = model is CachedInstagramModel
                            // A profile change only redraws the story row; it does not re-run the
                            // empty-view check.
                            activity?.runOnUiThread { userOwnStoryAdapter?.notifyDataSetChanged() }
                        }
                        InstagramResourceIdentifier.reelMediaViewerAnalysis -> {
                            reelMediaViewerAnalysis = model as? ReelMediaViewerAnalysis
                            isOfflineData = model is CachedInstagramModel
                            activity?.runOnUiThread { updateStoryViewersAnalyticBadgeCounts(this@UserStoryTabFragment) }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Pushed model changes follow the same routing as loadData, except isOfflineData is not
     * touched. The stories and analysis fields are assigned inside the UI-thread block, but
     * selfProfile is assigned on the calling thread and triggers no redraw.
     */
    override fun modelUpdated(
        resourceId: InstagramResourceIdentifier,
        param: String?,
        model: InstagramDataModel
    ) {
        if (isAdded && !isDetached) {
            when (resourceId) {
                InstagramResourceIdentifier.selfReelMediaLists -> {
                    activity?.let {
                        if (!it.isDestroyed && isAdded && !isDetached) {
                            it.runOnUiThread {
                                selfReelMediaLists = model as? SelfReelMediaLists
                                updateUserOwnStories(this)
                            }
                        }
                    }
                }
                InstagramResourceIdentifier.selfProfile -> {
                    selfProfile = model as? UserProfile
                }
                InstagramResourceIdentifier.reelMediaViewerAnalysis -> {
                    activity?.let {
                        if (!it.isDestroyed && isAdded && !isDetached) {
                            it.runOnUiThread {
                                reelMediaViewerAnalysis = model as? ReelMediaViewerAnalysis
                                updateStoryViewersAnalyticBadgeCounts(this)
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * verticalOffset is 0 only when the app bar is fully expanded. For example, 0 enables refresh,
     * while -40 (partly collapsed) disables it.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        if (isFragmentVisibleToUser) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                // Pull to refresh is only allowed while the app bar is fully expanded
                fragmentActivity.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isEnabled =
                    verticalOffset == 0
                this.isRefreshEnabled = verticalOffset == 0
            }
        }
    }

    companion object {
        /**
         * Resolves to the simple class name, "UserStoryTabFragment".
         */
        val TAG: String = UserStoryTabFragment::class.java.simpleName
    }
}
