/*
 * Handles a tap on a detailed-analysis row. When analytics is enabled in the cached subscription
 * status, it opens the profile log detail screen for that row's slot and user. Otherwise it sends
 * the user to the subscription screen. If no subscription status is cached yet, it first loads one
 * in a coroutine on the IO dispatcher while a progress dialog is shown. It then opens the
 * subscription screen or shows a retry toast, depending on the result.
 */
package app.profile.ui

import android.content.Intent
import android.view.View
import app.analytics.data.AnalyticsManager
import app.analytics.data.OpenSubscriptionScreenCoroutine
import app.analytics.data.ResultCallback
import app.analytics.data.SubscriptionDataManager
import app.models.UserSettings
import app.ui.callbacks.UserDetailedAnalysisItem
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.activity.UserProfileLogDetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProfileLogClickListener(
    private val holder: UserViewHolder,
    private val log:     UserDetailedAnalysisItem
) : View.OnClickListener {

    override fun onClick(v: View) {
        // A missing status model, missing analytics settings or a false flag all count as
        // disabled, because the whole chain is compared against true.
        val isAnalyticsEnable = SubscriptionDataManager
            .subscriptionStatusModel
            ?.analyticsSettings
            ?.isEnabled == true

        if (isAnalyticsEnable) {
            val intent = Intent(holder.itemView.context, UserProfileLogDetailActivity::class.java)
            // Position 0, 1 or 2 picks the matching UI enum and the status from statusFirst,
            // statusSecond or statusThird. The raw value extra is null when that status is unset.
            // Any other position adds neither extra.
            when (log.position) {
                0 -> {
                    intent.putExtra("ui_enum", UserProfileLogDetailActivity.firstUiEnum)
                    intent.putExtra(
                        "availability_status_raw_value",
                        log.detailedAnalysisSettings.statusFirst?.rawValue
                    )
                }
                1 -> {
                    intent.putExtra("ui_enum", UserProfileLogDetailActivity.secondUiEnum)
                    intent.putExtra(
                        "availability_status_raw_value",
                        log.detailedAnalysisSettings.statusSecond?.rawValue
                    )
                }
                2 -> {
                    intent.putExtra("ui_enum", UserProfileLogDetailActivity.thirdUiEnum)
                    intent.putExtra(
                        "availability_status_raw_value",
                        log.detailedAnalysisSettings.statusThird?.rawValue
                    )
                }
            }
            // The user pk is added for every position, including those the when above ignores.
            intent.putExtra("user_pk", log.userPk)
            holder.itemView.context.startActivity(intent)
        } else {
            // A cached model means the status is already known, so the subscription screen opens
            // directly without another load.
            if (SubscriptionDataManager.subscriptionStatusModel != null) {
                SubscriptionDataManager.openSubscriptionScreen(
                    holder.itemView.context,
                    AnalyticsManager.SubscriptionPageSource.OTHER_PROFILE_LIST
                )
            } else {
                // The dialog stays up until the callback runs. A non-null UserSettings opens the
                // subscription screen, while a null one shows the retry toast instead.
                Utilities.showProgressDialog(holder.itemView.context)
                val coroutine = OpenSubscriptionScreenCoroutine(object : ResultCallback {
                    override fun onResult(userSettings: UserSettings?) {
                        Utilities.hideProgressDialog()
                        if (userSettings != null) {
                            SubscriptionDataManager.openSubscriptionScreen(
                                holder.itemView.context,
                                AnalyticsManager.SubscriptionPageSource.OTHER_PROFILE_LIST
                            )
                        } else {
                            Utilities.showToast(
                                holder.itemView.context,
                                R.string.oops_please_try_again,
                                0
                            )
                        }
                    }
                })
                CoroutineScope(Dispatchers.IO).launch { coroutine.run() }
            }
        }
    }
}
