/*
 * Shows the signed-in user's own profile tab, which has an analysis tab and an activity
 * (engagement) tab that share one RecyclerView adapter. onViewCreated adds animated placeholder
 * rows, custom tab views and header click listeners, then loads the analysis models on an IO
 * coroutine through ModelLoader. The engagement models are loaded only the first time the
 * engagement tab is selected. Loaded models, and later pushes through modelUpdated, all go through
 * configureModels, which stores them in the public fields and posts a UserProfileRefresher to the
 * UI thread. handleProfileTabIndicatorsVisibility decides whether each tab's indicator icon and
 * the host activity's tab indicator show. onResume and onPause add and remove the app-bar listener
 * that turns swipe-to-refresh on and off.
 */
package app.analytics.incognito

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.tech.analytics.InstafracApplication
import com.tech.analytics.R
import com.tech.analytics.activity.MainActivity
import com.tech.analytics.activity.SearchUserActivity
import com.tech.analytics.activity.SettingsActivity
import com.tech.analytics.activity.UserSelfProfileActivity
import com.tech.analytics.activity.UserStoriesActivity
import com.tech.analytics.adapter.UserProfileActivityLogAdapter
import com.tech.analytics.util.customswiperefreshlayout.CustomSwipeRefreshLayout
import app.profile.ui.ProfileListItem
import app.analytics.data.AdidStore
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.managers.UpdatedModelListener
import app.analytics.data.SubscriptionDataManager
import com.tech.analytics.models.ActiveReelModel
import com.tech.analytics.models.DeletedContentSource
import com.tech.analytics.models.GenericUserList
import com.tech.analytics.models.IncognitoReelsTray
import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.MediaViewSource
import com.tech.analytics.models.ReelMediaRecentViewAnalysisList
import com.tech.analytics.models.ReelTray
import com.tech.analytics.models.UserProfile
import com.tech.analytics.session.AppSession
import app.util.Utilities
import io.fabric.sdk.android.Fabric
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives model changes through modelUpdated and app-bar scroll offsets through onOffsetChanged.
 */
class UserProfileTabFragment: Fragment(), UpdatedModelListener, AppBarLayout.OnOffsetChangedListener {

    companion object {
        @JvmStatic val TAG = UserProfileTabFragment::class.java.simpleName
    }

    /**
     * Tab positions used when tab views are built and when a tab is selected. The selection
     * handler still writes the literals 0 and 1 into selectedTabIndex and the adapter's
     * selectedListType, so these two fields and those literals must be kept in step.
     */
    private var analysisTabIndex: Int = 0
    private var engagementTabIndex: Int = 1

    /**
     * Set only in onTabSelected, to 0 for analysis or 1 for engagement.
     */
    internal var selectedTabIndex = 0
    /**
     * Mirrors setUserVisibleHint. While it is false, onOffsetChanged ignores every offset.
     */
    private var isFragmentVisibleToUser = false
    /**
     * Set to true before the engagement fetch starts, so selecting the tab again does not load a
     * second time. It also decides whether handleProfileTabIndicatorsVisibility computes the
     * engagement indicator at all.
     */
    private var isEngagementFetched = false


    /**
     * Filled by configureModels. The header picture listener checks both fields before it opens
     * the stories viewer.
     */
    var selfProfile: UserProfile? = null
    var activeReelData: ActiveReelModel? = null


    /**
     * Analysis-tab results from configureModels. Each field is null until its model arrives, and
     * also when the model is not of the expected type.
     */
    var usersNotFollowingSelfBack: GenericUserList? = null
    var usersNotFollowedBySelfBack: GenericUserList? = null
    var lostFollowers: GenericUserList? = null
    var gainedFollowers: GenericUserList? = null
    var storyViewers: MediaViewSource? = null
    var recentViewAnalysis: ReelMediaRecentViewAnalysisList? = null
    var blockers: GenericUserList? = null
    var profileViewers: GenericUserList? = null
    var selfReelMediaList: ReelTray? = null

    /**
     * Engagement-tab results. They arrive only after the engagement tab has been selected once.
     */
    var nonFollowedLikes: GenericUserList? = null
    var nonFollowerLikes: GenericUserList? = null
    var likeAndCommentDeleters: DeletedContentSource? = null
    var deletedTaggedPosts: DeletedContentSource? = null

    /**
     * Created in onViewCreated around postsList and engagementList, so the adapter and this
     * fragment read the same two lists.
     */
    internal var userProfileActivityLogAdapter: UserProfileActivityLogAdapter? = null

    /**
     * The tab handler reads the sizes of these lists to show or hide the RecyclerView.
     */
    internal val postsList: ArrayList<ProfileListItem> = ArrayList()
    internal val engagementList: ArrayList<ProfileListItem> = ArrayList()

    /**
     * Tracks whether the activity's swipe-refresh layout is enabled. It is true only while the app
     * bar offset is 0.
     */
    var isRefreshEnabled = true

    /**
     * These defaults hold until onViewCreated copies values from SubscriptionDataManager.
     * useLegacyRecentStoryViewers picks which story-viewer identifier fetchUserAnalyticsData
     * requests.
     */
    internal var isAnalysisHidden = true
    internal var useLegacyRecentStoryViewers = true

    /**
     * While this is false, selecting the analysis tab stops the placeholder animations and hides
     * the preview scroll view.
     */
    internal var isAnalysisPreviewHidden = true
    internal var isInitialLoadDone = false

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view
        // itself.
        val view = inflater.inflate(R.layout.fragment_profile_self_tabs, parent, false)
        return view
    }

    override fun onPause() {
        super.onPause()
        val appBarLayout = view?.findViewById<AppBarLayout>(R.id.app_bar_layout_profile)
        // Undoes the registration made in onResume, so a paused fragment gets no offset callbacks.
        appBarLayout?.removeOnOffsetChangedListener(this)
    }

    override fun onResume() {
        super.onResume()

        // Redraws the list, then recomputes the tab indicators from the adapter's current lists.
        userProfileActivityLogAdapter?.notifyDataSetChanged()

        userProfileActivityLogAdapter?.let {
            val postList = it.postList
            val engagementList = it.engagementList
            try {
                // Wrapping each list in a new ArrayList hands the IO coroutine copies, not the
                // adapter's live lists.
                handleProfileTabIndicatorsVisibility(ArrayList(postList), ArrayList(engagementList))
            } catch (e: Exception) {
                // The failure is sent to Crashlytics after Fabric is started with Answers and the
                // session's user id is attached. Any error raised while reporting is swallowed.
                try {
                    Fabric.with(InstafracApplication.instance, Answers())
                    AppSession.instance.load()
                    if (AppSession.instance.hasUserId()) {
                        AppSession.instance.load()
                        Crashlytics.setUserIdentifier(AppSession.instance.userId())
                    }
                    Crashlytics.logException(e)
                } catch (e: Exception) {
                }
            }
        }

        val appBarLayout = view?.findViewById<AppBarLayout>(R.id.app_bar_layout_profile)
        // Registered on each resume and removed on each pause, so the fragment holds at most one
        // registration at a time.
        appBarLayout?.addOnOffsetChangedListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The header picture, name, search and settings controls start disabled. Their click
        // listeners are set further down in this method.
        requireView().findViewById<FrameLayout>(R.id.frame_layout_user_picture).isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.linear_layout_name).isEnabled = false
        requireView().findViewById<AppCompatImageButton>(R.id.button_search).isEnabled = false
        requireView().findViewById<AppCompatImageButton>(R.id.button_settings).isEnabled = false
        context?.let {

            // Adds 19 looping Lottie rows to the analysis preview list. They act as placeholders
            // while data loads.
            for (i in 0 until 19) {

                val animationView = LottieAnimationView(it)
                animationView.layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                animationView.setAnimation("analysis_list_item_animation.json")
                animationView.repeatCount = ValueAnimator.INFINITE
                requireView().findViewById<LinearLayout>(R.id.linear_layout_analysis_list).addView(animationView)
            }

            // Starts every placeholder row. The safe cast skips any child that is not a
            // LottieAnimationView.
            requireView().findViewById<LinearLayout>(R.id.linear_layout_analysis_list).let {
                for (child in 0 until it.childCount) {
                    (requireView().findViewById<LinearLayout>(R.id.linear_layout_analysis_list).getChildAt(child) as? LottieAnimationView)?.playAnimation()
                }
            }


            requireView().findViewById<RecyclerView>(R.id.recycler_view_people_activities).let {
                it.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

                // List type 0 selects the posts (analysis) list. This matches the selectedListType
                // values written in the tab handler.
                userProfileActivityLogAdapter = UserProfileActivityLogAdapter(
                    0,
                    postsList,
                    engagementList
                )
                requireView().findViewById<RecyclerView>(R.id.recycler_view_people_activities).adapter = userProfileActivityLogAdapter
            }

            // If no subscription status model exists yet, the defaults stay. This has to run
            // before the fetch launched at the end of this method, because that fetch reads
            // useLegacyRecentStoryViewers.
            SubscriptionDataManager.subscriptionStatusModel?.let {
                isAnalysisHidden = it.isAnalysisHidden()
                useLegacyRecentStoryViewers = it.useLegacyRecentStoryViewers
            }

        }

        val tabs = requireView().findViewById<TabLayout>(R.id.tab_layout_users_posts)
        // The TabLayout's first child is the strip that holds one view per tab, so its child count
        // is the number of tabs to customise.
        val vg = tabs.getChildAt(0) as ViewGroup

        val tabsCount = vg.childCount
        for (tabIndex in 0 until tabsCount) {
            val tabView = layoutInflater.inflate(R.layout.tab_item_set_regular, null)
            val tabTextView = tabView.findViewById<View>(R.id.text_view_tab_title) as TextView

            // The analysis tab starts in the selected bold-italic style and the engagement tab in
            // normal style.
            if (tabIndex == analysisTabIndex) {
                tabTextView.setText(R.string.label_analysis)
                Utilities.updateTabLayoutTextStyle(context, tabTextView, "bold_italic")
            } else if (tabIndex == engagementTabIndex) {
                tabTextView.setText(R.string.label_activity)
                Utilities.updateTabLayoutTextStyle(context, tabTextView, "normal")
                (tabView.findViewById<View>(R.id.image_view_tab_icon) as ImageView).visibility = View.VISIBLE
                // The engagement icon starts from the flag last saved by
                // SetEngagementIconVisibleRunnable. The icon shows when the flag is true.
                val isActivityLogHidden = AdidStore.isEngagementIndicatorVisible()
                tabView.findViewById<ImageView>(R.id.image_view_tab_icon).visibility =
                    if (isActivityLogHidden) View.VISIBLE
                    else View.GONE
            }
            val tab: TabLayout.Tab? = requireView().findViewById<TabLayout>(R.id.tab_layout_users_posts).getTabAt(tabIndex)
            if (tab != null) {
                tab.customView = tabView
            }
        }

        requireView().findViewById<TabLayout>(R.id.tab_layout_users_posts).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            // Returns the tab that lost focus to normal style and resizes it to match.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let {
                    it.customView?.let { tabItemSet ->
                        tabItemSet.findViewById<TextView>(R.id.text_view_tab_title)?.let { textView ->
                            Utilities.updateTabLayoutTextStyle(context, textView, "normal")
                            Utilities.resizeTabsWidth(textView, "normal")
                        }
                    }
                }
            }


            override fun onTabSelected(tab: TabLayout.Tab?) {
                // on selected
                tab?.let {
                    // convert text to bold italic for selected tab
                    it.customView?.let { tabItemSet ->
                        tabItemSet.findViewById<TextView>(R.id.text_view_tab_title)?.let { textView ->
                            Utilities.updateTabLayoutTextStyle(context, textView, "bold_italic")
                            Utilities.resizeTabsWidth(textView, "bold_italic")
                        }
                    }
                }
                // A null tab gives a null position, which matches neither index. In that case only
                // the final notifyDataSetChanged runs.
                val position = tab?.position
                if (position == analysisTabIndex) {
                    if (!isAnalysisPreviewHidden) {

                        for (child in 0 until requireView().findViewById<LinearLayout>(R.id.linear_layout_analysis_list).childCount) {
                            (requireView().findViewById<LinearLayout>(R.id.linear_layout_analysis_list).getChildAt(child) as? LottieAnimationView)?.cancelAnimation()
                        }
                        requireView().findViewById<NestedScrollView>(R.id.nested_scroll_view_preview_analysis_list).visibility =
                            View.GONE
                    }
                    // The RecyclerView shows only when the posts list has at least one item.
                    view?.findViewById<RecyclerView>(R.id.recycler_view_people_activities)?.visibility =
                        if (postsList.size > 0) View.VISIBLE else View.GONE

                    userProfileActivityLogAdapter?.let {
                        it.selectedListType = 0
                        it.refreshSelectedList()
                    }
                    selectedTabIndex = 0
                } else if (position == engagementTabIndex) {

                    // The first selection starts the engagement load on an IO coroutine.
                    // RecyclerView visibility is then left to the refresh that follows the load.
                    // On later selections it is set straight from the size of engagementList.
                    if (!isEngagementFetched) {
                        isEngagementFetched = true
                        CoroutineScope(Dispatchers.IO).launch {
                            fetchUserEngagementsData()
                        }
                    } else {
                        view?.findViewById<RecyclerView>(R.id.recycler_view_people_activities)?.visibility =
                            if (
                                engagementList.size > 0
                            ) View.VISIBLE else View.GONE
                    }

                    userProfileActivityLogAdapter?.let {
                        it.selectedListType = 1
                        it.refreshSelectedList()
                    }
                    selectedTabIndex = 1
                }
                // Runs after either branch, so the adapter redraws even when it was just told to
                // refresh its selected list.
                userProfileActivityLogAdapter?.notifyDataSetChanged()
            }
        })

        // Ids 0 to 3 map the picture, name, settings and search controls to branches in
        // ProfileNavigationClickListener.
        requireView().findViewById<FrameLayout>(R.id.frame_layout_user_picture).setOnClickListener(ProfileNavigationClickListener(0, this))

        requireView().findViewById<LinearLayout>(R.id.linear_layout_name).setOnClickListener(ProfileNavigationClickListener(1, this))

        requireView().findViewById<AppCompatImageButton>(R.id.button_settings).setOnClickListener(ProfileNavigationClickListener(2, this))

        requireView().findViewById<AppCompatImageButton>(R.id.button_search).setOnClickListener(ProfileNavigationClickListener(3, this))


        // Analysis data is requested as soon as the view exists. Engagement data waits for its tab
        // to be selected.
        CoroutineScope(Dispatchers.IO).launch {
            fetchUserAnalyticsData()
        }

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The stored value decides whether onOffsetChanged acts.
        isFragmentVisibleToUser = isVisibleToUser
    }

    private fun fetchUserEngagementsData() {
        // Posts AnalysisViewsTask to the UI thread before the load starts. Nothing is posted if
        // the fragment has no activity.
        activity?.runOnUiThread(AnalysisViewsTask(this))

        val modelIdentifiers = listOf(
            InstagramResourceIdentifier.likersMost,
            InstagramResourceIdentifier.likersLeast,
            InstagramResourceIdentifier.nonFollowedLikes,
            InstagramResourceIdentifier.nonFollowerLikes,
            InstagramResourceIdentifier.likeAndCommentDeleters,
            InstagramResourceIdentifier.deletedTaggedPosts,
            InstagramResourceIdentifier.mostLikedPosts,
            InstagramResourceIdentifier.leastLikedPosts
        )

        // Requests eight engagement identifiers and passes the results to AnalysisListLambda.
        // configureModels stores only four of them; the other four fall through to its else
        // branch.
        ModelLoader.load(modelIdentifiers, AnalysisListLambda(this))
    }

    private fun fetchUserAnalyticsData() {

        // The fifth entry is recentReelMediaViewList or recentViewAnalysis, depending on the
        // subscription flag. So only one of storyViewers and recentViewAnalysis is filled by this
        // load.
        val modelIdentifiers = listOf(
            InstagramResourceIdentifier.usersNotFollowedBySelfBack,
            InstagramResourceIdentifier.usersNotFollowingSelfBack,
            InstagramResourceIdentifier.lostFollowers,
            InstagramResourceIdentifier.gainedFollowers,
            if (useLegacyRecentStoryViewers) InstagramResourceIdentifier.recentReelMediaViewList else InstagramResourceIdentifier.recentViewAnalysis,
            InstagramResourceIdentifier.blockers,
            InstagramResourceIdentifier.profileViewers,
            InstagramResourceIdentifier.selfProfile,
            InstagramResourceIdentifier.activeReelData,
            InstagramResourceIdentifier.selfViewerExistingReelMediaList
        )


        ModelLoader.load(
            modelIdentifiers
        ) {
            // Results that arrive after the fragment is detached are dropped.
            if (!this@UserProfileTabFragment.isDetached) {
                val models = HashMap<InstagramResourceIdentifier, InstagramDataModel>()
                // Each result's first element is the identifier and its third is the model. If an
                // identifier appears twice, the later model replaces the earlier one in the map.
                for (model in it) {
                    models[model.first] = model.third
                }
                configureModels(models)
            }
        }
    }

    /**
     * Stores each known identifier's model in its field. wasModified becomes true for every
     * handled identifier except selfProfile and activeReelData. For example, a map holding only
     * selfProfile sets the field and posts a refresher with false, while a map with selfProfile
     * and blockers posts true. A model whose cast fails still counts as a change and leaves its
     * field null.
     */
    internal fun configureModels(models: HashMap<InstagramResourceIdentifier, InstagramDataModel>) {
        var wasModified = false

        for (model in models) {
            if (model.key == null) {
                continue
            }
            when (model.key) {

                InstagramResourceIdentifier.usersNotFollowingSelfBack -> {
                    wasModified = true
                    usersNotFollowingSelfBack = model.value as? GenericUserList
                }

                InstagramResourceIdentifier.usersNotFollowedBySelfBack -> {
                    wasModified = true
                    usersNotFollowedBySelfBack = model.value as? GenericUserList
                }

                InstagramResourceIdentifier.lostFollowers -> {
                    wasModified = true
                    lostFollowers = model.value as? GenericUserList
                }

                InstagramResourceIdentifier.gainedFollowers -> {
                    wasModified = true
                    gainedFollowers = model.value as? GenericUserList
                }

                InstagramResourceIdentifier.recentReelMediaViewList -> {
                    wasModified = true
                    storyViewers = model.value as? MediaViewSource
                }

                InstagramResourceIdentifier.recentViewAnalysis -> {
                    wasModified = true
                    recentViewAnalysis = model.value as? ReelMediaRecentViewAnalysisList
                }

                InstagramResourceIdentifier.blockers -> {
                    wasModified = true
                    blockers = model.value as? GenericUserList
                }

                InstagramResourceIdentifier.profileViewers -> {
                    wasModified = true
                    profileViewers = model.value as? GenericUserList
                }

                InstagramResourceIdentifier.selfProfile -> {
                    selfProfile = model.value as? UserProfile
                }

                InstagramResourceIdentifier.activeReelData -> {
                    activeReelData = model.value as? ActiveReelModel
                }

                InstagramResourceIdentifier.selfViewerExistingReelMediaList -> {
                    wasModified = true
                    selfReelMediaList = model.value as? ReelTray
                }

                InstagramResourceIdentifier.nonFollowedLikes -> {
                    wasModified = true
                    nonFollowedLikes = model.value as? GenericUserList
                }

                InstagramResourceIdentifier.nonFollowerLikes -> {
                    wasModified = true
                    nonFollowerLikes = model.value as? GenericUserList
                }

                InstagramResourceIdentifier.likeAndCommentDeleters -> {
                    wasModified = true
                    likeAndCommentDeleters = model.value as? DeletedContentSource
                }

                InstagramResourceIdentifier.deletedTaggedPosts -> {
                    wasModified = true
                    deletedTaggedPosts = model.value as? DeletedContentSource
                }

                else -> {
                }
            }
        }

        // The refresh runs on the UI thread. Nothing is posted when the fragment has no activity.
        activity?.runOnUiThread(UserProfileRefresher(this, wasModified))
    }

    override fun modelUpdated(identifier: InstagramResourceIdentifier, params: String?, model: InstagramDataModel) {
        // Updates are ignored unless the fragment is attached.
        if (isAdded && !isDetached) {
            // A single update is wrapped in a one-entry map, so it takes the same path as a full
            // load.
            val modelsMap = HashMap<InstagramResourceIdentifier, InstagramDataModel>()
            modelsMap[identifier] = model
            configureModels(modelsMap)
        }
    }

    /**
     * Swipe-to-refresh is enabled only at offset 0, the fully expanded app bar. Any other offset
     * disables it and clears isRefreshEnabled.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // Offsets are ignored while the fragment is not visible, so a hidden tab cannot change the
        // shared refresh layout.
        if (!isFragmentVisibleToUser) {
            return
        }
        activity?.let {
            // The refresh layout is looked up in the activity, not in this fragment's view.
            val swipeToRefreshLayout = it.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
            swipeToRefreshLayout?.isEnabled = verticalOffset == 0
            isRefreshEnabled = verticalOffset == 0
        }
    }

    @Synchronized
    internal fun handleProfileTabIndicatorsVisibility(postList: ArrayList<ProfileListItem>?, engagementList: ArrayList<ProfileListItem>?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val analysisIconView = view?.findViewById<TabLayout>(R.id.tab_layout_users_posts)?.getTabAt(analysisTabIndex)?.customView?.findViewById<ImageView>(R.id.image_view_tab_icon)
                var shouldAnalysisBeShown = false
                analysisIconView?.let {
                    // Without an active subscription the analysis indicator is shown whatever the
                    // lists contain.
                    if (SubscriptionDataManager.subscriptionStatusModel?.subscription?.isActive != true) {
                        shouldAnalysisBeShown = true
                    } else {
                        postList?.let {
                            for (item in it) {
                                // An item counts if any of its highlight items is highlighted, or
                                // if any of its user, media, post, story or comment lists is
                                // non-empty. For example, one item with two comment items is
                                // enough to show the indicator. The loop stops at the first item
                                // that counts.
                                if (item.highlightItems?.filter { listItem -> listItem.isHighlighted() }?.isNotEmpty() == true) {
                                    shouldAnalysisBeShown = true
                                    break
                                }
                                if (item.userItems?.isNotEmpty() == true || item.mediaItems?.isNotEmpty() == true || item.postItems?.isNotEmpty() == true
                                    || item.storyItems?.isNotEmpty() == true || item.commentItems?.isNotEmpty() == true
                                ) {
                                    shouldAnalysisBeShown = true
                                    break
                                }
                            }
                        }
                    }
                    // Posted to the UI thread because the coroutine runs on an IO thread.
                    activity?.runOnUiThread(SetAnalysisIconVisibleRunnable(analysisIconView, shouldAnalysisBeShown))
                }

                var shouldEngagementsBeShown = false
                // Until the engagement fetch has started, the engagement indicator stays false,
                // and that false is passed on to the main activity.
                if (isEngagementFetched) {
                    val engagementsIconView = view?.findViewById<TabLayout>(R.id.tab_layout_users_posts)?.getTabAt(engagementTabIndex)?.customView?.findViewById<ImageView>(R.id.image_view_tab_icon)
                    engagementsIconView?.let {
                        if (SubscriptionDataManager.subscriptionStatusModel?.subscription?.isActive != true) {
                            shouldEngagementsBeShown = true
                        } else {
                            engagementList?.let {
                                for (item in it) {
                                    if (item.highlightItems?.filter { listItem -> listItem.isHighlighted() }?.isNotEmpty() == true) {
                                        shouldEngagementsBeShown = true
                                        break
                                    }
                                    if (item.userItems?.isNotEmpty() == true || item.mediaItems?.isNotEmpty() == true || item.postItems?.isNotEmpty() == true
                                        || item.storyItems?.isNotEmpty() == true || item.commentItems?.isNotEmpty() == true
                                    ) {
                                        shouldEngagementsBeShown = true
                                        break
                                    }
                                }
                            }
                        }
                        activity?.runOnUiThread(SetEngagementIconVisibleRunnable(engagementsIconView, shouldEngagementsBeShown))
                    }
                }

                activity?.let {
                    // The host tab indicator shows if either of the two indicators should show.
                    it.runOnUiThread(UpdateMainActivityTabsRunnable(it, shouldAnalysisBeShown, shouldEngagementsBeShown))
                }
            } catch (e: Exception) {
                try {
                    Fabric.with(InstafracApplication.instance, Answers())
                    AppSession.instance.load()
                    if (AppSession.instance.hasUserId()) {
                        AppSession.instance.load()
                        Crashlytics.setUserIdentifier(AppSession.instance.userId())
                    }
                    Crashlytics.logException(e)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Sets the icon to VISIBLE or GONE. GONE removes the icon from the tab layout.
     */
    private class SetAnalysisIconVisibleRunnable(private val view: ImageView, private val visible: Boolean): Runnable {
        override fun run() {
            view.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private class SetEngagementIconVisibleRunnable(private val view: ImageView, private val visible: Boolean): Runnable {
        override fun run() {
            // Saves the flag that onViewCreated reads when it builds the engagement tab's icon.
            AdidStore.setEngagementIndicatorVisible(visible)
            view.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private class UpdateMainActivityTabsRunnable(private val activity: FragmentActivity, private val analysisVisible: Boolean, private val engamenetVisible: Boolean): Runnable {
        override fun run() {
            // Does nothing in any activity other than MainActivity. INVISIBLE hides the indicator
            // but keeps its space.
            if (activity is MainActivity) {
                activity.changeTabIndicatorVisibility(
                    activity.USER_PROFILE_TAB_INDEX,
                    if (analysisVisible || engamenetVisible) View.VISIBLE else View.INVISIBLE
                )
            }
        }
    }

    /**
     * id 0 is the picture, 1 the name, 2 settings and 3 search. Any other id does nothing.
     */
    class ProfileNavigationClickListener(private val id: Int, private val fragment: UserProfileTabFragment): View.OnClickListener {

        override fun onClick(v: View?) {

            when(id) {
                0 -> {
                    fragment.context?.let {
                        // With an active reel and a loaded profile, this builds a one-entry tray.
                        // The entry has id "self_profile", seen 1, the profile's JSON as user, and
                        // the reel's media_list. The stories viewer then opens at index 0.
                        if (fragment.activeReelData != null && fragment.activeReelData!!.getReel() != null && fragment.selfProfile != null) {
                            val storiesFeed = JSONObject()
                            storiesFeed.put("id", "self_profile")
                            storiesFeed.put("seen", 1)
                            storiesFeed.put("user", JSONObject(fragment.selfProfile!!.toJsonString()))
                            storiesFeed.put("media_list", JSONObject(fragment.activeReelData!!.toJsonString()).getJSONObject("reel").getJSONArray("media_list"))

                            val feeds = JSONArray()
                            feeds.put(storiesFeed)

                            val dummyReelTrayObj = JSONObject()
                            dummyReelTrayObj.put("items", feeds)

                            fragment.activity?.let { ac ->
                                UserStoriesActivity.start(ac, IncognitoReelsTray(dummyReelTrayObj.toString()), 0, true)
                            }
                        } else {
                            // Without a reel, this opens the self-profile screen. The extra is
                            // null when the profile has not loaded.
                            val intent = Intent(fragment.context, UserSelfProfileActivity::class.java)
                            intent.putExtra(
                                "self_user_pk",
                                fragment.selfProfile?.pk
                            )
                            fragment.startActivity(intent)
                        }
                    }
                }
                1 -> {
                    fragment.context?.let {
                        // The name control always opens the self-profile screen, whether or not a
                        // reel is active.
                        val intent = Intent(fragment.context, UserSelfProfileActivity::class.java)
                        intent.putExtra(
                            "self_user_pk",
                            fragment.selfProfile?.pk
                        )
                        fragment.startActivity(intent)
                    }
                }
                2 -> {
                    fragment.context?.let {
                        fragment.startActivity(Intent(fragment.context, SettingsActivity::class.java))
                    }
                }
                3 -> {
                    fragment.context?.let {
                        fragment.startActivity(Intent(fragment.context, SearchUserActivity::class.java))
                    }
                }
            }
        }
    }
}
