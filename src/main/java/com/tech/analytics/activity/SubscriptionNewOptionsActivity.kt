/*
 * Shows up to three subscription products, as a horizontal row or a vertical stack, above an
 * endlessly paging carousel of feature pages and an auto-scrolling list of friends' profile
 * pictures, and runs the in-app billing flow for the chosen product. The companion's startActivity
 * leaves the model and flags in DataHolder, which onCreate consumes once before laying out the
 * options, filling prices from a cached Inventory, starting initIAB or waiting for an
 * InventoryUpdateEvent, and building the carousel. initIAB sets up an IabHelper, queries SKU
 * details and any existing purchase, then paints prices, re-verifies that purchase or hides the
 * progress dialog. A purchase runs through launchPurchaseFlow, onActivityResult and
 * mPurchaseFinishedListener into verifyPurchase, whose SubscriptionUpdateCallback handles the
 * server's answer. Two Handler timers run between onResume and onPause, and the EventBus
 * subscription lasts from onStart to onStop.
 */
package com.tech.analytics.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.tech.analytics.InstafracApplication
import com.tech.analytics.adapter.SubFeaturesAdapter
import com.tech.analytics.R
import app.analytics.incognito.SubscriptionFeaturesFragment
import app.analytics.data.AnalyticsManager
import com.tech.analytics.managers.AppPreferences
import com.tech.analytics.data.ModelLoader
import app.analytics.data.SetupFinishedListener
import com.tech.analytics.managers.SpecialOfferManager
import app.analytics.data.SubscriptionDataManager
import app.ui.callbacks.SubscriptionUpdateCallback
import app.analytics.data.InventoryUpdateEvent
import com.tech.analytics.models.CachedInstagramModel
import com.tech.analytics.models.CachedMediaModel
import com.tech.analytics.models.GenericUserListPreview
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.SubscriptionPurchaseRequest
import com.tech.analytics.models.SubscriptionUIModel
import com.tech.analytics.purchase.IabHelper
import com.tech.analytics.purchase.IabResult
import com.tech.analytics.purchase.Inventory
import com.tech.analytics.purchase.Purchase
import com.tech.analytics.purchase.SkuDetails
import com.tech.analytics.session.AppSession
import com.tech.analytics.util.AutoScrollLayoutManager
import com.tech.analytics.util.InfiniteCirclePageIndicator
import com.tech.analytics.util.InfinitePagerAdapter
import com.tech.analytics.util.InfiniteViewPager
import app.util.Utilities
import app.util.XORCrypt
import io.fabric.sdk.android.Fabric
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.fragment.app.FragmentPagerAdapter
import java.lang.ref.WeakReference
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.UUID

class SubscriptionNewOptionsActivity : BaseActivity() {

    /**
     * Analytics code for the carousel page in view. onCreate seeds it from the page source,
     * onPageSelected replaces it on each swipe, and verifyPurchase sends it, so a purchase reports
     * the page last selected.
     */
    private var innerPageEnum: Int = 0

    /**
     * Pixel height of the slider frame, rewritten by the global layout listener added in onCreate;
     * it stays 0 until the first layout pass.
     */
    var height = 0

    /**
     * Selection flags for the option cells. setSubUI raises only the left flag (horizontal layout)
     * or the top flag (vertical layout) for the preselected first product; the others start false.
     * Internal visibility lets other classes in this module reach them.
     */
    internal var isLeftHorizontalSubItemSelected = false
    internal var isBottomVerticalSubItemSelected = false
    /**
     * Set once a purchase of the selected SKU completes or the inventory query reports a last
     * purchase. Together with mAutoRenewEnabled it turns the purchase click into a re-verification
     * instead of a new purchase.
     */
    private var mSubscribedActive = false
    internal var isMiddleHorizontalSubItemSelected = false
    internal var isTopVerticalSubItemSelected = false
    internal var isRightHorizontalSubItemSelected = false
    internal var isMiddleVerticalSubItemSelected = false

    /**
     * Copied from DataHolder in onCreate: the horizontal row versus the vertical stack, and
     * rounded versus plain per-period prices.
     */
    private var isHorizontalSubPackage = false
    private var showRoundedPrice = false
    /**
     * Read from SubscriptionDataManager.subscriptionStatusModel in onCreate, each false when that
     * model is null. They decide which optional carousel pages initViewPager adds and how page
     * indices are shifted to match.
     */
    private var hideSuperFollow = false
    private var watchAnonymousStoryPromoModeEnabled = false
    private var paidUserNotFollowingSelfBackOrLostFollowers = false

    override var canShowInterstitialAdOnViewDidLoad = false

    /**
     * Filled in onCreate through Utilities and XORCrypt before initIAB can run; initIAB passes it
     * to every IabHelper it creates.
     */
    private var base64EncodedPublicKey = ""

    private var mAutoRenewEnabled = false
    /**
     * This screen's billing helper, created only by initIAB and null until then. The purchase
     * listener, onActivityResult and the inventory callback all end early when it is null.
     */
    internal var mHelper : IabHelper? = null
    /**
     * Product id handed to launchPurchaseFlow, and the only SKU whose completed purchase
     * mPurchaseFinishedListener stores. setSubUI presets it to the first product's id.
     */
    internal var selectedSKUId: String? = null

    private var mOrderId: String? = null
    /**
     * Inventory whose prices are on screen. The query callback in initIAB paints prices only while
     * this is null, so later queries leave the painted prices as they are.
     */
    private var currentInventory: Inventory? = null
    /**
     * Created in initViewPager and used to drive runnableAutoScroll. If onCreate leaves early it
     * stays null, and the null-checked calls in onResume and onPause then skip the timer.
     */
    internal var handler: Handler? = null
    /**
     * Absolute pager position, not reduced modulo the page count. The timer increments it and
     * onPageSelected overwrites it, so timed advances continue from wherever the user swiped.
     */
    private var page = 0
    private var wrappedAdapter: InfinitePagerAdapter? = null
    /**
     * Assigned in onCreate before runnable can be posted; runnable reads it on every run.
     */
    private lateinit var autoScrollLayoutManager: AutoScrollLayoutManager
    /**
     * Taken from DataHolder in onCreate. onBackPressed and verifyPurchase read it, so both depend
     * on onCreate having found a model.
     */
    internal lateinit var subscriptionUIModel: SubscriptionUIModel
    private var pageEnum: Int = 0
    /**
     * Screen code sent with every purchase verification; no code in this class changes it.
     */
    private var screenEnum: Int = AnalyticsManager.MainPageType.MAIN_TRIPLE.value
    /**
     * Copy of optionsPage.products made in onCreate. setProductsPriceUI indexes its first three
     * entries, and initIAB adds every entry's id to the SKU query.
     */
    internal val products = ArrayList<SubscriptionUIModel.PromotedSubs>()
    /**
     * Fields of the purchase to verify, filled by mPurchaseFinishedListener or by the inventory
     * query. Empty strings mean nothing is known: onSubscriptionPurchaseClicked re-verifies only
     * when SKU, token and payload are all non-empty, and a non-empty SKU is passed as the old SKU
     * when a new purchase launches.
     */
    private var mSubscriptionSku = ""
    private var mSubscriptionToken = ""
    private var mSubscriptionDeveloperPayload = ""
    private var mSubscriptionRawJson = ""

    /**
     * 10000 ms between automatic carousel advances, i.e. one page every ten seconds.
     */
    internal val delay = 10000 // delay in milliseconds
    /**
     * Reposts itself at the end of each run, so the single postDelayed in onResume starts a chain
     * that lasts until onPause removes it.
     */
    internal val runnableAutoScroll = object : Runnable {
        override fun run() {
            page++
            val vpSub: InfiniteViewPager? = findViewById(R.id.view_pager_sub)
            vpSub?.setCurrentItem(page,true)

            // Schedule the next update
            handler?.postDelayed(this, delay.toLong())
        }
    }

    /**
     * Picture URLs gathered by loadData. Entries are appended and never cleared, so each further
     * load adds to the ones before it; showFriends gets a copy made with toList.
     */
    private val profilePicturesUrlList: MutableList<String> = mutableListOf()

    /**
     * Built with the no-argument constructor while the activity is being constructed, so it posts
     * to the main thread's looper. Only runnable is posted to it.
     */
    internal val handlerAutoScroll = Handler()

    /**
     * One-shot request that autoScrollLayoutManager scroll the features list toward position 999.
     * The isDestroyed check covers a post that runs after the activity is gone.
     */
    internal val runnable = Runnable {
        if (isDestroyed) {
            return@Runnable
        }
        autoScrollLayoutManager.smoothScrollToPosition(findViewById(R.id.recycler_view_sub_features), null, 999)
    }


    // Callback for when a purchase is finished
    var mPurchaseFinishedListener: IabHelper.OnIabPurchaseFinishedListener = object : IabHelper.OnIabPurchaseFinishedListener {
        // Called by IabHelper with the outcome of launchPurchaseFlow once onActivityResult has
        // passed the result on. A failure is logged and may raise an alert, a purchase of
        // selectedSKUId is stored and verified, and any other outcome changes nothing.
        override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {

            // While the activity is alive, a missing helper only clears the progress dialog and
            // ends the callback.
            if (mHelper == null && !isDestroyed) {
                Utilities.hideProgressDialog()
                return
            }

            if (result.isFailure && !isDestroyed) {
                // Response code -1005 ends the flow without an alert; every other failure code
                // shows the helper's message after the localized prefix.
                if (result.responseCode != -1005) {
                    alert(getString(R.string.cannot_purchase) + " " + result.userFriendlyMessage)
                }

                // The nested try blocks keep a failing crash logger, or a null userFriendlyMessage
                // hitting the !! below, from stopping the dialog from being hidden.
                try {
                    val errorMessage = "(SubTriple)Subscription P Error: " + result.responseCode + " " + result.userFriendlyMessage
                    try {
                        Fabric.with(InstafracApplication.instance, Answers())
                        val session = AppSession.instance
                        session.load()
                        // The crash log is tagged with the user id only when the loaded session
                        // holds one.
                        if (session.hasUserId()) {
                            AppSession.instance.load()
                            Crashlytics.setUserIdentifier(AppSession.instance.userId())
                        }
                        Crashlytics.log(errorMessage)
                    } catch (ignored: Exception) {
                    }
                    val description = result.userFriendlyMessage!!
                    val properties = HashMap<String, String>()
                    properties["desc"] = description
                    AnalyticsManager.logError("(SubTriple)Subscription P Error", properties["desc"]!!)


                } catch (ignored: Exception) {
                }


                Utilities.hideProgressDialog()
                return
            }

            // A null purchase, or a purchase of any other SKU, falls through without touching the
            // stored purchase fields.
            if (purchase != null && purchase.sku == selectedSKUId) {
                mSubscribedActive = true
                mAutoRenewEnabled = purchase.isAutoRenewing
                mSubscriptionSku = purchase.sku
                mSubscriptionToken = purchase.token
                mSubscriptionRawJson = purchase.originalJson
                mSubscriptionDeveloperPayload = purchase.developerPayload
                mOrderId = purchase.orderId
                val infoMsg = String.format(
                        "%s %s %s",
                        purchase.token,
                        purchase.sku,
                        purchase.developerPayload
                )


                // verifyPurchase sends the fields just stored, together with the screen and page
                // codes, to the server.
                verifyPurchase()

                // A fresh shared helper is then built on the application instance rather than this
                // activity, SubscriptionDataManager.state is set to 1, and setup starts. Errors
                // here are swallowed, so they cannot undo the verification already sent.
                try {
                    val app = InstafracApplication.instance
                    SubscriptionDataManager.state = 1
                    SubscriptionDataManager.helper = IabHelper(app, XORCrypt.decrypt(Utilities.getEncryptedPublicKeyIAP()))
                    val iabHelper = SubscriptionDataManager.helper!!
                    iabHelper.checkNotDisposed()
                    iabHelper.debugLog = false
                    SubscriptionDataManager.helper!!.startSetup(SetupFinishedListener())
                } catch (ignored: Exception) {
                }


            }

        }
    }

    /**
     * Sends the stored purchase fields, with the screen, page and inner-page enums, to the server.
     * SubscriptionUpdateCallback closes the activity on success and shows an alert on error.
     */
    private fun verifyPurchase() {
        Utilities.showProgressDialog(this)
        // Saving the SKU lets a later initIAB add it to the SKU query, even when it is no longer
        // among the offered products.
        AppPreferences.subscriptionSku = mSubscriptionSku
        val request = SubscriptionPurchaseRequest(
                subscriptionUIModel.metaId,
                screenEnum,
                pageEnum,
                innerPageEnum,
                mSubscriptionRawJson,
                mSubscriptionToken,
                mSubscriptionSku,
                mSubscriptionDeveloperPayload
        )
        ModelLoader.sendRequest(request, SubscriptionUpdateCallback(this))
    }

    /**
     * Loads the closest-friends preview through ModelLoader and hands its picture URLs to
     * showFriends, but only when the data is fresh. onResume launches it on Dispatchers.IO.
     * Because the loader callback may run on any thread, view work goes through runOnUiThread.
     */
    private fun loadData() {
        // Captured by the callback and set for each closest-friends model, so when several arrive,
        // the last one decides whether the list is shown.
        var contextIsStale = false

        ModelLoader.load(listOf(InstagramResourceIdentifier.closestFriendsInfo)) { models ->
            if (!isDestroyed) {
                // Each result is destructured into identifier, an ignored middle component and the
                // model. Results with a null identifier are skipped.
                for ((identifier, _, model) in models) {
                    if (identifier == null) {
                        continue
                    }
                    when (identifier) {
                        InstagramResourceIdentifier.closestFriendsInfo -> {
                            if (model is GenericUserListPreview) {
                                // Users whose profilePicUrl is null or empty are left out, so the
                                // list can be shorter than the user count.
                                for (user in GenericUserListPreview(model.jsonData).users) {
                                    val profilePictureUrl = user.profilePicUrl
                                    if (!profilePictureUrl.isNullOrEmpty()) {
                                        profilePicturesUrlList.add(profilePictureUrl)
                                    }
                                }
                            }
                            // Either cached model type marks the data as stale, which suppresses
                            // showFriends in the block below.
                            contextIsStale = model is CachedInstagramModel || model is CachedMediaModel
                        }
                        else -> {
                        }
                    }
                }

                // The features list shows and auto-scrolls only when the data is fresh and the
                // activity is still alive.
                runOnUiThread {
                    if (!isDestroyed && !contextIsStale) {
                        showFriends(profilePicturesUrlList.toList())
                    }
                }
            }
        }
    }

    /** Fills the features list with the friends' pictures and starts its auto-scroll. */
    private fun showFriends(pictureUrls: List<String>) {
        findViewById<RecyclerView>(R.id.recycler_view_sub_features).adapter = SubFeaturesAdapter(WeakReference(this), pictureUrls)
        handlerAutoScroll.post(runnable)
    }

    /**
     * Starts a subscription purchase for selectedSKUId. A busy helper ignores the click, an
     * unfinished setup shows a toast, and an active auto-renewing purchase is re-verified instead
     * of bought. Otherwise the billing flow launches with request code 10003. When mHelper is
     * null, both guards are skipped and the launch call does nothing.
     */
    fun onSubscriptionPurchaseClicked() {
        if (mHelper != null) {
            if (mHelper!!.isAsyncInProgress) {
                return
            }
        }
        if (mHelper != null) {
            val helper = mHelper!!
            helper.checkNotDisposed()
            if (!helper.setupDone) {
                Utilities.showToast(this, getString(R.string.cannot_purchase), 1)
                return
            }
        }
        // An active auto-renewing subscription is not bought again. The stored purchase is sent
        // for verification, and only when SKU, token and payload are all known.
        if (mSubscribedActive && mAutoRenewEnabled) {
            if (mSubscriptionToken.isNotEmpty() && mSubscriptionSku.isNotEmpty() && mSubscriptionDeveloperPayload.isNotEmpty()) {
                verifyPurchase()
            }
        } else {
            // Avoids stacking a second dialog when verification or setup already shows one.
            if (!Utilities.isProgressDialogShowing()) {
                Utilities.showProgressDialog(this)
            }
            // A new random payload for each attempt. mPurchaseFinishedListener later stores
            // purchase.developerPayload, which verifyPurchase forwards.
            val payload = UUID.randomUUID().toString()
            var oldSkus: MutableList<String>? = null
            // The current SKU, when known, goes in as the single old SKU; with none known, null is
            // passed.
            if (!TextUtils.isEmpty(mSubscriptionSku)) {
                oldSkus = ArrayList()
                oldSkus.add(mSubscriptionSku)
            }
            // If starting the flow throws and the activity is still alive, the dialog is hidden, a
            // toast is shown and the screen closes.
            try {
                mHelper?.launchPurchaseFlow(this, selectedSKUId, "subs", oldSkus, 10003, mPurchaseFinishedListener, payload)
            } catch (e: Exception) {
                if (!isDestroyed) {
                    Utilities.hideProgressDialog()
                    Utilities.showToast(this, getString(R.string.error_warning), 1)
                    finish()
                }
            }
        }
    }

    /**
     * Results go to the helper first, and the superclass sees them only when the helper declines
     * them. With no helper, the result is not forwarded at all.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val helper = mHelper ?: return
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Leaving may first open the special-offer screen. SpecialOfferManager.shownCount caps this at
     * two showings: counts 0 and 1 open it and raise the count, and a count of 2 or more skips it.
     * The screen finishes in every case.
     */
    override fun onBackPressed() {
        if (subscriptionUIModel.specialOffer != null && SpecialOfferManager.shownCount < 2) {
            SpecialOfferManager.shownCount = SpecialOfferManager.shownCount + 1
            val intent = Intent(this, SubscriptionSpecialOfferActivity::class.java)
            // Type 1 carries the offer's purchaseSubID and the metaId. Any other type is forwarded
            // as type 2 without them.
            if (subscriptionUIModel.specialOffer!!.type == 1) {
                intent.putExtra("type", 1)
                intent.putExtra("purchaseSubID", subscriptionUIModel.specialOffer!!.purchaseSubID)
                intent.putExtra("metaId", subscriptionUIModel.metaId)
            } else {
                intent.putExtra("type", 2)
            }
            intent.putExtra("pageEnum", pageEnum)
            startActivity(intent)
        }
        finish()
    }

    /**
     * Builds the screen from the model that startActivity left in DataHolder. Without one, for
     * example in an instance recreated after the model was already taken, it shows an error toast
     * and finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_new_options)
        val frameLayoutSlider = findViewById<FrameLayout>(R.id.frame_layout_slider)
        val viewTreeObserver = frameLayoutSlider.viewTreeObserver
        // The listener is never removed, so height follows every layout pass of the slider.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener {
                height = frameLayoutSlider.height
            }
        }
        if (DataHolder.hasSubscriptionUIModel()) {
            // takeSubscriptionUIModel clears the holder, so each model is consumed by exactly one
            // onCreate. The other DataHolder values remain until the next startActivity.
            subscriptionUIModel = DataHolder.takeSubscriptionUIModel()!!
            isHorizontalSubPackage = DataHolder.isHorizontalSubPackage()
            showRoundedPrice = DataHolder.isShowRoundedPrice()
            pageEnum = DataHolder.getSubscriptionPageSource().value
            val pageSource = AnalyticsManager.SubscriptionPageSource.fromValue(pageEnum)
            // A page value with no matching SubscriptionPageSource falls back to inner page code
            // 0.
            innerPageEnum = if (pageSource != null) getInitialInnerPageEnum(pageSource).value else 0

            autoScrollLayoutManager = AutoScrollLayoutManager(this, RecyclerView.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.recycler_view_sub_features).layoutManager = autoScrollLayoutManager
            // optionsPage.products must be non-null at this point; the !! throws otherwise.
            products.addAll(subscriptionUIModel.optionsPage.products!!)
            base64EncodedPublicKey = XORCrypt.decrypt(Utilities.getEncryptedPublicKeyIAP())
            watchAnonymousStoryPromoModeEnabled = SubscriptionDataManager.subscriptionStatusModel?.watchAnonymousStoryPromoModeEnabled ?: false
            hideSuperFollow = SubscriptionDataManager.subscriptionStatusModel?.hideSuperFollow ?: false
            // Either status flag turns on the extra carousel page; a null status model leaves it
            // off.
            if (SubscriptionDataManager.subscriptionStatusModel?.paidUserNotFollowingSelfBack == true) {
                paidUserNotFollowingSelfBackOrLostFollowers = true
            } else if (SubscriptionDataManager.subscriptionStatusModel?.paidUserLostFollowers == true) {
                paidUserNotFollowingSelfBackOrLostFollowers = true
            }

            // setSubUI runs before the prices. It writes the period descriptions and preselects
            // the first product, and setProductsPriceUI may then overwrite those descriptions with
            // SKU titles.
            setSubUI()

            // An inventory cached in SubscriptionDataManager is used at once. Without one, initIAB
            // starts only while the shared state is 0; otherwise the screen waits for the sticky
            // InventoryUpdateEvent handled by onSubscriptionInventoryReceivedEvent.
            val inventory = SubscriptionDataManager.inventory
            if (inventory != null) {
                currentInventory = inventory
                setProductsPriceUI(currentInventory!!)
            } else if (SubscriptionDataManager.state == 0) {
                initIAB(false)
            }
            initViewPager()

            val termsView = findViewById<TextView>(R.id.textview_subscription_terms)
            // Scrollable terms appear only when the page asks for them; setSubUI has already given
            // the vertical layout extra height for them.
            if (subscriptionUIModel.optionsPage.showTerms) {
                termsView.movementMethod = ScrollingMovementMethod()
                termsView.visibility = View.VISIBLE
            } else {
                termsView.visibility = View.GONE
            }

            // Each listener gets its own code: 1 and 2 for the horizontal and vertical purchase
            // buttons, 3 to 5 for the horizontal cells from the left, and 6 to 8 for the vertical
            // cells from the top.
            findViewById<Button>(R.id.button_purchase_sub_opt_horizontal).setOnClickListener(OptionSelectClickListener(1, this))
            findViewById<Button>(R.id.button_purchase_sub_opt_vertical).setOnClickListener(OptionSelectClickListener(2, this))
            findViewById<LinearLayout>(R.id.container_sub_left_horizontal).setOnClickListener(OptionSelectClickListener(3, this))
            findViewById<LinearLayout>(R.id.container_sub_middle_horizontal).setOnClickListener(OptionSelectClickListener(4, this))
            findViewById<LinearLayout>(R.id.container_sub_right_horizontal).setOnClickListener(OptionSelectClickListener(5, this))
            findViewById<ConstraintLayout>(R.id.container_sub_top_vertical).setOnClickListener(OptionSelectClickListener(6, this))
            findViewById<ConstraintLayout>(R.id.container_sub_middle_vertical).setOnClickListener(OptionSelectClickListener(7, this))
            findViewById<ConstraintLayout>(R.id.container_sub_bottom_vertical).setOnClickListener(OptionSelectClickListener(8, this))
            // The close button takes the same path as the back key, so it can also open the
            // special offer.
            findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener {
                onBackPressed()
            }
            return
        }
        // Reached only when DataHolder held no model.
        Utilities.showToast(this, R.string.error_warning, 0)
        finish()
    }

    /**
     * Maps the place the screen was opened from to the carousel page shown first. Several sources
     * share a page; for example NON_FOLLOWER_LIKES, LIKE_AND_COMMENT_DELETERS and
     * DELETED_TAGGED_POSTS all give ENGAGEMENT. No source maps to AD_FREE. Because the when has no
     * else, a new SubscriptionPageSource constant will not compile until it gets a branch here.
     */
    private fun getInitialInnerPageEnum(pageSource: AnalyticsManager.SubscriptionPageSource): AnalyticsManager.SubscriptionInnerPageSource {
        return when (pageSource) {
            AnalyticsManager.SubscriptionPageSource.UNKNOWN -> AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN
            AnalyticsManager.SubscriptionPageSource.BLOCKERS -> AnalyticsManager.SubscriptionInnerPageSource.BLOCKERS_AND_PROFILE_VIEWERS
            AnalyticsManager.SubscriptionPageSource.PROFILE_VIEWERS -> AnalyticsManager.SubscriptionInnerPageSource.BLOCKERS_AND_PROFILE_VIEWERS
            AnalyticsManager.SubscriptionPageSource.STORY_VIEWERS -> AnalyticsManager.SubscriptionInnerPageSource.STORY_VIEWERS
            AnalyticsManager.SubscriptionPageSource.MY_STORIES -> AnalyticsManager.SubscriptionInnerPageSource.MY_STORIES
            AnalyticsManager.SubscriptionPageSource.ANONYMOUS_STORYWATCH -> AnalyticsManager.SubscriptionInnerPageSource.ANONYMOUS_STORYWATCH
            AnalyticsManager.SubscriptionPageSource.SUPER_FOLLOW -> AnalyticsManager.SubscriptionInnerPageSource.SUPER_FOLLOW
            AnalyticsManager.SubscriptionPageSource.MY_STORY_DETAIL_VIEWERS -> AnalyticsManager.SubscriptionInnerPageSource.MY_STORY_DETAIL_VIEWERS
            AnalyticsManager.SubscriptionPageSource.MAIN_SCREEN_TRY_FOR_FREE -> AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN
            AnalyticsManager.SubscriptionPageSource.OTHER_PROFILE_MY_STORIES -> AnalyticsManager.SubscriptionInnerPageSource.OTHER_PROFILE_MY_STORIES
            AnalyticsManager.SubscriptionPageSource.OTHER_PROFILE_LIST -> AnalyticsManager.SubscriptionInnerPageSource.OTHER_PROFILE_LIST
            AnalyticsManager.SubscriptionPageSource.NON_FOLLOWER_LIKES -> AnalyticsManager.SubscriptionInnerPageSource.ENGAGEMENT
            AnalyticsManager.SubscriptionPageSource.LIKE_AND_COMMENT_DELETERS -> AnalyticsManager.SubscriptionInnerPageSource.ENGAGEMENT
            AnalyticsManager.SubscriptionPageSource.DELETED_TAGGED_POSTS -> AnalyticsManager.SubscriptionInnerPageSource.ENGAGEMENT
            AnalyticsManager.SubscriptionPageSource.SESSION -> AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN
            AnalyticsManager.SubscriptionPageSource.RECENT_STORY_VIEW_ANALYSIS -> AnalyticsManager.SubscriptionInnerPageSource.STORY_VIEWERS
            AnalyticsManager.SubscriptionPageSource.USERS_NOT_FOLLOWING_SELF_BACK -> AnalyticsManager.SubscriptionInnerPageSource.USERS_NOT_FOLLOWING_SELF_BACK_AND_LOST_FOLLOWERS
            AnalyticsManager.SubscriptionPageSource.LOST_FOLLOWERS -> AnalyticsManager.SubscriptionInnerPageSource.USERS_NOT_FOLLOWING_SELF_BACK_AND_LOST_FOLLOWERS
        }
    }

    /**
     * Shows either the horizontal or the vertical options block, sizes the container, sets the
     * button text, preselects and possibly highlights the first product, and fills period texts
     * for up to three products; any further products are ignored. Prices, discounts and SKU titles
     * come later from setProductsPriceUI.
     */
    private fun setSubUI() {
        // Writes one cell's period count and picks the singular text only for a count of 1 (1
        // gives the singular text, 12 the plural), then reveals the period row.
        fun showPeriod(item: SubscriptionUIModel.PromotedSubs, countViewId: Int, descViewId: Int, layoutId: Int) {
            findViewById<TextView>(countViewId).text = item.periodCount.toString()
            findViewById<TextView>(descViewId).text = if (item.periodCount == 1) item.periodTextSingular else item.periodTextPlural
            findViewById<LinearLayout>(layoutId).visibility = View.VISIBLE
        }

        // When the product at index has a tag, the tag is shown and its discount container is
        // revealed as well. Without a tag, only the tag container is hidden; INVISIBLE keeps its
        // space in the layout.
        fun showVerticalTag(index: Int, tagViewId: Int, tagContainerId: Int, discountContainerId: Int) {
            val subs = subscriptionUIModel.optionsPage.products
            if (subs != null && subs.isNotEmpty() && subs[index].tag != null) {
                findViewById<TextView>(tagViewId).text = subscriptionUIModel.optionsPage.products!![index].tag
                findViewById<LinearLayout>(tagContainerId).visibility = View.VISIBLE
                findViewById<LinearLayout>(discountContainerId).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(tagContainerId).visibility = View.INVISIBLE
            }
        }

        val containerSubOptions = findViewById<LinearLayout>(R.id.container_sub_options)
        val layoutParams = containerSubOptions.layoutParams
        if (isHorizontalSubPackage) {
            // The horizontal block gets a fixed 260 dp, converted to pixels for the screen
            // density.
            layoutParams.height = Utilities.convertDpToPixel(260.0f, this).toInt()
            findViewById<LinearLayout>(R.id.container_sub_options).layoutParams = layoutParams
            findViewById<ConstraintLayout>(R.id.container_options_vertical).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.container_options_horizontal).visibility = View.VISIBLE
            findViewById<Button>(R.id.button_purchase_sub_opt_horizontal).text = subscriptionUIModel.optionsPage.buttonText
            val subs = subscriptionUIModel.optionsPage.products
            if (subs != null && !subs.isEmpty()) {
                if (subs.size > 0) {
                    // The first product is always preselected, but its cell gets the highlight
                    // background only when the model marks it highlighted.
                    findViewById<LinearLayout>(R.id.container_sub_left_horizontal).background =
                            if (subs[0].isHighlighted) getDrawable(R.drawable.bg_sub_option_selected_horizontal) else null
                    selectedSKUId = subs[0].productId
                    isLeftHorizontalSubItemSelected = true
                }
                // One cell per product, three at most; size 0 cannot reach this point after the
                // emptiness check above.
                when (subs.size) {
                    0 -> {
                    }
                    1 -> {
                        showPeriod(subs[0], R.id.text_view_sub_period_count_left_horizontal, R.id.text_view_sub_period_desc_left_horizontal, R.id.linear_layout_sub_period_left_horizontal)
                    }
                    2 -> {
                        showPeriod(subs[0], R.id.text_view_sub_period_count_left_horizontal, R.id.text_view_sub_period_desc_left_horizontal, R.id.linear_layout_sub_period_left_horizontal)
                        showPeriod(subs[1], R.id.text_view_sub_period_count_middle_horizontal, R.id.text_view_sub_period_desc_middle_horizontal, R.id.linear_layout_sub_period_middle_horizontal)
                    }
                    else -> {
                        showPeriod(subs[0], R.id.text_view_sub_period_count_left_horizontal, R.id.text_view_sub_period_desc_left_horizontal, R.id.linear_layout_sub_period_left_horizontal)
                        showPeriod(subs[1], R.id.text_view_sub_period_count_middle_horizontal, R.id.text_view_sub_period_desc_middle_horizontal, R.id.linear_layout_sub_period_middle_horizontal)
                        showPeriod(subs[2], R.id.text_view_sub_period_count_right_horizontal, R.id.text_view_sub_period_desc_right_horizontal, R.id.linear_layout_sub_period_right_horizontal)
                    }
                }
                val allSubs = subscriptionUIModel.optionsPage.products
                // In the horizontal layout only the middle cell shows a tag, read from the second
                // product.
                val middleTagView = findViewById<TextView>(R.id.text_view_sub_tag_middle_horizontal)
                if (allSubs != null && allSubs.isNotEmpty() && allSubs[1].tag != null) {
                    middleTagView.text = subscriptionUIModel.optionsPage.products!![1].tag
                    middleTagView.visibility = View.VISIBLE
                } else {
                    middleTagView.visibility = View.INVISIBLE
                }
            }
        } else {
            // The vertical block is 352 dp tall when the terms are shown and 312 dp otherwise.
            layoutParams.height = Utilities.convertDpToPixel(if (subscriptionUIModel.optionsPage.showTerms) 352.0f else 312.0f, this).toInt()
            findViewById<LinearLayout>(R.id.container_sub_options).layoutParams = layoutParams
            findViewById<ConstraintLayout>(R.id.container_options_horizontal).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.container_options_vertical).visibility = View.VISIBLE
            findViewById<Button>(R.id.button_purchase_sub_opt_vertical).text = subscriptionUIModel.optionsPage.buttonText
            val subs = subscriptionUIModel.optionsPage.products
            if (subs != null && !subs.isEmpty()) {
                if (subs.size > 0) {
                    findViewById<ConstraintLayout>(R.id.container_sub_top_vertical).background =
                            if (subs[0].isHighlighted) getDrawable(R.drawable.bg_sub_option_selected_vertical) else null
                    selectedSKUId = subs[0].productId
                    isTopVerticalSubItemSelected = true
                }
                when (subs.size) {
                    0 -> {
                    }
                    1 -> {
                        showPeriod(subs[0], R.id.text_view_sub_period_count_top_vertical, R.id.text_view_sub_period_desc_top_vertical, R.id.linear_layout_sub_period_top_vertical)
                        showVerticalTag(0, R.id.text_view_sub_tag_top_vertical, R.id.container_sub_tag_top_vertical, R.id.container_sub_discount_rate_top_vertical)
                    }
                    2 -> {
                        showPeriod(subs[0], R.id.text_view_sub_period_count_top_vertical, R.id.text_view_sub_period_desc_top_vertical, R.id.linear_layout_sub_period_top_vertical)
                        showPeriod(subs[1], R.id.text_view_sub_period_count_middle_vertical, R.id.text_view_sub_period_desc_middle_vertical, R.id.linear_layout_sub_period_middle_vertical)
                        showVerticalTag(0, R.id.text_view_sub_tag_top_vertical, R.id.container_sub_tag_top_vertical, R.id.container_sub_discount_rate_top_vertical)
                        showVerticalTag(1, R.id.text_view_sub_tag_middle_vertical, R.id.container_sub_tag_middle_vertical, R.id.container_sub_discount_rate_middle_vertical)
                    }
                    else -> {
                        showPeriod(subs[0], R.id.text_view_sub_period_count_top_vertical, R.id.text_view_sub_period_desc_top_vertical, R.id.linear_layout_sub_period_top_vertical)
                        showPeriod(subs[1], R.id.text_view_sub_period_count_middle_vertical, R.id.text_view_sub_period_desc_middle_vertical, R.id.linear_layout_sub_period_middle_vertical)
                        showPeriod(subs[2], R.id.text_view_sub_period_count_bottom_vertical, R.id.text_view_sub_period_desc_bottom_vertical, R.id.linear_layout_sub_period_bottom_vertical)
                        showVerticalTag(0, R.id.text_view_sub_tag_top_vertical, R.id.container_sub_tag_top_vertical, R.id.container_sub_discount_rate_top_vertical)
                        showVerticalTag(1, R.id.text_view_sub_tag_middle_vertical, R.id.container_sub_tag_middle_vertical, R.id.container_sub_discount_rate_middle_vertical)
                        showVerticalTag(2, R.id.text_view_sub_tag_bottom_vertical, R.id.container_sub_tag_bottom_vertical, R.id.container_sub_discount_rate_bottom_vertical)
                    }
                }
            }
        }
    }

    /**
     * Both timers stop while paused. onResume restarts the pager timer, and the features list's
     * scroll when the pictures are stored.
     */
    override fun onPause() {
        handler?.removeCallbacks(runnableAutoScroll)
        handlerAutoScroll.removeCallbacks(runnable)
        super.onPause()
    }

    /**
     * The pager timer restarts on every resume. Picture URLs saved in AppPreferences are shown
     * directly; when there are none, loadData fetches them off the main thread.
     */
    override fun onResume() {
        handler?.postDelayed(runnableAutoScroll, delay.toLong())
        super.onResume()
        val profilePictureUrls = AppPreferences.profilePictureUrls
        if (profilePictureUrls.isNullOrEmpty()) {
            // Each such resume creates a new scope that is not bound to the activity; loadData's
            // own isDestroyed checks keep it from touching views after the screen is gone.
            CoroutineScope(Dispatchers.IO).launch {
                loadData()
            }
        } else {
            showFriends(profilePictureUrls)
        }
    }

    /**
     * Registering here and unregistering in onStop limits event delivery to the visible lifetime.
     * A sticky event posted earlier is delivered as soon as the screen registers.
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
     * Delivered on the main thread when inventory is published elsewhere. A cached inventory
     * repaints prices and a missing one starts initIAB. The sticky event is then removed, so it is
     * handled once instead of on every later registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onSubscriptionInventoryReceivedEvent(event: InventoryUpdateEvent) {
        currentInventory = SubscriptionDataManager.inventory
        if (currentInventory != null) {
            setProductsPriceUI(currentInventory!!)
        } else {
            initIAB(false)
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * Builds the feature carousel as an endless pager, opens it on the page matching innerPageEnum
     * and keeps innerPageEnum in step with swipes. With every optional page present the list has
     * eleven pages, whose indices match getViewpagerSubscriptionIndexByInnerEnum. Each omitted
     * page moves the later ones down by one; the offset below and the correction in onPageSelected
     * undo that shift.
     */
    private fun initViewPager() {
        // Insertion order fixes the page order: the base page, then optional page 1 unless the
        // anonymous-story promo is on, optional page 2 only with the paid-user flag, seven fixed
        // pages, and finally the last page unless hideSuperFollow is set.
        val fragments = object : ArrayList<Fragment>() {
            init {
                add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                        getString(R.string.sub_feature_title1), getString(R.string.sub_feature_desc1)))
                if (!watchAnonymousStoryPromoModeEnabled) {
                    add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                            getString(R.string.sub_feature_title2), getString(R.string.sub_feature_desc2)))
                }
                if (paidUserNotFollowingSelfBackOrLostFollowers) {
                    add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                            getString(R.string.sub_feature_title11), getString(R.string.sub_feature_desc11)))
                }
                add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                        getString(R.string.sub_feature_title3), getString(R.string.sub_feature_desc3)))
                add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                        getString(R.string.sub_feature_title4), getString(R.string.sub_feature_desc4)))
                add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                        getString(R.string.sub_feature_title5), getString(R.string.sub_feature_desc5)))
                add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                        getString(R.string.sub_feature_title6), getString(R.string.sub_feature_desc6)))
                add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                        getString(R.string.sub_feature_title7), getString(R.string.sub_feature_desc7)))
                add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                        getString(R.string.sub_feature_title8), getString(R.string.sub_feature_desc8)))
                add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                        getString(R.string.sub_feature_title10), getString(R.string.sub_feature_desc10)))
                if (!hideSuperFollow) {
                    add(SubscriptionFeaturesFragment.newInstance(this@SubscriptionNewOptionsActivity,
                            getString(R.string.sub_feature_title9), getString(R.string.sub_feature_desc9)))
                }
            }
        }
        val viewPagerAdapter = ViewPagerAdapter(supportFragmentManager, fragments)
        // The wrapper lets the pager page endlessly; its realCount, used in onPageSelected, is the
        // number of fragments.
        wrappedAdapter = InfinitePagerAdapter(viewPagerAdapter)
        val viewPagerSub = findViewById<InfiniteViewPager>(R.id.view_pager_sub)
        viewPagerSub.adapter = wrappedAdapter

        val innerEnum = AnalyticsManager.SubscriptionInnerPageSource.fromValue(innerPageEnum)
                ?: AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN
        // Pages hidden from the feature list shift the index of the following ones
        var offset = if (watchAnonymousStoryPromoModeEnabled
                && innerEnum != AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN
                && innerEnum != AnalyticsManager.SubscriptionInnerPageSource.BLOCKERS_AND_PROFILE_VIEWERS) 1 else 0
        // Page 2 is missing whenever the paid-user flag is off, which shifts every target after
        // it, i.e. anything except UNKNOWN, BLOCKERS_AND_PROFILE_VIEWERS and ANONYMOUS_STORYWATCH.
        if (!paidUserNotFollowingSelfBackOrLostFollowers
                && innerEnum != AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN
                && innerEnum != AnalyticsManager.SubscriptionInnerPageSource.BLOCKERS_AND_PROFILE_VIEWERS
                && innerEnum != AnalyticsManager.SubscriptionInnerPageSource.ANONYMOUS_STORYWATCH) {
            offset++
        }
        // A hidden last page cannot be opened, so the offset is chosen to land on position 0 when
        // the paid flag is on and on position 1 when it is off.
        if (hideSuperFollow && innerEnum == AnalyticsManager.SubscriptionInnerPageSource.SUPER_FOLLOW) {
            offset = if (paidUserNotFollowingSelfBackOrLostFollowers) 10 else 9
        }
        // Worked example: STORY_VIEWERS has full index 4. With the promo on and the paid flag off,
        // the offset is 1 + 1 = 2, so the pager opens at position 2, the third page of the
        // shortened list.
        viewPagerSub.setCurrentItem(getViewpagerSubscriptionIndexByInnerEnum(innerEnum) - offset, false)
        page = viewPagerSub.realCurrentItem
        viewPagerSub.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                page = position
                // The position is reduced modulo the real page count and then moved past each
                // omitted page to get the full index. Example with the promo on and the paid flag
                // off: position 2 gives 2, plus 1 for the missing page 1 makes 3, plus 1 for the
                // missing page 2 makes 4, which is STORY_VIEWERS.
                var index = page % (wrappedAdapter?.realCount ?: 0)
                index += if (watchAnonymousStoryPromoModeEnabled && index != 0) 1 else 0
                // Without the promo, positions 0 and 1 lie before the missing page 2. With the
                // promo, page 1 has already been skipped, so only position 0 lies before it.
                index += if (!paidUserNotFollowingSelfBackOrLostFollowers
                        && (if (watchAnonymousStoryPromoModeEnabled) index != 0 else index != 0 && index != 1)) 1 else 0
                innerPageEnum = getInnerEnumByViewpagerSubscriptionIndex(index).value
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })
        // A touch on the pager or the features list stops its auto-scroll; TouchRepeatListener
        // resumes it on release. Returning false lets the view still handle the touch.
        handler = Handler()
        viewPagerSub.setOnTouchListener(TouchRepeatListener(0, this))
        findViewById<RecyclerView>(R.id.recycler_view_sub_features).setOnTouchListener(TouchRepeatListener(1, this))
        val indicator = findViewById<InfiniteCirclePageIndicator>(R.id.infinite_circle_page_indicator)
        indicator.setSnap(true)
        indicator.setViewPager(findViewById<InfiniteViewPager>(R.id.view_pager_sub))
    }

    /**
     * Full carousel index of each inner page, counted as if every optional page were present.
     * UNKNOWN and BLOCKERS_AND_PROFILE_VIEWERS share index 0. The when has no else, so a new enum
     * constant fails compilation until it is mapped.
     */
    private fun getViewpagerSubscriptionIndexByInnerEnum(innerEnum: AnalyticsManager.SubscriptionInnerPageSource): Int {
        return when (innerEnum) {
            AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN,
            AnalyticsManager.SubscriptionInnerPageSource.BLOCKERS_AND_PROFILE_VIEWERS -> 0
            AnalyticsManager.SubscriptionInnerPageSource.ANONYMOUS_STORYWATCH -> 1
            AnalyticsManager.SubscriptionInnerPageSource.USERS_NOT_FOLLOWING_SELF_BACK_AND_LOST_FOLLOWERS -> 2
            AnalyticsManager.SubscriptionInnerPageSource.MY_STORIES -> 3
            AnalyticsManager.SubscriptionInnerPageSource.STORY_VIEWERS -> 4
            AnalyticsManager.SubscriptionInnerPageSource.MY_STORY_DETAIL_VIEWERS -> 5
            AnalyticsManager.SubscriptionInnerPageSource.OTHER_PROFILE_MY_STORIES -> 6
            AnalyticsManager.SubscriptionInnerPageSource.OTHER_PROFILE_LIST -> 7
            AnalyticsManager.SubscriptionInnerPageSource.AD_FREE -> 8
            AnalyticsManager.SubscriptionInnerPageSource.ENGAGEMENT -> 9
            AnalyticsManager.SubscriptionInnerPageSource.SUPER_FOLLOW -> 10
        }
    }

    /**
     * Inverse of getViewpagerSubscriptionIndexByInnerEnum, except that index 0 gives
     * BLOCKERS_AND_PROFILE_VIEWERS and never UNKNOWN. Indices outside 0 to 10, such as 11, give
     * UNKNOWN.
     */
    private fun getInnerEnumByViewpagerSubscriptionIndex(index: Int): AnalyticsManager.SubscriptionInnerPageSource {
        return when (index) {
            0 -> AnalyticsManager.SubscriptionInnerPageSource.BLOCKERS_AND_PROFILE_VIEWERS
            1 -> AnalyticsManager.SubscriptionInnerPageSource.ANONYMOUS_STORYWATCH
            2 -> AnalyticsManager.SubscriptionInnerPageSource.USERS_NOT_FOLLOWING_SELF_BACK_AND_LOST_FOLLOWERS
            3 -> AnalyticsManager.SubscriptionInnerPageSource.MY_STORIES
            4 -> AnalyticsManager.SubscriptionInnerPageSource.STORY_VIEWERS
            5 -> AnalyticsManager.SubscriptionInnerPageSource.MY_STORY_DETAIL_VIEWERS
            6 -> AnalyticsManager.SubscriptionInnerPageSource.OTHER_PROFILE_MY_STORIES
            7 -> AnalyticsManager.SubscriptionInnerPageSource.OTHER_PROFILE_LIST
            8 -> AnalyticsManager.SubscriptionInnerPageSource.AD_FREE
            9 -> AnalyticsManager.SubscriptionInnerPageSource.ENGAGEMENT
            10 -> AnalyticsManager.SubscriptionInnerPageSource.SUPER_FOLLOW
            else -> AnalyticsManager.SubscriptionInnerPageSource.UNKNOWN
        }
    }

    /**
     * Writes the price, per-period label, optional SKU title and optional discount for the first
     * three products, using the inventory's SKU details. products needs at least three entries,
     * because indices 0 to 2 are read directly. The first product flagged isDiscountBase is the
     * reference for every discount. If a needed SkuDetails is missing, initIAB(false) starts and
     * the remaining rows stay unpainted.
     */
    private fun setProductsPriceUI(inventory: Inventory) {
        // The product that discounts are computed against, -1 if none
        var baseIndex = -1
        // Only the first three products are searched; a base at index 3 or later is not found, and
        // then no discount is shown.
        for (i in 0..2) {
            if (products[i].isDiscountBase) {
                baseIndex = i
                break
            }
        }
        for (i in 0..2) {
            val product = products[i]
            val skuDetails = inventory.getSkuDetails(product.productId)
            var baseSkuDetails: SkuDetails? = null
            if (baseIndex != -1) {
                baseSkuDetails = inventory.getSkuDetails(products[baseIndex].productId)
            }
            // Missing details for this product or for the discount base stop the loop; rows
            // already painted keep their values.
            if (skuDetails == null || (baseIndex != -1 && baseSkuDetails == null)) {
                initIAB(false)
                break
            }
            val period = product.period
            val showPerPeriod = product.showPerPeriod
            // The SKU title is skipped only for a plain 30-day monthly product: durationDays 30
            // with period month hides it, while 90 with month shows it.
            val showSkuTitle = product.showSkuTitle && (product.durationDays != 30 || period != "month")
            // Prices are shown per period: month products divide by durationDays counted in 30-day
            // units, and week products divide by durationWeeks. Any other period leaves price
            // null, and the price view is then left unchanged.
            val price = when (period) {
                "month" -> if (showRoundedPrice) getBillingRoundedPriceString(skuDetails, product.durationDays, false)
                           else getBillingPriceString(skuDetails, product.durationDays, false)
                "week" -> if (showRoundedPrice) getBillingRoundedPriceString(skuDetails, product.durationWeeks, true)
                          else getBillingPriceString(skuDetails, product.durationWeeks, true)
                else -> null
            }
            val periodText = when (period) {
                "month" -> getString(R.string.month_short)
                "week" -> getString(R.string.week_short)
                else -> ""
            }
            // The horizontal layout puts the per-period label in its own view, and INVISIBLE keeps
            // the cell's spacing when the label is off.
            if (isHorizontalSubPackage) {
                val priceView = findViewById<TextView>(when (i) {
                    0 -> R.id.text_view_sub_price_left_horizontal
                    1 -> R.id.text_view_sub_price_middle_horizontal
                    else -> R.id.text_view_sub_price_right_horizontal
                })
                if (price != null) {
                    priceView.text = String.format("%s %s", skuDetails.priceCurrencyCode, price)
                    priceView.visibility = View.VISIBLE
                }
                val shortPeriodView = findViewById<TextView>(when (i) {
                    0 -> R.id.text_view_sub_short_period_left_horizontal
                    1 -> R.id.text_view_sub_short_period_middle_horizontal
                    else -> R.id.text_view_sub_short_period_right_horizontal
                })
                if (showPerPeriod) {
                    shortPeriodView.text = periodText
                    shortPeriodView.visibility = View.VISIBLE
                } else {
                    shortPeriodView.visibility = View.INVISIBLE
                }
            } else {
                val priceView = findViewById<TextView>(when (i) {
                    0 -> R.id.text_view_sub_price_top_vertical
                    1 -> R.id.text_view_sub_price_middle_vertical
                    else -> R.id.text_view_sub_price_bottom_vertical
                })
                // The vertical layout appends the label inline: the currency code and price, then
                // " / " and the short period text.
                if (price != null) {
                    val priceText = String.format("%s %s", skuDetails.priceCurrencyCode, price)
                    priceView.text = if (showPerPeriod) "$priceText / $periodText" else priceText
                    priceView.visibility = View.VISIBLE
                }
                if (showSkuTitle) {
                    val descView = findViewById<TextView>(when (i) {
                        0 -> R.id.text_view_sub_period_desc_top_vertical
                        1 -> R.id.text_view_sub_period_desc_middle_vertical
                        else -> R.id.text_view_sub_period_desc_bottom_vertical
                    })
                    // Overwrites the description that setSubUI wrote with the period text followed
                    // by the store title.
                    descView.text = String.format("%s - %s",
                            if (product.periodCount == 1) product.periodTextSingular else product.periodTextPlural,
                            skuDetails.title)
                }
            }
            // The discount is the share saved per day against the base product, truncated by
            // toInt. Example: a base of 9.99 over 30 days costs 0.333 a day and a product of 59.99
            // over 365 days costs 0.1644 a day; 0.1644 × 100 / 0.333 is 49.3, truncated to 49, so
            // 51 is shown.
            if (baseIndex != -1 && product.showDiscount) {
                val discountRate = 100 - (getBillingPriceDaily(skuDetails, product.durationDays) * 100 /
                        getBillingPriceDaily(baseSkuDetails!!, products[baseIndex].durationDays)).toInt()
                val discountView = findViewById<TextView>(if (isHorizontalSubPackage) {
                    when (i) {
                        0 -> R.id.text_view_sub_discount_rate_left_horizontal
                        1 -> R.id.text_view_sub_discount_rate_middle_horizontal
                        else -> R.id.text_view_sub_discount_rate_right_horizontal
                    }
                } else {
                    when (i) {
                        0 -> R.id.text_view_sub_discount_rate_top_vertical
                        1 -> R.id.text_view_sub_discount_rate_middle_vertical
                        else -> R.id.text_view_sub_discount_rate_bottom_vertical
                    }
                })
                discountView.text = String.format(getString(R.string.save_discount_text), discountRate)
                discountView.visibility = View.VISIBLE
                // The vertical layout also reveals the discount container, which setSubUI reveals
                // only for tagged products.
                if (!isHorizontalSubPackage) {
                    findViewById<LinearLayout>(when (i) {
                        0 -> R.id.container_sub_discount_rate_top_vertical
                        1 -> R.id.container_sub_discount_rate_middle_vertical
                        else -> R.id.container_sub_discount_rate_bottom_vertical
                    }).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Turns the SKU price into a per-period price styled to end in 9. For monthly products
     * duration is in days and is divided by 30 with integer division, so 45 days counts as one
     * month; for weekly products it is the week count. A price with no fractional part gives the
     * plain integer, e.g. 60.00 over 180 days gives 10.
     */
    private fun getBillingRoundedPriceString(skuDetails: SkuDetails, duration: Int, isWeekly: Boolean): String {
        val price = skuDetails.priceAmountMicros.toDouble() / 1000000
        // The *100/100 step is integer arithmetic, so the right side is just the integer part, and
        // the test holds only when the price has no fraction.
        val isWholePrice = price == (price.toInt() * 100 / 100).toDouble()
        val perPrice = price / (if (!isWeekly) duration / 30 else duration)
        if (isWholePrice) {
            return perPrice.toInt().toString()
        }
        if (perPrice <= 20) {
            val result: String
            // Below 0.098 the value is rounded to two places by DecimalFormat's default rounding.
            if (perPrice < 0.098) {
                result = DecimalFormat("0.00").format(perPrice)
            } else {
                // Between 0.098 and 0.98 the second decimal decides. When the two-decimal and
                // one-decimal truncations differ by less than 0.089, the result is one cent under
                // the tenth: 0.4583 gives 0.45 − 0.4 = 0.05, and so 0.39. A difference near 0.09
                // keeps the two-decimal truncation: 0.4975 gives 0.49.
                if (perPrice > 0.098 && perPrice < 0.98) {
                    println(perPrice)
                    val perPrice1DigitDecimal = (10 * perPrice).toInt() / 10.0
                    println(perPrice1DigitDecimal)
                    val perPrice2DigitDecimal = (perPrice * 100).toInt() / 100.0
                    println(perPrice2DigitDecimal)
                    val lastDigits = perPrice2DigitDecimal - perPrice1DigitDecimal
                    val roundedPrice: String
                    if (lastDigits < 0.089) {
                        println(lastDigits)
                        println("smaller than .09")
                        val df = DecimalFormat("0.00")
                        df.roundingMode = RoundingMode.DOWN
                        roundedPrice = df.format(perPrice1DigitDecimal - 0.01)
                    } else {
                        println("last digits: .09")
                        println(perPrice2DigitDecimal)
                        roundedPrice = perPrice2DigitDecimal.toString()
                    }
                    return roundedPrice
                }
                // From 0.98 up to 20 the fraction decides. Below 0.98 the price drops to one cent
                // under its integer part, e.g. 7.4983 gives 6.99; from 0.98 up, the price is cut
                // down to two places, e.g. 9.9983 gives 9.99. 0.98f is a Float widened for the
                // comparison, so the boundary sits slightly above 0.98.
                val decimalPart = perPrice - perPrice.toInt()
                if (decimalPart < 0.98f) {
                    result = DecimalFormat("0.00").format(perPrice - decimalPart - 0.01)
                } else {
                    val df = DecimalFormat("0.00")
                    df.roundingMode = RoundingMode.DOWN
                    result = df.format(perPrice)
                }
            }
            return result
        }
        // Above 20 the integer part drops to the multiple of 5 at or below it, and the result is
        // one cent under that. When the units digit plus the fraction reach 4.98 or 9.98, one cent
        // is added and the sum truncated instead. Examples: 33.5 gives 30 and so 29.99; 47.2 gives
        // 45 and so 44.99; 49.995 gives 50 and so 49.99.
        println(perPrice)
        val intPerPrice = perPrice.toInt()
        var lastDigit = intPerPrice % 10
        println(lastDigit)
        val finalPerPrice: Int
        if (lastDigit < 5) {
            val remainder = perPrice - intPerPrice + lastDigit
            if (!(remainder < 4.98)) {
                println("> 4.98")
                finalPerPrice = (perPrice + 0.01).toInt()
            } else {
                println(remainder)
                println("< 4.98")
                finalPerPrice = intPerPrice - lastDigit
            }
        } else {
            val remainder = perPrice - intPerPrice + lastDigit
            if (!(remainder < 9.98)) {
                println("> 9.98")
                finalPerPrice = (perPrice + 0.01).toInt()
            } else {
                println(remainder)
                println("< 9.98")
                lastDigit -= 5
                finalPerPrice = intPerPrice - lastDigit
            }
        }
        println(finalPerPrice)
        val df = DecimalFormat("0.00")
        df.roundingMode = RoundingMode.DOWN
        return df.format(finalPerPrice - 0.01)
    }

    /**
     * Price per unit of amount; called with durationDays to compare daily prices for discounts. A
     * zero amount gives an infinite or NaN Float rather than an exception.
     */
    private fun getBillingPriceDaily(skuDetails: SkuDetails, amount: Int): Float {
        return skuDetails.priceAmountMicros.toFloat() / 1000000 / amount
    }

    /**
     * Plain per-period price formatted to two decimals with DecimalFormat's default half-even
     * rounding. Monthly products first divide days by 30 in integer arithmetic, so 59.99 over 180
     * days is 59.99 / 6 = 9.998, shown as 10.00. Weekly products divide by the week count
     * directly.
     */
    private fun getBillingPriceString(skuDetails: SkuDetails, duration: Int, isWeekly: Boolean): String {
        var amount = duration
        val price: Float
        if (isWeekly) {
            price = skuDetails.priceAmountMicros.toFloat() / 1000000
        } else {
            price = skuDetails.priceAmountMicros.toFloat() / 1000000
            amount /= 30
        }
        val priceMonthly = price / amount
        return DecimalFormat("0.00").format(priceMonthly)
    }

    /**
     * Creates a new IabHelper for this screen, sets it up and queries SKU details for the offered
     * products plus the last saved SKU. It stores the inventory in SubscriptionDataManager, then
     * paints prices, re-verifies an existing purchase, continues into the purchase when asked, or
     * just hides the dialog. Setup and query failures are logged, shown in a toast and close the
     * screen. shouldContinueWithPurchase is read with !!, so callers must pass non-null.
     */
    internal fun initIAB(shouldContinueWithPurchase: Boolean?) {
        mHelper = IabHelper(this, base64EncodedPublicKey)
        val helper = mHelper
        if (helper != null) {
            // Any dialog already showing is hidden before a new one is shown for the setup.
            Utilities.hideProgressDialog()
            helper.checkNotDisposed()
            helper.debugLog = false
        }
        Utilities.showProgressDialog(this)
        mHelper?.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                // If the activity is still alive, a failed setup is logged to the crash log and
                // analytics, reported in a toast with the helper's message, and closes the screen.
                if (!result.isSuccess) {
                    if (!isDestroyed) {
                        try {
                            val errorMessage = "(SubTriple)Subscription S Error: " + result.responseCode + " " + result.userFriendlyMessage
                            try {
                                Fabric.with(InstafracApplication.instance, Answers())
                                val session = AppSession.instance
                                session.load()
                                if (session.hasUserId()) {
                                    AppSession.instance.load()
                                    Crashlytics.setUserIdentifier(AppSession.instance.userId())
                                }
                                Crashlytics.log(errorMessage)
                            } catch (ignored: Exception) {
                            }
                            val properties = HashMap<String, String>()
                            properties["desc"] = result.userFriendlyMessage!!
                            AnalyticsManager.logError("(SubTriple)Subscription S Error", properties["desc"]!!)
                        } catch (ignored: Exception) {
                        }
                        Utilities.hideProgressDialog()
                        val message = String.format("%s: %s", getString(R.string.cannot_purchase), result.userFriendlyMessage)
                        Utilities.showToast(this@SubscriptionNewOptionsActivity, message, 1)
                        finish()
                    }
                    return
                }
                if (mHelper == null) {
                    return
                }
                if (!isDestroyed) {
                    val setupHelper = mHelper
                    if (setupHelper != null && !setupHelper.isDisposed) {
                        try {
                            // The HashSet merges the saved SKU with the product ids, so a saved
                            // SKU that is still on offer is queried only once.
                            val allSubs = HashSet<String>()
                            val previousSku = AppPreferences.subscriptionSku
                            if (!previousSku.isNullOrEmpty()) {
                                allSubs.add(previousSku.toString())
                            }
                            for (product in products) {
                                allSubs.add(product.productId)
                            }
                            // At most 20 SKUs are queried
                            var skuList = ArrayList<String>()
                            if (allSubs.size > 20) {
                                val iterator = allSubs.iterator()
                                while (iterator.hasNext() && skuList.size != 20) {
                                    skuList.add(iterator.next())
                                }
                            } else {
                                skuList = ArrayList(allSubs)
                            }
                            var containsProducts = true
                            for (sku in skuList) {
                                var found = false
                                for (product in products) {
                                    if (product.productId == sku) {
                                        found = true
                                    }
                                    if (!found) {
                                        containsProducts = false
                                        break
                                    }
                                }
                            }
                            if (!containsProducts) {
                                if (skuList.size >= 20) {
                                    skuList.removeAt(skuList.size - products.size)
                                }
                                for (product in products) {
                                    skuList.add(product.productId)
                                }
                            }
                            // Any non-null inventory is stored in SubscriptionDataManager first,
                            // even after a failed query, so a later onCreate or the sticky-event
                            // handler can read it.
                            mHelper?.queryInventoryAsync(true, null, skuList.toList(), object : IabHelper.QueryInventoryFinishedListener {
                                override fun onQueryInventoryFinished(queryResult: IabResult, queriedInventory: Inventory?) {
                                    if (isDestroyed) {
                                        return
                                    }
                                    if (queriedInventory != null) {
                                        SubscriptionDataManager.inventory = queriedInventory
                                    }
                                    if (mHelper == null) {
                                        return
                                    }
                                    if (!queryResult.isFailure && queriedInventory != null) {
                                        if (currentInventory == null) {
                                            currentInventory = queriedInventory
                                            setProductsPriceUI(queriedInventory)
                                        }
                                        if (!isDestroyed) {
                                            val queryHelper = mHelper
                                            if (queryHelper != null && !queryHelper.isDisposed) {
                                                // An existing purchase takes priority. Its fields
                                                // replace the stored ones, the setup dialog is
                                                // hidden before verifyPurchase shows its own, and
                                                // shouldContinueWithPurchase is not consulted.
                                                val lastPurchase = queriedInventory.lastPurchase
                                                if (lastPurchase != null) {
                                                    mSubscriptionToken = lastPurchase.token
                                                    mSubscriptionSku = lastPurchase.sku
                                                    mSubscriptionDeveloperPayload = lastPurchase.developerPayload
                                                    mSubscriptionRawJson = lastPurchase.originalJson
                                                    mAutoRenewEnabled = lastPurchase.isAutoRenewing
                                                    mOrderId = lastPurchase.orderId
                                                    Utilities.hideProgressDialog()
                                                    verifyPurchase()
                                                    mSubscribedActive = true
                                                    return
                                                }
                                                // With true, the purchase click is replayed now that
                                                // setup is done; with false, the dialog is just
                                                // hidden.
                                                if (shouldContinueWithPurchase!!) {
                                                    onSubscriptionPurchaseClicked()
                                                    return
                                                }
                                                Utilities.hideProgressDialog()
                                            }
                                        }
                                    } else if (!isDestroyed) {
                                        // A failed query, or one with no inventory, is logged
                                        // under the Q tag, reported in a toast and closes the
                                        // screen.
                                        try {
                                            val errorMessage = "(SubTriple)Subscription Q Error: " + queryResult.responseCode + " " + queryResult.userFriendlyMessage
                                            try {
                                                Fabric.with(InstafracApplication.instance, Answers())
                                                val session = AppSession.instance
                                                session.load()
                                                if (session.hasUserId()) {
                                                    AppSession.instance.load()
                                                    Crashlytics.setUserIdentifier(AppSession.instance.userId())
                                                }
                                                Crashlytics.log(errorMessage)
                                            } catch (ignored: Exception) {
                                            }
                                            val properties = HashMap<String, String>()
                                            properties["desc"] = queryResult.userFriendlyMessage!!
                                            AnalyticsManager.logError("(SubTriple)Subscription Q Error", properties["desc"]!!)
                                        } catch (ignored: Exception) {
                                        }
                                        Utilities.hideProgressDialog()
                                        Utilities.showToast(this@SubscriptionNewOptionsActivity, getString(R.string.cannot_purchase), 1)
                                        finish()
                                    }
                                }
                            })
                        } catch (e: Exception) {
                            // Any exception while building the SKU list or starting the query
                            // closes the screen with a generic error toast.
                            if (!isDestroyed) {
                                Utilities.showToast(this@SubscriptionNewOptionsActivity, getString(R.string.error_warning), 1)
                                finish()
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Shows the message with a single OK button that only dismisses it. It is skipped once the
     * activity is destroyed, since a dialog needs a live window.
     */
    internal fun alert(message: String) {
        if (isDestroyed) return
        val bld = AlertDialog.Builder(this)
        bld.setMessage(message)
        bld.setPositiveButton(resources.getString(R.string.dialog_ok), null)
        val dialog = bld.create()
        dialog.show()
    }

    /**
     * Serves the feature fragments in list order. getCount returns the list size and getItem returns the
     * fragment at a position.
     */
    inner class ViewPagerAdapter(fragmentManager: FragmentManager, private val mFragments: ArrayList<Fragment>) : FragmentPagerAdapter(fragmentManager) {

        override fun getCount(): Int {
            return mFragments.size
        }

        override fun getItem(position: Int): Fragment {
            return mFragments[position]
        }
    }

    companion object {

        /**
         * Passes the model and flags to the new activity through DataHolder instead of Intent
         * extras, so nothing is serialized. Only one pending set of values exists: two calls
         * before the activity's onCreate leave only the second call's values.
         */
        fun startActivity(
                context: Context,
                subscriptionUIModel: SubscriptionUIModel,
                subscriptionPageSource: AnalyticsManager.SubscriptionPageSource,
                isHorizontalSubPackage: Boolean,
                showRoundedPrice: Boolean
        ) {
            val intent = Intent(context, SubscriptionNewOptionsActivity::class.java)
            DataHolder.setSubscriptionUIModel(subscriptionUIModel)
            DataHolder.setSubscriptionPageSource(subscriptionPageSource)
            DataHolder.setHorizontalSubPackage(isHorizontalSubPackage)
            DataHolder.setShowRoundedPrice(showRoundedPrice)
            context.startActivity(intent)
        }

        /**
         * Process-wide holder with a single constant, reached through its companion. Its values
         * live only in memory and are lost when the process restarts; an activity recreated after
         * that finds no model and finishes.
         */
        private enum class DataHolder {
            INSTANCE;

            private var mSubscriptionUIModel: SubscriptionUIModel? = null
            private var mIsHorizontalSubPackage = false
            private var mShowRoundedPrice = false
            private var mSubscriptionPageSource: AnalyticsManager.SubscriptionPageSource = AnalyticsManager.SubscriptionPageSource.UNKNOWN

            companion object {
                fun setSubscriptionUIModel(subscriptionUIModel: SubscriptionUIModel?) {
                    INSTANCE.mSubscriptionUIModel = subscriptionUIModel
                }

                fun getSubscriptionPageSource(): AnalyticsManager.SubscriptionPageSource {
                    return INSTANCE.mSubscriptionPageSource
                }

                /**
                 * Returns the model and clears it in one step, so a second call returns null until
                 * setSubscriptionUIModel runs again.
                 */
                fun takeSubscriptionUIModel(): SubscriptionUIModel? {
                    val holder = INSTANCE
                    val subscriptionUIModel = holder.mSubscriptionUIModel
                    holder.mSubscriptionUIModel = null
                    return subscriptionUIModel
                }

                /**
                 * Checks without consuming; onCreate calls it before takeSubscriptionUIModel.
                 */
                fun hasSubscriptionUIModel(): Boolean {
                    return INSTANCE.mSubscriptionUIModel != null
                }

                fun isHorizontalSubPackage(): Boolean {
                    return INSTANCE.mIsHorizontalSubPackage
                }

                fun setSubscriptionPageSource(subscriptionPageSource: AnalyticsManager.SubscriptionPageSource) {
                    INSTANCE.mSubscriptionPageSource = subscriptionPageSource
                }

                fun setShowRoundedPrice(showRoundedPrice: Boolean) {
                    INSTANCE.mShowRoundedPrice = showRoundedPrice
                }

                fun setHorizontalSubPackage(isHorizontalSubPackage: Boolean) {
                    INSTANCE.mIsHorizontalSubPackage = isHorizontalSubPackage
                }

                fun isShowRoundedPrice(): Boolean {
                    return INSTANCE.mShowRoundedPrice
                }
            }
        }
    }
}
