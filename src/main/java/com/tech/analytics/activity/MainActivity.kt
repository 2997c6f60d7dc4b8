/*
 * Runs the main tabbed screen and keeps it in step with data refreshes. onCreate subscribes the
 * activity to a list of resource identifiers through DataModelManager, starts the first refresh of
 * the session and builds a pager with three or four tab fragments; every model update is then
 * passed on to all four fragment fields. Refresh start, progress and end arrive as EventBus events
 * between onStart and onStop, and they drive the shared isRefreshing flag, the percentage counter
 * animation and the animator held by RefreshManager. onResume picks, in order, an account error
 * dialog, a subscription screen, an update check or a rating dialog, and a blur overlay shows
 * tutorials. Coroutines launched through this scope run on the main dispatcher under a job that
 * onDestroy cancels.
 */
package com.tech.analytics.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import angtrim.com.fivestarslibrary.FiveStarsDialog
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.tech.analytics.InstafracApplication
import com.tech.analytics.R
import com.tech.analytics.config.ActionConfigParser
import com.tech.analytics.config.models.jsActionRequiredConfig
import app.analytics.incognito.IncognitoModeStoryTabFragment
import app.analytics.incognito.StoryAdapterUpdater
import app.analytics.incognito.SuperFollowFragment
import app.analytics.incognito.ClearRecyclerTask
import app.analytics.incognito.UserProfileTabFragment
import app.analytics.incognito.DeferredFragmentUpdate
import app.analytics.incognito.UserStoryTabFragment
import app.ui.callbacks.MainRefreshTask
import app.ui.callbacks.MainTabListener
import app.ui.callbacks.NoOpClickListener
import app.ui.callbacks.TabIconTinter
import app.analytics.data.ResultCallback
import app.analytics.data.SubscriptionDataManager
import com.tech.analytics.managers.ActionQueueManager
import com.tech.analytics.managers.ActionRequiredNotification
import app.analytics.data.AnalyticsManager
import com.tech.analytics.managers.ApiListeningManager
import com.tech.analytics.managers.BonusManager
import com.tech.analytics.managers.ConfigManager
import com.tech.analytics.managers.DataModelManager
import com.tech.analytics.managers.NativeUpdateManager
import com.tech.analytics.managers.ProgressChangedNotification
import com.tech.analytics.managers.RefreshDidEndNotification
import com.tech.analytics.managers.RefreshDidStartNotification
import com.tech.analytics.managers.RefreshManager
import com.tech.analytics.managers.RefreshProgressUpdateNotification
import com.tech.analytics.managers.RefreshRequest
import app.analytics.data.RefreshReason
import app.analytics.data.SubscriptionChangedEvent
import com.tech.analytics.managers.UpdatedModelListener
import app.models.UserSettings
import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.NativeUpdateConfig
import com.tech.analytics.models.ProgressUpdate
import com.tech.analytics.models.RefreshScope
import com.tech.analytics.util.AppUtils
import app.util.Utilities
import app.analytics.data.OpenSubscriptionScreenCoroutine
import com.tech.analytics.util.Easing
import com.tech.analytics.util.ProgressAnimatorTask
import com.tech.analytics.util.SwipeControlledViewPager
import com.tech.analytics.util.WelcomeStartListener
import com.tech.analytics.util.customswiperefreshlayout.CustomSwipeRefreshLayout
import io.alterac.blurkit.BlurLayout
import java.util.Timer
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own CoroutineScope and as the model listener that DataModelManager calls back for
 * the identifiers subscribed in onCreate.
 */
class MainActivity : BaseActivity(), CoroutineScope, UpdatedModelListener {
    /**
     * Sticky, so an action posted while the activity was stopped is still delivered when onStart
     * registers it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun actionRequiredNotificationEvent(event: ActionRequiredNotification) {
        // The launch runs in the activity's own scope (job plus main dispatcher), so it is
        // cancelled together with the activity. The sticky event below is removed right away and
        // does not wait for this coroutine.
        CoroutineScope(coroutineContext).launch {
            // Once one action has been handled, later events skip the queue entirely, so at most
            // one redirect is started while the flag stays set.
            if (!ActionQueueManager.isActionHandled()) {
                // Take queued actions until one of them requires the user to act
                while (true) {
                    // The loop ends when the queue returns null. Actions without a script, or
                    // whose parsed config does not require action, are polled and dropped.
                    val queuedAction = ActionQueueManager.pollAction() ?: break
                    if (queuedAction.script != null) {
                        val actionConfig: jsActionRequiredConfig? =
                            ActionConfigParser.parse(queuedAction.script!!)
                        // A script that cannot be parsed gives null here and is treated like an
                        // action that needs nothing.
                        if (actionConfig != null && actionConfig.isActionRequired) {
                            // The flag is set before the new screen starts, so an action event
                            // arriving during the switch finds it already handled.
                            ActionQueueManager.setActionHandled(true)

                            val redirect = actionConfig.redirect
                            // goToWelcome picks WelcomeActivity; a missing redirect or a false
                            // flag falls back to LoginActivity.
                            val intent =
                                if (redirect != null && redirect.goToWelcome) {
                                    Intent(
                                        this@MainActivity,
                                        WelcomeActivity::class.java
                                    )
                                } else {
                                    Intent(
                                        this@MainActivity,
                                        LoginActivity::class.java
                                    )
                                }
                            // The whole config travels as Gson JSON under the key
                            // "jsActionRequiredConfig", so the target screen must read it back
                            // with that key.
                            intent.putExtra(
                                "jsActionRequiredConfig",
                                Gson().toJson(actionConfig)
                            )
                            startActivity(intent)
                            // Only the first action that requires the user is acted on; anything
                            // still queued stays for a later event.
                            break
                        }
                    }
                }
            }
        }

        // Consume the event so it is not delivered again
        EventBus.getDefault().removeStickyEvent(event)
    }


    /**
     * Reverses showTutorial: the overlay is hidden and its blur paused and unlocked before any
     * follow-up for the tutorial type.
     */
    private fun hideTutorial() {
        blurLayout.visibility = View.GONE
        blurLayout.pauseBlur()
        blurLayout.unlockView()
        // Only type 1, the stories tutorial, has a follow-up; type 0 and null just close the
        // overlay.
        when (lastShownTutorialType) {
            1 -> {
                // The subscription screen is offered only when there is no active subscription,
                // including when the status model is still null.
                if (!(SubscriptionDataManager.subscriptionStatusModel?.subscription?.isActive == true)) {
                    if (SubscriptionDataManager.subscriptionStatusModel != null) {
                        SubscriptionDataManager.openSubscriptionScreen(
                            this,
                            AnalyticsManager.SubscriptionPageSource.ANONYMOUS_STORYWATCH
                        )
                    } else {
                        // Without a status model it is fetched first: a progress dialog covers the
                        // wait, and the callback opens the screen on success or shows a server
                        // error toast when it gets null.
                        Utilities.showProgressDialog(this)

                        val callback = object : ResultCallback {
                            override fun onResult(account: UserSettings?) {
                                // The fetch can finish after the activity is gone; the dialog and
                                // toast are skipped then.
                                if (!isDestroyed) {
                                    Utilities.hideProgressDialog()
                                    if (account != null) {
                                        SubscriptionDataManager.openSubscriptionScreen(
                                            this@MainActivity,
                                            AnalyticsManager.SubscriptionPageSource.ANONYMOUS_STORYWATCH
                                        )
                                    } else {
                                        Utilities.showToast(
                                            this@MainActivity,
                                            R.string.server_error,
                                            Toast.LENGTH_SHORT
                                        )
                                    }
                                }
                            }
                        }
                        // Runs on the IO dispatcher in a scope not tied to the activity job, so
                        // onDestroy does not cancel it.
                        CoroutineScope(Dispatchers.IO).launch {
                            OpenSubscriptionScreenCoroutine(callback).run()
                        }
                    }
                }
            }
        }
    }


    /**
     * Runs at most once per activity instance, and only while the app is in the foreground;
     * otherwise the call waits for the foreground event below.
     */
    private fun performSessionInitialUpdateIfNotPerformedBefore() {
        if (!sessionInitialUpdatePerformed && InstafracApplication.isAppInForeground()) {
            // The flag is set first, so a foreground event arriving during this call does not
            // start a second refresh.
            sessionInitialUpdatePerformed = true

            val refreshRequest = RefreshRequest()
            refreshRequest.type = RefreshReason.sessionInitial
            refreshRequest.scope = RefreshScope.selfProfile

            // isRefreshing is set before the request, so the start event that may follow finds it
            // true and does not show the tutorial again.
            isRefreshing = true

            // The viewers tutorial (type 0) appears with the first refresh unless a rating dialog
            // was already shown this session.
            if (!isDestroyed) {
                runOnUiThread {
                    if (!hasRatingDialogShown) showTutorial(0)
                }
            }

            RefreshManager.refresh(refreshRequest)
        }
    }

    /**
     * Pull-to-refresh handler: refreshes only the data behind the tab currently selected.
     */
    private fun refreshAllData() {
        val refreshRequest = RefreshRequest()
        refreshRequest.type = RefreshReason.userInitiated

        // Example: selectedFragmentPosition 2 is the incognito tab, giving scope reelsTray. A
        // position that matches none of the four indexes leaves the scope at the RefreshRequest
        // default.
        with(selectedFragmentPosition) {
            if (this == USER_PROFILE_TAB_INDEX) {
                refreshRequest.scope = RefreshScope.selfProfile
            } else if (this == STORY_VIEWERS_TAB_INDEX) {
                refreshRequest.scope = RefreshScope.selfReels
            } else if (this == INCOGNITO_TAB_INDEX) {
                refreshRequest.scope = RefreshScope.reelsTray
            } else if (this == SUPER_FOLLOW_TAB_INDEX) {
                refreshRequest.scope = RefreshScope.superFollow
            }
        }

        // Set before the request so a second swipe, which onRefresh drops while isRefreshing is
        // true, cannot queue a duplicate refresh.
        isRefreshing = true

        RefreshManager.refresh(refreshRequest)
    }

    /**
     * Time of the last back press in milliseconds, used for the three-second double-press exit.
     */
    private var backPressedTime: Long = 0
    /**
     * Last value the percentage counter reached; the next counter animation starts from here, and
     * 0 means it starts from zero.
     */
    private var lastValue: Int = 0
    private var sessionInitialUpdatePerformed = false
    /**
     * Set once the rating dialog has been shown, and then blocks the automatic tutorial for the
     * rest of the activity's life.
     */
    private var hasRatingDialogShown = false
    /**
     * Type passed to the last showTutorial call; hideTutorial reads it to decide the follow-up.
     */
    private var lastShownTutorialType: Int? = null
    /**
     * Makes each automatic subscription prompt in onResume appear at most once per activity
     * instance; openSubScreen sets it.
     */
    private var isSubScreenShowedAtSession = false
    /**
     * Read from the "isComingFromLogin" intent extra; chooses which status-model flag controls the
     * prompt in onResume.
     */
    private var isComingFromLogin = false
    private var numberAnimator: ValueAnimator? = null
    private val job: CompletableJob = Job()
    /**
     * Each launch in this scope runs on the main thread, and cancelling job in onDestroy cancels
     * them all.
     */
    override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main
    /**
     * Both flags come from the status model in onCreate, when one exists, and default to showing
     * the legacy story viewers and the super follow tab.
     */
    private var useLegacyRecentStoryViewers = true

    private var hideSuperFollowTab = false

    /**
     * Not sticky: only foreground changes while the activity is registered start the deferred
     * first refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppGotoForegroundEvent(event: InstafracApplication.AppGotoForegroundEvent) {
        performSessionInitialUpdateIfNotPerformedBefore()
    }

    /**
     * Back first closes an open tutorial overlay; otherwise leaving needs two presses within 3000
     * ms.
     */
    override fun onBackPressed() {
        val layout = findViewById<BlurLayout>(R.id.blurLayout)
        if (layout.visibility == View.VISIBLE) {
            hideTutorial()
        } else {
            // Example: a press at 10000 ms shows the toast and stores 10000; a press at 12000
            // passes, since 13000 > 12000, and exits; a press at 14000 would show the toast again.
            if (backPressedTime + 3000 > System.currentTimeMillis()) {
                super.onBackPressed()
            } else {
                Utilities.showToast(this, R.string.back_again_to_leave, Toast.LENGTH_SHORT)
            }
            // Updated on every press that does not close the tutorial, so each toast opens a new
            // three-second window.
            backPressedTime = System.currentTimeMillis()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The extra is read before onResume uses it to pick which subscription prompt to show.
        intent?.extras?.let {
            isComingFromLogin = it.getBoolean("isComingFromLogin", false)
        }
        // These flags must be known before the identifier list and the tab count are built below;
        // with no status model the defaults stay.
        SubscriptionDataManager.subscriptionStatusModel?.let {
            hideSuperFollowTab = it.hideSuperFollow
            useLegacyRecentStoryViewers = it.useLegacyRecentStoryViewers
        }
        // The tabs and pager stay hidden behind the progress bar until the fragments and tab views
        // are set up further down.
        val layout = findViewById<TabLayout>(R.id.tab_layout_navigation_bar)
        layout.visibility = View.GONE
        val container = findViewById<SwipeControlledViewPager>(R.id.view_pager_container)
        container.visibility = View.GONE
        val bar = findViewById<ProgressBar>(R.id.progress_bar)
        bar.visibility = View.VISIBLE

        // Swipes that come while a refresh is already running are ignored.
        findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(object :
            CustomSwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (!isRefreshing) {
                    refreshAllData()
                }
            }
        })
        findViewById<LinearLayout>(R.id.linear_layout_gold_package).setOnClickListener {
            openSubScreen(AnalyticsManager.SubscriptionPageSource.MAIN_SCREEN_TRY_FOR_FREE)
        }

        // Identifiers this screen listens to. The recent story viewers entry switches between the
        // legacy list and the view analysis by useLegacyRecentStoryViewers.
        val buildingBlocks = arrayListOf(
            InstagramResourceIdentifier.usersNotFollowedBySelfBack,
            InstagramResourceIdentifier.usersNotFollowingSelfBack,
            InstagramResourceIdentifier.lostFollowers,
            InstagramResourceIdentifier.gainedFollowers,
            if (useLegacyRecentStoryViewers) InstagramResourceIdentifier.recentReelMediaViewList else InstagramResourceIdentifier.recentViewAnalysis,
            InstagramResourceIdentifier.blockers,
            InstagramResourceIdentifier.profileViewers,
            InstagramResourceIdentifier.selfProfile,
            InstagramResourceIdentifier.activeReelData,
            InstagramResourceIdentifier.reelsTray,
            InstagramResourceIdentifier.selfReelMediaLists,
            InstagramResourceIdentifier.reelMediaViewerAnalysis,
            InstagramResourceIdentifier.selfViewerExistingReelMediaList,
            InstagramResourceIdentifier.likersMost,
            InstagramResourceIdentifier.likersLeast,
            InstagramResourceIdentifier.nonFollowedLikes,
            InstagramResourceIdentifier.nonFollowerLikes,
            InstagramResourceIdentifier.likeAndCommentDeleters,
            InstagramResourceIdentifier.deletedTaggedPosts,
            InstagramResourceIdentifier.mostLikedPosts,
            InstagramResourceIdentifier.leastLikedPosts
        )

        // The three super follow identifiers are added only when that tab is shown, so with it
        // hidden no updates for them are subscribed.
        if (!hideSuperFollowTab) {
            buildingBlocks.addAll(
                listOf(
                    InstagramResourceIdentifier.closestFriendsInfo,
                    InstagramResourceIdentifier.superFollowPreviewEventList,
                    InstagramResourceIdentifier.superFollowEventList
                )
            )
        }

        // Registers this activity; updates then arrive through modelUpdated until onDestroy
        // unsubscribes.
        DataModelManager.subscribe(buildingBlocks, this)

        // Called after the subscription so the first refresh's results can reach the fragments.
        performSessionInitialUpdateIfNotPerformedBefore()


        // A null setting counts as enabled the first time.
        if (ApiListeningManager.isEnabled == null) {
            ApiListeningManager.isEnabled = true
        }

        // A Timer is created only when none exists, so recreating the activity does not start a
        // second one. The task runs at once and then every 3000 ms.
        if (InstafracApplication.isAppInForeground() && ApiListeningManager.timer == null && ApiListeningManager.isEnabled == true) {
            ApiListeningManager.timer = Timer()
            ApiListeningManager.timer!!.scheduleAtFixedRate(ApiListeningManager.ListenTask(), 0, 3000)
        }

        // Called on each creation of the activity with the argument true.
        SubscriptionDataManager.startMainUpdate(true)


        navigationBarAdapter = NavigationBarAdapter(supportFragmentManager)

        // Three tabs without super follow, four with it; this count bounds the fragment loop, the
        // icon loop and the pager's offscreen limit.
        TAB_ITEM_SIZE = if (hideSuperFollowTab) 3 else 4


        // Fragments are added in index order, so adapter position equals tab index. With three
        // tabs the super follow fragment is never added.
        for (i in 0 until TAB_ITEM_SIZE) {
            when (i) {
                USER_PROFILE_TAB_INDEX -> {
                    navigationBarAdapter?.addFragment(userProfileTabFragment)
                }
                STORY_VIEWERS_TAB_INDEX -> {
                    navigationBarAdapter?.addFragment(userStoryTabFragment)
                }
                INCOGNITO_TAB_INDEX -> {
                    navigationBarAdapter?.addFragment(incognitoModeStoryTabFragment)
                }
                SUPER_FOLLOW_TAB_INDEX -> {
                    navigationBarAdapter?.addFragment(superFollowFragment)
                }
            }
        }

        (view_pager_container as SwipeControlledViewPager).setPagingEnabled(true)
        // Example: with four tabs the limit is 4, so the pager keeps every fragment alive and tab
        // switches never rebuild one.
        view_pager_container.adapter = navigationBarAdapter
        view_pager_container.offscreenPageLimit = TAB_ITEM_SIZE
        // setupWithViewPager creates one tab per adapter page, so getTabAt(i) below finds a tab
        // for each index under TAB_ITEM_SIZE.
        tab_layout_navigation_bar.setupWithViewPager(view_pager_container as SwipeControlledViewPager)


        // Each tab gets a custom view whose icon comes from tabIcons at the same index; tabIcons
        // holds four entries, enough for either tab count.
        for (i in 0 until TAB_ITEM_SIZE) {
            val tab_View =
                layoutInflater.inflate(R.layout.navigation_tab_custom_item, null)
            val tab_icon = tab_View.findViewById<View>(R.id.imgView) as ImageView
            tab_icon.setBackgroundResource(tabIcons[i])
            tab_layout_navigation_bar.getTabAt(i)?.let {
                it.setCustomView(tab_View)
            }

            // Clears any color filter on the icon background so it starts untinted.
            tab_layout_navigation_bar.getTabAt(i)?.customView?.findViewById<ImageView>(R.id.imgView)?.background?.colorFilter =
                null
        }


        // The setup is done, so the spinner gives way to the tabs and pager.
        progress_bar.visibility = View.GONE
        tab_layout_navigation_bar.visibility = View.VISIBLE
        view_pager_container.visibility = View.VISIBLE

        // Tab selection changes go to MainTabListener with this activity.
        tab_layout_navigation_bar.addOnTabSelectedListener(MainTabListener(this))

        // TabIconTinter runs 100 ms later on the main thread, after the custom tab views are in
        // place.
        Handler().postDelayed(TabIconTinter(this), 100)
    }

    /**
     * The counter animator is cancelled first so its listeners stop touching views.
     */
    override fun onDestroy() {
        numberAnimator?.cancel()
        numberAnimator = null
        // A destroyed screen gets no more model updates, and its coroutines end with it.
        DataModelManager.unsubscribe(this)
        job.cancel()
        super.onDestroy()
    }

    /**
     * Not sticky, yet any sticky copy of the event is still removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressChangedNotification(event: ProgressChangedNotification) {
        val newProgressCircleValue = event.progress

        // The counter animates only during a refresh; otherwise it is reset so the next refresh
        // counts up from 0.
        if (isRefreshing) {
            runOnUiThread(AnimateCounterRunnable(this, newProgressCircleValue))
        } else {
            lastValue = 0
        }

        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * Sticky, so a refresh that ended while the activity was stopped is still seen after onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onRefreshDidEndEvent(event: RefreshDidEndNotification) {
        // Acts only if a refresh was known to be running; otherwise the sticky event is kept and
        // can be delivered again at the next registration.
        if (isRefreshing) {
            if (!isDestroyed) {
                isRefreshing = false
                runOnUiThread(MainRefreshTask(this))
            }

            EventBus.getDefault().removeStickyEvent(event)
        }
    }

    /**
     * Marks a refresh started elsewhere, for example one not begun from this screen, and shows the
     * viewers tutorial the first time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onRefreshDidStartEvent(event: RefreshDidStartNotification) {
        // When isRefreshing is already true, because this screen started the refresh itself,
        // nothing happens besides removing the event.
        if (!isRefreshing) {
            isRefreshing = true

            if (!isDestroyed) {
                runOnUiThread {
                    if (!hasRatingDialogShown) showTutorial(0)
                }
            }
        }

        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * Moves the shared progress animator toward the update's target value with the requested
     * easing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onRefreshProgressUpdateEvent(event: RefreshProgressUpdateNotification) {
        if (isRefreshing) {
            val progressUpdate = event.progressUpdate
            // Each ease maps to the quadratic curve of the same kind, or to linear.
            val circleAnimationEase: Easing =
                when (progressUpdate.ease) {
                    ProgressUpdate.Ease.linear -> Easing.linear
                    ProgressUpdate.Ease.easeIn -> Easing.easeInQuad
                    ProgressUpdate.Ease.easeOut -> Easing.easeOutQuad
                    ProgressUpdate.Ease.easeInOut -> Easing.easeInOutQuad
                }

            RefreshManager.progressAnimator?.easing = circleAnimationEase
            RefreshManager.progressAnimator?.apply {
                val finalValue = progressUpdate.targetValue
                val duration = progressUpdate.duration
                // The new animation starts from wherever the animator is now, so a mid-animation
                // update continues smoothly rather than jumping back.
                startValue = currentValue
                targetValue = finalValue
                // The running timer is stopped before a new one is made, so this method never
                // leaves two timers driving the animator.
                stopTimer()

                // A duration of exactly 0.0 skips animating: the listener gets the final value at
                // once and is told the animation finished.
                if (duration == 0.0) {
                    listener?.onProgress(finalValue)
                    listener?.onFinish()
                } else {
                    animationDuration = duration
                    startTime = System.currentTimeMillis()

                    // A fresh Timer ticks ProgressAnimatorTask immediately and then every 1000 ms;
                    // any exception while starting it is swallowed.
                    try {
                        timer = Timer()
                        timer?.scheduleAtFixedRate(ProgressAnimatorTask(this), 0, 1000)
                    } catch (ex: Exception) {
                    }
                }
            }

            // Removed only when handled; an update that arrives while no refresh is known stays
            // sticky.
            EventBus.getDefault().removeStickyEvent(event)
        }
    }

    /**
     * Counts the percentage label from the previous value up to the new progress in one second.
     * Holds the activity only to reach its fields and views.
     */
    private class AnimateCounterRunnable(
        var mainTabActivityInstance: MainActivity,
        private val newProgressCircleValue: Float
    ) : Runnable {
        override fun run() {
            mainTabActivityInstance.numberAnimator?.cancel()
            mainTabActivityInstance.numberAnimator = null
            // Any running count is cancelled so only one animator updates the label. Example:
            // lastValue 30 and progress 55.7 animate integers 30 to 55, since toInt drops the
            // fraction.
            mainTabActivityInstance.numberAnimator = ValueAnimator.ofInt(
                mainTabActivityInstance.lastValue,
                newProgressCircleValue.toInt()
            ).apply {
                duration = 1000
                // Each frame writes the current integer into the circle loading title through the
                // pure_rate format string, skipping it once the activity is destroyed.
                addUpdateListener { valueAnimator ->
                    if (!mainTabActivityInstance.isDestroyed) {
                        val view: LinearLayout? =
                            mainTabActivityInstance.swipe_refresh_layout.circleLoadingLayout
                        if (view != null) {
                            view.findViewById<TextView>(R.id.circleLoadingTitle)?.text =
                                String.format(
                                    mainTabActivityInstance.getString(R.string.pure_rate),
                                    valueAnimator.animatedValue.toString()
                                )
                        }
                    }
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    // On a normal end the new value becomes the next start point; if the refresh
                    // has stopped meanwhile, the start point resets to 0.
                    override fun onAnimationEnd(animation: Animator) {
                        if (!mainTabActivityInstance.isDestroyed) {
                            mainTabActivityInstance.lastValue =
                                if (mainTabActivityInstance.isRefreshing) newProgressCircleValue.toInt() else 0
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
            }
            mainTabActivityInstance.numberAnimator?.start()

        }
    }

    /**
     * Runs again each time the screen returns, so every check below happens on each resume.
     */
    override fun onResume() {
        super.onResume()

        // Outside a refresh the counter's start point is reset to 0.
        if (!isRefreshing) {
            lastValue = 0
        }

        // When logged in, one branch runs: a pending account id shows the error dialog and nothing
        // else.
        if (AppUtils.isLoggedIn(this)) {

            // The dialog cannot be dismissed by tapping outside; its positive button goes through
            // ReturnToAccountsListener and its negative button does nothing.
            if (!BonusManager.pendingAccountId.isNullOrEmpty()) {
                AlertDialog.Builder(this)
                    .apply {
                        setMessage(R.string.account_adding_error)
                        setCancelable(false)
                        setPositiveButton(
                            R.string.account_adding_error_return,
                            ReturnToAccountsListener(this@MainActivity)
                        )
                    }
                    .setNegativeButton(R.string.cancel, NoOpClickListener)
                    .create()
                    .show()
            } else {

                // A missing status model or subscription counts as inactive.
                val isSubscriptionActive = SubscriptionDataManager.subscriptionStatusModel?.subscription?.isActive ?: false
                if (!isSubscriptionActive) {
                    // Just after login, the prompt depends on showSubscriptionAfterLogin. return
                    // skips the update check and the rating dialog on this resume.
                    if (!isSubScreenShowedAtSession && isComingFromLogin && SubscriptionDataManager.subscriptionStatusModel != null) {
                        if (SubscriptionDataManager.subscriptionStatusModel!!.showSubscriptionAfterLogin) {
                            openSubScreen(AnalyticsManager.SubscriptionPageSource.SESSION)
                            return
                        }
                    }
                }
                val subscriptionResetActiv = SubscriptionDataManager.subscriptionStatusModel?.subscription?.isActive ?: false
                if (!subscriptionResetActiv) {
                    // Outside the login path, showSubscriptionOnSession decides instead. Both
                    // prompts are blocked once isSubScreenShowedAtSession is set.
                    if (!isSubScreenShowedAtSession && !isComingFromLogin && SubscriptionDataManager.subscriptionStatusModel != null) {
                        if (SubscriptionDataManager.subscriptionStatusModel!!.showSubscriptionOnSession) {
                            openSubScreen(AnalyticsManager.SubscriptionPageSource.SESSION)
                            return
                        }
                    }
                }

                // No config, no nativeUpdate section, or type disabled means no update check.
                ConfigManager.getConfig()?.nativeUpdate?.let {
                    if (it.type != NativeUpdateConfig.Type.disabled) {
                        NativeUpdateManager.checkForUpdate(it, this)
                    }
                }

                // Any exception while building or showing the rating dialog is caught and ignored.
                try {
                    if (!isDestroyed) {
                        val currentDayCounter = BonusManager.dayCounter
                        val didClickedRateExact = BonusManager.didClickRate
                        val isFeatVisible =
                            SubscriptionDataManager.subscriptionStatusModel?.ratingConfig?.isEnabled ?: false
                        // The interval defaults to 20 days when the rating config is missing.
                        val ratingInterval = SubscriptionDataManager.subscriptionStatusModel?.ratingConfig?.interval ?: 20
                        // Example: interval 20 shows the dialog on day counters 20, 40, 60 but
                        // never on 0; a click on rate or an earlier showing stops it.
                        if (!didClickedRateExact && currentDayCounter != 0 && currentDayCounter % ratingInterval == 0 && !hasRatingDialogShown && isFeatVisible) {
                            FiveStarsDialog(this, null)
                                .apply {
                                    setRateText(getString(R.string.rating_dialog_content))
                                    setTitle(getString(R.string.rating_dialog_title))
                                    setForceMode(false)
                                    setNeverButtonText(getString(R.string.rating_dialog_never))
                                    setPositiveButtonText(getString(R.string.rating_dialog_rate))
                                    setStarColor(resources.getColor(R.color.dark_orange))
                                    setUpperBound(4)
                                    setNegativeReviewListener(RatingDialogPrimaryListener(this@MainActivity))
                                    setReviewListener(RatingDialogSecondaryListener(this@MainActivity))
                                }.show()
                            // Set after showing, which also keeps the tutorial from opening over
                            // the dialog on later refreshes.
                            hasRatingDialogShown = true
                        }
                    }
                } catch (iex: Exception) {
                }
            }
        } else if (!AppUtils.isLoggedIn(this)) {
            // Logged-out users get a dialog that cannot be dismissed, whose only button goes
            // through WelcomeStartListener.
            AlertDialog.Builder(this)
                .apply {
                    setMessage(R.string.welcome_to_your_account)
                    setCancelable(false)
                    setPositiveButton(
                        R.string.start,
                        WelcomeStartListener(this@MainActivity)
                    )
                }
                .create().show()
        }
    }

    /**
     * Registration here delivers any pending sticky events at once; the subscribers receive
     * nothing after onStop.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sticky, so a purchase that finishes while this screen is stopped is still applied when it
     * returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onSubPurchaseSuccessful(event: SubscriptionChangedEvent) {
        // The upgrade banner is hidden, then each story and super follow fragment is refreshed on
        // its host's UI thread.
        linear_layout_gold_package.visibility = View.GONE

        // The user story fragment is updated only if its activity is alive and it is added and
        // attached.
        incognitoModeStoryTabFragment.activity?.runOnUiThread(StoryAdapterUpdater(incognitoModeStoryTabFragment))
        userStoryTabFragment.activity?.let { activity ->
            if (!activity.isDestroyed && userStoryTabFragment.isAdded && !userStoryTabFragment.isDetached) activity.runOnUiThread(DeferredFragmentUpdate(userStoryTabFragment))
        }

        // Only the detached check guards the super follow fragment, and nothing runs if it has no
        // activity.
        if (!superFollowFragment.isDetached) {
            superFollowFragment.activity?.let { activity -> activity.runOnUiThread(ClearRecyclerTask(activity, superFollowFragment)) }
        }

        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * True from the request or the start event until the end event; it gates the counter, the
     * progress animator and new swipe refreshes.
     */
    private var isRefreshing: Boolean = false
    /**
     * Index of the selected tab, which refreshAllData maps to a refresh scope.
     */
    internal var selectedFragmentPosition: Int = 0
    /**
     * Tab order: profile 0, story viewers 1, incognito 2, super follow 3; onCreate, refreshAllData
     * and tabIcons all depend on it.
     */
    val USER_PROFILE_TAB_INDEX: Int = 0
    val STORY_VIEWERS_TAB_INDEX: Int = 1
    val INCOGNITO_TAB_INDEX: Int = 2
    val SUPER_FOLLOW_TAB_INDEX: Int = 3
    /**
     * Starts at 3 and is set in onCreate before any loop uses it.
     */
    private var TAB_ITEM_SIZE: Int = 3
    /**
     * Null until onCreate creates it with the support fragment manager.
     */
    private var navigationBarAdapter: NavigationBarAdapter? = null

    /**
     * Icon per tab index, read by the tab setup loop as tabIcons[i].
     */
    private val tabIcons = arrayListOf(
        R.drawable.profile_black_orange,
        R.drawable.stories_black,
        R.drawable.menu_superfollower, R.drawable.user
    )

    /**
     * The fragments are created with the activity and are never replaced, so modelUpdated and the
     * purchase handler always reach the same instances.
     */
    internal val incognitoModeStoryTabFragment: IncognitoModeStoryTabFragment = IncognitoModeStoryTabFragment()
    internal val userProfileTabFragment: UserProfileTabFragment = UserProfileTabFragment()
    internal val userStoryTabFragment: UserStoryTabFragment = UserStoryTabFragment()
    internal val superFollowFragment: SuperFollowFragment = SuperFollowFragment()

    /**
     * Takes a View visibility constant for the indicator image in the tab's custom view; a missing
     * tab or view is skipped.
     */
    fun changeTabIndicatorVisibility(tabIndex: Int, visibility: Int) {
        tab_layout_navigation_bar.getTabAt(tabIndex)?.let {
            it.customView?.findViewById<ImageView>(R.id.indicatorView)?.visibility = visibility
        }
    }

    /**
     * Type 0 shows the viewers tutorial and type 1 the incognito stories one; any other type shows
     * the blur with neither container changed.
     */
    fun showTutorial(type: Int) {
        // The blur is locked and started before it becomes visible; hideTutorial does the reverse.
        blurLayout.lockView()
        blurLayout.invalidate()
        blurLayout.startBlur()
        blurLayout.visibility = View.VISIBLE
        this.lastShownTutorialType = type


        // Each type sets its own close handler, and both lead to hideTutorial, which acts on the
        // stored type.
        when (type) {
            0 -> {
                viewers_tutorial_container.visibility = View.VISIBLE
                viewers_stories_container.visibility = View.GONE

                closeTutorialButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        hideTutorial()
                    }
                })
            }
            1 -> {
                viewers_tutorial_container.visibility = View.GONE
                viewers_stories_container.visibility = View.VISIBLE

                incognito_story_checkbox.setOnCheckedChangeListener(
                    IncognitoCheckedChangeListener
                )
                tutorial_incognito_story_button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        hideTutorial()
                    }

                })
            }
        }
    }

    /**
     * Each update goes to all four fragments, even the super follow one when its tab is hidden.
     */
    override fun modelUpdated(
        resourceId: InstagramResourceIdentifier,
        param: String?,
        model: InstagramDataModel
    ) {
        incognitoModeStoryTabFragment.modelUpdated(resourceId, param, model)
        userProfileTabFragment.modelUpdated(resourceId, param, model)
        userStoryTabFragment.modelUpdated(resourceId, param, model)
        superFollowFragment.modelUpdated(resourceId, param, model)
    }

    /**
     * One shared listener that stores the checkbox state through BonusManager.
     */
    object IncognitoCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            BonusManager.setIncognitoStoryEnabled(isChecked)
        }
    }

    /**
     * Page order is the order addFragment was called; asking for a position past the list throws.
     */
    inner class NavigationBarAdapter(fm: FragmentManager) : FragmentPagerAdapter(
        fm
    ) {
        private val mFragmentList = ArrayList<Fragment>()
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Must be called before the adapter is attached to the pager, since the page count comes
         * from this list.
         */
        fun addFragment(fragment: Fragment) {
            mFragmentList.add(fragment)
        }

    }

    /**
     * Opens the subscription screen from the given source, first fetching the status model if none
     * is loaded.
     */
    private fun openSubScreen(pageSource: AnalyticsManager.SubscriptionPageSource) {
        // Set before opening, so the session prompts in onResume are not repeated even if the
        // fetch fails.
        isSubScreenShowedAtSession = true
        if (SubscriptionDataManager.subscriptionStatusModel != null) {
            SubscriptionDataManager.openSubscriptionScreen(this, pageSource)
        } else {
            Utilities.showProgressDialog(this)
            val callback = object : ResultCallback {
                override fun onResult(account: UserSettings?) {
                    Utilities.hideProgressDialog()
                    if (account != null) {
                        SubscriptionDataManager.openSubscriptionScreen(this@MainActivity, pageSource)
                    } else {
                        Utilities.showToast(this@MainActivity, R.string.server_error, Toast.LENGTH_SHORT)
                    }
                }
            }
            // The fetch runs on the IO dispatcher outside the activity job, and the callback here
            // has no destroyed check.
            CoroutineScope(Dispatchers.IO).launch {
                OpenSubscriptionScreenCoroutine(callback).run()
            }
        }
    }

    /**
     * TAG holds the class's simple name, "MainActivity".
     */
    companion object {
        val TAG: String = MainActivity::class.java.simpleName
    }
}
