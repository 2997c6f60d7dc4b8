/*
 * Shows a tab whose content depends on the isEnabled flag of analyticsSettings in
 * SubscriptionDataManager. When the flag is off, it shows a close-friends preview and an
 * auto-scrolling sample log; when it is on, it shows the full event log. onViewCreated fills a
 * placeholder row with looping Lottie animations and starts loadData, which asks ModelLoader for
 * three resources. Each result, and each later push through modelUpdated, goes to dispatchModel,
 * which stores the model, sets errorOccurred and posts a Runnable to the activity's UI thread that
 * rebuilds views from those fields. Auto-scrolling is a delayed Runnable on handlerAutoScroll,
 * started and stopped by visibility, lifecycle and drag events, and only while the flag is off.
 */
package app.analytics.incognito

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tech.analytics.models.CachedInstagramModel
import com.tech.analytics.models.FollowLogStore
import com.tech.analytics.models.GenericUserListPreview
import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier
import app.analytics.data.AdidStore
import app.analytics.data.AnalyticsManager
import com.tech.analytics.managers.UpdatedModelListener
import app.analytics.data.OpenSubscriptionScreenCoroutine
import app.analytics.data.SubscriptionDataManager
import com.tech.analytics.data.ModelLoader
import app.util.Utilities
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.activity.SuperFollowSelectUserActivity
import com.tech.analytics.adapter.SuperFollowLogAdapter
import com.tech.analytics.util.AutoScrollLayoutManager
import com.tech.analytics.util.UninterruptedItemClickRecyclerView
import com.tech.analytics.util.customswiperefreshlayout.CustomSwipeRefreshLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Registered as UpdatedModelListener so pushed models reach modelUpdated, and as an app bar offset
 * listener between onResume and onPause. Most fields below are written by dispatchModel and read
 * later by the Runnables it posts to the UI thread.
 */
class SuperFollowFragment : Fragment(), UpdatedModelListener, AppBarLayout.OnOffsetChangedListener {

    companion object {
        val TAG: String = SuperFollowFragment::class.java.simpleName
    }

    /**
     * Set only by setUserVisibleHint. Every call to resumeAutoScrolling in this class, and the
     * refresh toggling in onOffsetChanged, is gated on it.
     */
    private var isFragmentVisibleToUser = false
    private var superFollowOptionsDialog: AlertDialog? = null
    /**
     * Set only by setupEventLogList when it first builds the full log and no adapter exists yet.
     */
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Installed by PreviewEventListUpdater for the preview log. runnableAutoScroll calls it
     * through a safe call, so auto-scroll does nothing while it is null.
     */
    internal var autoScrollLayoutManager: AutoScrollLayoutManager? = null
    /**
     * Latest models stored by dispatchModel. A model of another type leaves the field null, which
     * the UI runnables treat like an empty list.
     */
    internal var eventList: FollowLogStore? = null
    private var userListPreview: GenericUserListPreview? = null
    private var previewEventList: FollowLogStore? = null
    /**
     * Shared by the preview and full-log paths. Whichever path runs first creates it, and later
     * runs reuse it instead of building a new one. It is cleared in onDestroyView.
     */
    internal var superFollowAdapter: SuperFollowLogAdapter? = null
    /**
     * Overwritten by every dispatchModel call: true for a CachedInstagramModel, false for any
     * other model. The UI runnables read it when they run, not when they are posted.
     */
    private var errorOccurred = false
    /**
     * Mirrors the last pull-to-refresh state set by onOffsetChanged. It stays true until the first
     * offset change while the tab is visible.
     */
    var isRefreshEnabled = true
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    internal val handlerAutoScroll = Handler()
    /**
     * Does one smooth scroll of the log list toward position 9999. When that scroll ends, the list
     * goes idle and the scroll listener posts this Runnable again while the tab is visible, which
     * keeps the motion going.
     */
    internal val runnableAutoScroll = Runnable {
        if (!isDetached) {
            autoScrollLayoutManager?.smoothScrollToPosition(
                view?.findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs),
                null,
                9999
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_super_follow_tab, container, false)
    }

    /**
     * Order matters: the placeholders are added and started before loadData, so they keep spinning
     * until an updater calls hideCustomLoadingAnimation.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = context
        if (context != null) {
            // The range 0..18 is inclusive, so 19 placeholder animations are added, each with 8 dp
            // margins on every side.
            for (i in 0..18) {
                val lottieAnimationView = LottieAnimationView(context)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(
                    Utilities.convertDpToPixel(8f, context).toInt(),
                    Utilities.convertDpToPixel(8f, context).toInt(),
                    Utilities.convertDpToPixel(8f, context).toInt(),
                    Utilities.convertDpToPixel(8f, context).toInt()
                )
                lottieAnimationView.layoutParams = params
                lottieAnimationView.setAnimation("loading_viewers_followers_list_preview.json")
                // A repeat count of -1 loops without end; only cancelAnimation in
                // hideCustomLoadingAnimation stops these.
                lottieAnimationView.repeatCount = -1
                requireView().findViewById<LinearLayout>(R.id.linear_layout_preview_super_follow)
                    .addView(lottieAnimationView)
            }
            // Starts every Lottie child of the row, including any the layout already held.
            // Children of other types are skipped by the safe cast.
            repeat(requireView().findViewById<LinearLayout>(R.id.linear_layout_preview_super_follow).childCount) { index ->
                (requireView().findViewById<LinearLayout>(R.id.linear_layout_preview_super_follow).getChildAt(index) as? LottieAnimationView)?.playAnimation()
            }
        }
        // A null subscription status, or a null isSubscribed, counts as the free text.
        view.findViewById<TextView>(R.id.super_follow_tab_sub_info_textview)
            .setText(if (SubscriptionDataManager.subscriptionStatusModel?.isSubscribed == true) R.string.attribution_sf_sub_info_1_subscribed else R.string.attribution_sf_sub_info_1_free)
        // Dispatchers.Main dispatches the launch, so loadData runs in a later main-thread message
        // rather than inside onViewCreated.
        CoroutineScope(Dispatchers.Main).launch {
            loadData()
        }
        // Dragging cancels a pending auto-scroll, and returning to idle re-arms it while the tab
        // is visible. Settling is left alone, so an auto-scroll already under way is not cut off.
        view.findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> if (isFragmentVisibleToUser) {
                            resumeAutoScrolling()
                        }
                        RecyclerView.SCROLL_STATE_DRAGGING -> stopAutoScrolling()
                        RecyclerView.SCROLL_STATE_SETTLING -> {
                        }
                    }
                }
            })
        // Type 0 leads to the subscription screen; types 1 and 2 both open
        // SuperFollowSelectUserActivity.
        view.findViewById<Button>(R.id.button_try_xprofile_gold)
            .setOnClickListener(SuperFollowClickListener(0, this))
        view.findViewById<AppCompatImageButton>(R.id.button_super_follow_list)
            .setOnClickListener(SuperFollowClickListener(1, this))
        view.findViewById<Button>(R.id.button_start)
            .setOnClickListener(SuperFollowClickListener(2, this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter belongs to the old list view; the next load builds one for the new view.
        superFollowAdapter = null
    }

    override fun onDetach() {
        superFollowOptionsDialog?.dismiss()
        super.onDetach()
    }

    /**
     * Cancelling the pending scroll first keeps runnableAutoScroll from firing while paused.
     * Removing the offset listener means only a resumed fragment toggles pull-to-refresh.
     */
    override fun onPause() {
        stopAutoScrolling()
        super.onPause()
        view?.findViewById<AppBarLayout>(R.id.app_bar_layout_super_follow)?.removeOnOffsetChangedListener(this)
    }

    /**
     * Re-adds the listener that onPause removed, so it is registered once for each resume.
     */
    override fun onResume() {
        super.onResume()
        view?.findViewById<AppBarLayout>(R.id.app_bar_layout_super_follow)?.addOnOffsetChangedListener(this)
        if (isFragmentVisibleToUser) {
            resumeAutoScrolling()
        }
    }

    /**
     * Posts runnableAutoScroll after 360 ms, but only when analyticsSettings is missing or its
     * isEnabled is false. That is the preview mode, in which PreviewEventListUpdater installs the
     * AutoScrollLayoutManager.
     */
    private fun resumeAutoScrolling() {
        var isEnabled = false
        if (SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings != null) {
            isEnabled = SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings!!.isEnabled
        }
        if (!isEnabled) {
            handlerAutoScroll.postDelayed(runnableAutoScroll, 360)
        }
    }

    /**
     * Uses the same flag test as resumeAutoScrolling. removeCallbacks clears every pending post of
     * runnableAutoScroll, however many resumes queued it.
     */
    private fun stopAutoScrolling() {
        var isEnabled = false
        if (SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings != null) {
            isEnabled = SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings!!.isEnabled
        }
        if (!isEnabled) {
            handlerAutoScroll.removeCallbacks(runnableAutoScroll)
        }
    }

    /**
     * Stores the visibility hint, then starts or stops auto-scroll to match. The stored value also
     * gates later idle-scroll restarts and refresh toggling.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isFragmentVisibleToUser = isVisibleToUser
        if (isFragmentVisibleToUser) {
            resumeAutoScrolling()
        } else {
            stopAutoScrolling()
        }
    }

    /**
     * Routes one model by its identifier. Each branch stores the model, records whether it is
     * cached, and posts a UI update through runOnUiThread if an activity is attached. With
     * isEnabled false or missing, only the close-friends and preview branches post; with it true,
     * only the full event list does. Other identifiers are ignored.
     */
    private fun dispatchModel(identifier: InstagramResourceIdentifier, model: InstagramDataModel) {
        val innerAccountManager: FragmentActivity?
        when (identifier) {
            InstagramResourceIdentifier.closestFriendsInfo -> {
                userListPreview = model as? GenericUserListPreview
                errorOccurred = model is CachedInstagramModel
                if (!errorOccurred) {
                    // Collects the non-null picture URLs. For example, users with URLs a, null and
                    // b give [a, b]. The list is stored only when it is non-empty and the result
                    // was not cached.
                    val profilePics = userListPreview?.users
                        ?.mapNotNull { it.profilePicUrl }
                        ?.let { ArrayList(it) }
                    if (profilePics?.isNotEmpty() == true) {
                        AdidStore.SubscriptionStore.storeProfilePics(profilePics)
                    }
                }
                // The activity is read once here; if it is null, the UI update for this model is
                // dropped.
                innerAccountManager = activity
                var isEnabled = false
                if (SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings != null) {
                    isEnabled =
                        SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings!!.isEnabled
                }
                if (!isEnabled && innerAccountManager != null) {
                    innerAccountManager.runOnUiThread(SuperFollowUiUpdater(0, innerAccountManager, this))
                }
            }
            InstagramResourceIdentifier.superFollowEventList -> {
                eventList = model as? FollowLogStore
                errorOccurred = model is CachedInstagramModel
                innerAccountManager = activity
                var isEnabled = false
                if (SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings != null) {
                    isEnabled =
                        SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings!!.isEnabled
                }
                // Unlike the other two branches, this one posts only when isEnabled is true.
                if (isEnabled && innerAccountManager != null) {
                    innerAccountManager.runOnUiThread(SuperFollowUiUpdater(1, innerAccountManager, this))
                }
            }
            InstagramResourceIdentifier.superFollowPreviewEventList -> {
                previewEventList = model as? FollowLogStore
                errorOccurred = model is CachedInstagramModel
                innerAccountManager = activity
                var isEnabled = false
                if (SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings != null) {
                    isEnabled =
                        SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings!!.isEnabled
                }
                if (!isEnabled && innerAccountManager != null) {
                    innerAccountManager.runOnUiThread(PreviewEventListUpdater(innerAccountManager, this))
                }
            }
            else -> {
            }
        }
    }

    private fun loadData() {
        ModelLoader.load(
            listOf(
                InstagramResourceIdentifier.closestFriendsInfo,
                InstagramResourceIdentifier.superFollowPreviewEventList,
                InstagramResourceIdentifier.superFollowEventList
            )
        ) { modelList ->
            if (isAdded && !isDetached) {
                // Each entry is a triple: its first element is the identifier and its third the
                // model; the second is not used here.
                modelList.forEach { entry ->
                    val identifier = entry.first
                    val model = entry.third
                    dispatchModel(identifier, model)
                }
            }
        }
    }

    /**
     * Pushed updates take the same path as the initial load, under the same attached check. The
     * tag is ignored.
     */
    override fun modelUpdated(identifier: InstagramResourceIdentifier, tag: String?, model: InstagramDataModel) {
        if (isAdded && !isDetached) {
            dispatchModel(identifier, model)
        }
    }

    /**
     * Only acts while this tab is visible, so a hidden tab never changes the activity's swipe
     * layout. isRefreshEnabled follows the same test; for example, an offset of -40 sets both to
     * false.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        if (isFragmentVisibleToUser) {
            activity?.apply {
                // Pull-to-refresh is only allowed while the app bar is fully expanded
                findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                    ?.setEnabled(verticalOffset == 0)
                isRefreshEnabled = verticalOffset == 0
            }
        }
    }

    /**
     * Runs on the UI thread and builds the preview log from previewEventList. When that list is
     * null or empty it does nothing, so the placeholders keep spinning.
     */
    private inner class PreviewEventListUpdater(
        private val activity: FragmentActivity,
        private val fragment: SuperFollowFragment
    ) : Runnable {
        override fun run() {
            if (fragment.isAdded && !fragment.isDetached) {
                if (fragment.errorOccurred) {
                    Utilities.showToast(activity, R.string.attribution_error_plz_try_again, Toast.LENGTH_SHORT)
                } else {
                    if (fragment.previewEventList?.items?.isNotEmpty() == true) {
                        // Replaces any other layout manager, such as the LinearLayoutManager from
                        // setupEventLogList, so runnableAutoScroll has an AutoScrollLayoutManager
                        // to drive.
                        if (fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).layoutManager == null || fragment.requireView()
                                .findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).layoutManager !is AutoScrollLayoutManager) {
                            fragment.autoScrollLayoutManager = AutoScrollLayoutManager(activity, 1, false)
                            fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).layoutManager = fragment.autoScrollLayoutManager
                        }
                        val superFollowAdapter = fragment.superFollowAdapter
                        if (superFollowAdapter == null) {
                            // A new adapter is built with true as its second argument, while
                            // setupEventLogList passes false for the full log.
                            fragment.superFollowAdapter = SuperFollowLogAdapter(fragment.previewEventList?.items!!, true)
                            fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).adapter = fragment.superFollowAdapter
                        } else {
                            // Reuses an existing adapter, which may have been built for the full
                            // log, by swapping its items. notifyDataSetChanged is posted, so it
                            // runs in a later message instead of during this one.
                            superFollowAdapter.items = fragment.previewEventList?.items!!
                            fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs)
                                .post(Runnable {
                                    fragment.superFollowAdapter?.notifyDataSetChanged()
                                })
                        }
                        // Once a non-empty preview arrives, the placeholders and the list button
                        // are hidden and the list is shown. Auto-scroll starts only if the tab is
                        // visible.
                        fragment.hideCustomLoadingAnimation()
                        fragment.requireView().findViewById<AppCompatImageButton>(R.id.button_super_follow_list).visibility = View.GONE
                        fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).visibility = View.VISIBLE
                        if (fragment.isFragmentVisibleToUser) {
                            fragment.resumeAutoScrolling()
                        }
                    } else {
                    }
                }
            }
        }
    }

    /**
     * Guarded by the scroll view's visibility, so repeated calls from both update paths cancel the
     * animations only once. The animations are stopped before their container is hidden.
     */
    private fun hideCustomLoadingAnimation() {
        if (requireView().findViewById<NestedScrollView>(R.id.nested_scroll_view_preview_super_follow).visibility != View.GONE) {
            for (i in 0 until requireView().findViewById<LinearLayout>(R.id.linear_layout_preview_super_follow).childCount) {
                (requireView().findViewById<LinearLayout>(R.id.linear_layout_preview_super_follow).getChildAt(i) as? LottieAnimationView)?.cancelAnimation()
            }
            requireView().findViewById<NestedScrollView>(R.id.nested_scroll_view_preview_super_follow).visibility = View.GONE
        }
    }

    /**
     * Mode 0 fills the close-friends header from userListPreview; mode 1 builds the full log
     * through setupEventLogList. Any other mode does nothing.
     */
    private inner class SuperFollowUiUpdater(
        private val mode: Int,
        private val activity: FragmentActivity,
        private val fragment: SuperFollowFragment
    ) : Runnable {
        override fun run() {
            when (mode) {
                0 -> {
                    if (fragment.isAdded && !fragment.isDetached) {
                        if (fragment.errorOccurred) {
                            Utilities.showToast(activity, R.string.attribution_error_plz_try_again, Toast.LENGTH_SHORT)
                        } else {
                            fragment.userListPreview?.let {
                                // Uses "+" joined with the count as the format string, with no
                                // arguments. For example, a count of 12 shows +12.
                                fragment.requireView().findViewById<TextView>(R.id.text_view_total_count).text = String.format("+" + it.count, *arrayOfNulls<Any>(0))
                            }
                            // The images, the close-friends row and the card change only when at
                            // least one user exists. With no users, the header keeps its previous
                            // state apart from the count text.
                            if (fragment.userListPreview?.users != null && fragment.userListPreview?.users!!.isNotEmpty()) {
                                // Only indices 0 to 2 load a picture, one into each of the three
                                // image views; later users are skipped. Picasso fills each view
                                // asynchronously.
                                for ((i, user) in fragment.userListPreview?.users!!.withIndex()) {
                                    when (i) {
                                        0 -> {
                                            Picasso.get().load(fragment.userListPreview?.users?.get(0)?.profilePicUrl)
                                                .into(fragment.requireView().findViewById<ImageView>(R.id.image_view_close_friend1))
                                        }
                                        1 -> {
                                            Picasso.get().load(fragment.userListPreview?.users?.get(1)?.profilePicUrl)
                                                .into(fragment.requireView().findViewById<ImageView>(R.id.image_view_close_friend2))
                                        }
                                        2 -> {
                                            Picasso.get().load(fragment.userListPreview?.users?.get(2)?.profilePicUrl)
                                                .into(fragment.requireView().findViewById<ImageView>(R.id.image_view_close_friend3))
                                        }
                                        else -> {
                                        }
                                    }
                                }
                                // Swaps the list button for the close-friends row and the
                                // subscription card.
                                fragment.requireView().findViewById<AppCompatImageButton>(R.id.button_super_follow_list).visibility = View.GONE
                                fragment.requireView().findViewById<LinearLayout>(R.id.linear_layout_close_friends).visibility = View.VISIBLE
                                fragment.requireView().findViewById<CardView>(R.id.container_try_xprofile_gold).visibility = View.VISIBLE
                            }
                        }
                    }
                }
                1 -> {
                    if (fragment.isAdded && !fragment.isDetached) {
                        if (fragment.errorOccurred) {
                            Utilities.showToast(activity, R.string.attribution_error_plz_try_again, Toast.LENGTH_SHORT)
                        } else {
                            setupEventLogList(fragment, activity)
                        }
                    }
                }
            }
        }
    }

    /**
     * superFollowButtonType picks the action: 0 for the subscription button, and 1 or 2 for the
     * two buttons that open user selection.
     */
    private inner class SuperFollowClickListener(
        private val superFollowButtonType: Int,
        private val fragment: SuperFollowFragment
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            when (superFollowButtonType) {
                0 -> {
                    val context = fragment.context
                    if (context != null) {
                        // With a loaded status the subscription screen opens at once. Otherwise a
                        // progress dialog is shown and OpenSubscriptionScreenCoroutine runs on the
                        // main scope with a callback built for this context.
                        if (SubscriptionDataManager.subscriptionStatusModel != null) {
                            SubscriptionDataManager.openSubscriptionScreen(
                                context,
                                AnalyticsManager.SubscriptionPageSource.SUPER_FOLLOW
                            )
                        } else {
                            Utilities.showProgressDialog(context)
                            CoroutineScope(Dispatchers.Main).launch {
                                OpenSubscriptionScreenCoroutine(SuperFollowCallback(context)).run()
                            }
                        }
                    }
                }
                1, 2 -> {
                    if (fragment.context != null) {
                        fragment.startActivity(Intent(fragment.context, SuperFollowSelectUserActivity::class.java))
                    }
                }
            }
        }
    }

    /**
     * Builds or refreshes the full event log. On the first call, when no adapter exists, it
     * installs a vertical LinearLayoutManager and then either a new adapter or the empty view.
     * Later calls post AdapterRefreshTask or show the empty view. Every path ends by hiding the
     * placeholders and the subscription card and showing the list button.
     */
    internal fun setupEventLogList(fragment: SuperFollowFragment, activity: FragmentActivity) {
        val superFollowAdapter = fragment.superFollowAdapter
        if (superFollowAdapter == null) {
            // The value 1 is LinearLayoutManager.VERTICAL, and false means the layout is not
            // reversed.
            fragment.linearLayoutManager = LinearLayoutManager(activity, 1, false)
            fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).layoutManager = fragment.linearLayoutManager
            // Null or empty items fall to the empty-view branch, which also hides the card, the
            // placeholder container and the list.
            if (fragment.eventList?.items?.isNotEmpty() == true) {
                fragment.superFollowAdapter = SuperFollowLogAdapter(fragment.eventList?.items!!, false)
                fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).adapter = fragment.superFollowAdapter
                // Starts the freshly attached list at its first entry.
                fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).scrollToPosition(0)
                fragment.requireView().findViewById<LinearLayout>(R.id.super_follow_empty_view).visibility = View.GONE
                fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).visibility = View.VISIBLE
            } else {
                fragment.requireView().findViewById<CardView>(R.id.container_try_xprofile_gold).visibility = View.GONE
                fragment.requireView().findViewById<NestedScrollView>(R.id.nested_scroll_view_preview_super_follow).visibility = View.GONE
                fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).visibility = View.GONE
                fragment.requireView().findViewById<LinearLayout>(R.id.super_follow_empty_view).visibility = View.VISIBLE
            }
        } else if (fragment.eventList?.items?.isNotEmpty() == true) {
            // With an adapter already present, the refresh is posted to the list rather than run
            // inline; the layout manager is left as it is.
            fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs)
                .post(AdapterRefreshTask(fragment))
            fragment.requireView().findViewById<LinearLayout>(R.id.super_follow_empty_view).visibility = View.GONE
            fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).visibility = View.VISIBLE
        } else {
            fragment.requireView().findViewById<UninterruptedItemClickRecyclerView>(R.id.recycler_view_super_follow_logs).visibility = View.GONE
            fragment.requireView().findViewById<LinearLayout>(R.id.super_follow_empty_view).visibility = View.VISIBLE
        }
        // These three steps run on every path, so the list button shows and the card hides even
        // after the empty-view branch.
        fragment.hideCustomLoadingAnimation()
        fragment.requireView().findViewById<CardView>(R.id.container_try_xprofile_gold).visibility = View.GONE
        fragment.requireView().findViewById<AppCompatImageButton>(R.id.button_super_follow_list).visibility = View.VISIBLE
    }
}
