/*
 * Holds shared subscription state and drives periodic inventory updates. A fixed-rate timer runs
 * while the app is in the foreground and launches OnTimerFireCoroutine on each tick. That
 * coroutine and SetupFinishedListener use state, helper and inventory to allow one update at a
 * time and to stop once an inventory is held, and the update paths shown end in
 * finishInventoryUpdate. The object also picks which subscription screen to open from the stored
 * status.
 */
package app.analytics.data

import android.content.Context
import app.models.PriceDisplayOption
import app.models.SubscriptionScreenType
import app.models.UserSettings
import com.tech.analytics.purchase.IabHelper
import com.tech.analytics.purchase.Inventory
import app.util.AppVisibilityDetector
import com.tech.analytics.InstafracApplication
import com.tech.analytics.managers.ConfigManager
import com.tech.analytics.activity.SubscriptionActivity
import com.tech.analytics.activity.SubscriptionNewOptionsActivity
import com.tech.analytics.activity.SubscriptionSingleOfferActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.util.Timer
import java.util.TimerTask

object SubscriptionDataManager: AppVisibilityDetector.AppVisibilityCallback {
    var hideProfileViewers = false

    private var mainUpdateTimer: Timer? = null
    private var isStartedFromMain: Boolean? = null


    const val STATE_IDLE_0 = 0         /* Idle state. There is no pending operation */
    const val STATE_UPDATING_1 = 1     /* An inventory update is running */

    var subscriptionStatusModel: UserSettings? = null

    var helper: IabHelper? = null

    var state = STATE_IDLE_0

    /* Latest inventory received from the billing query */
    var inventory: Inventory? = null

    /**
     * Disposes and clears the helper, returns state to idle and posts the result as a sticky
     * event, so subscribers that register later still receive the latest one. A dispose failure is
     * ignored so the reset still happens.
     */
    fun finishInventoryUpdate(inv: Inventory?)  {
        try {
            helper?.let {
                it.dispose()
                helper = null
            }
        } catch (ex: Exception) {
        }

        state = STATE_IDLE_0

        EventBus.getDefault().postSticky(InventoryUpdateEvent(inv))
    }

    fun startMainUpdate(isMainUpdate: Boolean) {
        // Latches only on the first call that passes true; a false call from onAppGotoForeground
        // can restart the timer only after that.
        if (isStartedFromMain == null && isMainUpdate) {
            isStartedFromMain = isMainUpdate
        }

        if (InstafracApplication.isAppInForeground() && mainUpdateTimer == null) {
            isStartedFromMain?.let {isStart ->
                if (isStart) {
                    mainUpdateTimer = Timer()
                    // Fires at once, then every updateInterval seconds; without a config that is
                    // 600 s, a period of 600000 ms.
                    mainUpdateTimer!!.scheduleAtFixedRate(MainUpdateTask(), 0, (ConfigManager.getConfig()?.updateInterval ?: 600).toLong() * 1000)
                }
            }
        }
    }

    override fun onAppGotoBackground() {
        mainUpdateTimer?.cancel()
        // Cleared so the next startMainUpdate can build a new timer, since a cancelled Timer
        // cannot be rescheduled.
        mainUpdateTimer = null
    }

    override fun onAppGotoForeground() {
        startMainUpdate(false)
    }


    fun openSubscriptionScreen(context: Context, pageSource: AnalyticsManager.SubscriptionPageSource) {
        // Needs a stored status, since the !! throws otherwise; one offer opens the single-offer
        // screen whatever the screen type.
        if (subscriptionStatusModel!!.subscriptionPage().settings().offerCount() == 1) {
            SubscriptionSingleOfferActivity.startActivity(context, subscriptionStatusModel!!.subscriptionPage(), pageSource)
        } else {
            val isUserEligible4FreeTrial =
                PriceDisplayOption.from(subscriptionStatusModel!!.subscriptionPage().settings().priceDisplay()) == PriceDisplayOption.showRouncedPrice

            // Unknown screen types open the same screen as tripleSubNonPerType; the two per-type
            // variants differ only by the boolean passed.
            when (SubscriptionScreenType.from(subscriptionStatusModel!!.subscriptionPage().settings().screenType())) {
                SubscriptionScreenType.tripleSubNonPerType -> {
                    SubscriptionActivity.startActivity(context, subscriptionStatusModel!!.subscriptionPage(), pageSource, isUserEligible4FreeTrial)
                }
                SubscriptionScreenType.tripleSubWithPerType -> {
                    SubscriptionNewOptionsActivity
                        .startActivity(context, subscriptionStatusModel!!.subscriptionPage(), pageSource, true, isUserEligible4FreeTrial)
                }
                SubscriptionScreenType.tripleSubWithPerTypeAlternative -> {
                    SubscriptionNewOptionsActivity
                        .startActivity(context, subscriptionStatusModel!!.subscriptionPage(), pageSource, false, isUserEligible4FreeTrial)
                }
                else -> {
                    SubscriptionActivity.startActivity(context, subscriptionStatusModel!!.subscriptionPage(), pageSource, isUserEligible4FreeTrial)
                }
            }
        }
    }


    class MainUpdateTask internal constructor() : TimerTask() {
        override fun run() {
            // Each tick starts a new coroutine, and overlapping runs rely on the state and
            // inventory checks in OnTimerFireCoroutine to skip.
            CoroutineScope(Dispatchers.Default).launch {
                OnTimerFireCoroutine().run()
            }
        }
    }
}
