/*
 * Runs the settings screen: it wires each row to SettingsClickListener, restores a subscription
 * through in-app billing, and logs the user out with delayed retries. A restore runs startIAP,
 * then initIAB, which sets up IabHelper, queries the inventory, takes the last purchase and passes
 * it to verifyPurchase, whose server reply goes to SettingsRestoreTask on the UI thread.
 * isRestoreInProgress is shared with SettingsClickListener: the listener sets it, and initIAB
 * clears it on each failure or no-purchase path. Callbacks check isDestroyed before touching the
 * UI, because billing and network replies can arrive after the activity is gone.
 */
package com.tech.analytics.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.tech.analytics.InstafracApplication
import com.tech.analytics.R
import com.tech.analytics.models.VerificationResponse
import com.tech.analytics.data.ModelLoader
import app.analytics.data.AnalyticsManager
import app.analytics.data.SubscriptionDataManager
import com.tech.analytics.api.ApiError
import com.tech.analytics.models.VerificationRequest
import com.tech.analytics.purchase.IabHelper
import com.tech.analytics.purchase.IabResult
import com.tech.analytics.purchase.Inventory
import app.util.Utilities
import app.util.XORCrypt
import app.analytics.data.AdidStore.SubscriptionStore
import com.tech.analytics.session.AppSession
import io.fabric.sdk.android.Fabric
import com.tech.analytics.activity.LogoutRunnable
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class SettingsActivity : BaseActivity() {
    /**
     * Guards against starting a second restore while one is running. SettingsClickListener kind 1
     * sets it before calling startIAP, and the failure and no-purchase branches in initIAB reset
     * it to false.
     */
    internal var isRestoreInProgress = false
    private var pageEnum: Int = 0
    private var innerPageEnum: Int = 0
    private var screenEnum: Int = 0

    private val TAG = javaClass.simpleName
    /**
     * Created anew on each initIAB call. The billing callbacks return early when it is null or
     * disposed.
     */
    private var mHelper: IabHelper? = null

    /**
     * Reset to 1 on every logout tap and raised by each failed attempt. It sets both the retry
     * delay and the point at which retries stop.
     */
    private var logoutAttemptCount: Int = 1
    /**
     * Built lazily on the first logout tap and reused by later taps. onDestroy clears it, which is
     * why the click handler rebuilds it when it is null.
     */
    internal var logoutListener: ((isSuccessful: Boolean) -> Unit)? = null

    /**
     * Requires SubscriptionDataManager.subscriptionStatusModel to be non-null, because its account
     * userId goes into the request. The progress dialog shown here is left for SettingsRestoreTask
     * to handle along with the reply.
     */
    fun verifyPurchase(token: String, subSKU: String, payload: String, rawJson: String) {
        Utilities.showProgressDialog(this)
        val subscriptionStatusModel = SubscriptionDataManager.subscriptionStatusModel!!
        val verificationRequest = VerificationRequest(subscriptionStatusModel.account.userId, pageEnum, innerPageEnum, screenEnum, rawJson, token, subSKU, payload)
        // The reply may come after the activity is destroyed, so the task is posted only while it
        // is alive. Both the model and the error are forwarded, and either may be null.
        ModelLoader.verifyPurchase(verificationRequest) { model: VerificationResponse?, throwable: ApiError? ->
            if (!isDestroyed) {
                runOnUiThread(SettingsRestoreTask(this, model, throwable))
            }
        }
    }

    private fun initIAB() {
        val inAppPurchaseId = SubscriptionStore.getInAppPurchaseId()
        Utilities.showProgressDialog(this)
        // The billing public key is stored encrypted and is decrypted only when it is passed to
        // the helper.
        mHelper = IabHelper(this, XORCrypt.decrypt(Utilities.getEncryptedPublicKeyIAP()))
        mHelper!!.checkNotDisposed()
        mHelper!!.debugLog = false
        mHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                // Setup failed. The code hides the dialog, clears the restore guard so the user
                // can tap again, shows the reason and reports it. No inventory query follows.
                if (!result.isSuccess) {
                    // Oh noes, there was a problem.
                    if (isDestroyed) {
                        return
                    }
                    Utilities.hideProgressDialog()
                    this@SettingsActivity.isRestoreInProgress = false
                    val errorMsg = String.format("%s: %s", getString(R.string.cannot_purchase), result.userFriendlyMessage)
                    Utilities.showToast(this@SettingsActivity, errorMsg, Toast.LENGTH_LONG)
                    // Reporting is wrapped in try/catch that discard the exception, so a failure
                    // in Crashlytics or analytics cannot crash the screen after the toast is
                    // shown.
                    try {
                        val data = "(Settings)Subscription S Error: " + result.responseCode + " " + result.userFriendlyMessage
                        // Report the error to Crashlytics.
                        try {
                            Fabric.with(InstafracApplication.instance, Answers())
                            AppSession.load()
                            if (AppSession.hasUserId()) {
                                AppSession.load()
                                Crashlytics.setUserIdentifier(AppSession.userId())
                            }
                            Crashlytics.log(data)
                        } catch (ex: Exception) {
                        }
                        val params = HashMap<String, String>()
                        params["desc"] = result.userFriendlyMessage
                        AnalyticsManager.logError("(Settings)Subscription S Error", params["desc"]!!)
                    } catch (ex: Exception) {
                    }

                    return
                }
                // Setup completes asynchronously, so the helper or the activity may already be
                // gone. These checks stop the query from running on a disposed helper.
                if (mHelper == null) {
                    return
                }

                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (isDestroyed || mHelper!!.isDisposed) {
                    return
                }

                try {
                    // Collects the stored in-app id, skipped when null or empty, together with
                    // every subscription id. Because it is a set, duplicates collapse: for
                    // example, ids a, b, a give a query for a and b only.
                    val skuList = HashSet<String>()
                    if (!inAppPurchaseId.isNullOrEmpty()) {
                        skuList.add(inAppPurchaseId)
                    }
                    val subscriptionStatusModel = SubscriptionDataManager.subscriptionStatusModel
                    skuList.addAll(subscriptionStatusModel!!.subscriptionIds())
                    val list: ArrayList<String>
                    // Caps the query at 20 ids. With 25 distinct ids, only the first 20 returned
                    // by the HashSet iterator are queried, and that order is not defined.
                    if (skuList.size > 20) {
                        list = ArrayList()
                        val it = skuList.iterator()
                        while (it.hasNext() && list.size != 20) {
                            list.add(it.next())
                        }
                    } else {
                        list = ArrayList(skuList)
                    }
                    mHelper!!.queryInventoryAsync(true, null, list.toList(), object : IabHelper.QueryInventoryFinishedListener {
                        override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory?) {
                            if (mHelper == null) {
                                return
                            }

                            // Inventory query failed. This takes the same cleanup and reporting
                            // path as a setup failure, with the "Q" label in place of "S" so the
                            // two can be told apart in logs.
                            if (result.isFailure) {
                                if (isDestroyed) {
                                    return
                                }
                                Utilities.hideProgressDialog()
                                this@SettingsActivity.isRestoreInProgress = false
                                Utilities.showToast(this@SettingsActivity, getString(R.string.cannot_purchase), Toast.LENGTH_LONG)
                                try {
                                    val data = "(Settings)Subscription Q Error: " + result.responseCode + " " + result.userFriendlyMessage
                                    // Report the error to Crashlytics.
                                    try {
                                        Fabric.with(InstafracApplication.instance, Answers())
                                        AppSession.load()
                                        if (AppSession.hasUserId()) {
                                            AppSession.load()
                                            Crashlytics.setUserIdentifier(AppSession.userId())
                                        }
                                        Crashlytics.log(data)
                                    } catch (ex: Exception) {
                                    }
                                    val params = HashMap<String, String>()
                                    params["desc"] = result.userFriendlyMessage
                                    AnalyticsManager.logError("(Settings)Subscription Q Error", params["desc"]!!)
                                } catch (ex: Exception) {
                                }

                                return
                            }

                            if (isDestroyed || mHelper!!.isDisposed) {
                                return
                            }

                            // A null inventory and an inventory with no purchase both lead to the
                            // "nothing to restore" dialog, and the restore guard is cleared.
                            val subscriptionOut = inventory?.getLastPurchase()
                            if (subscriptionOut == null) {
                                Utilities.hideProgressDialog()
                                this@SettingsActivity.isRestoreInProgress = false
                                val msg: String = getString(R.string.restore_dialog_no_restore)
                                showAlertDialog(msg)
                                return
                            }

                            // Sends the found purchase's token, SKU, payload and raw JSON for
                            // server verification. From here, the progress dialog and the restore
                            // guard are left to the verification reply.
                            verifyPurchase(subscriptionOut.token, subscriptionOut.sku, subscriptionOut.developerPayload, subscriptionOut.originalJson)
                        }
                    })

                } catch (ex: Exception) {
                    // Catches synchronous errors while building or starting the query, such as a
                    // null subscriptionStatusModel. It resets the dialog and guard as the other
                    // failure paths do.
                    if (isDestroyed) {
                        return
                    }
                    Utilities.hideProgressDialog()
                    this@SettingsActivity.isRestoreInProgress = false
                    Utilities.showToast(this@SettingsActivity, getString(R.string.error_warning), Toast.LENGTH_LONG)
                    return
                }
            }
        })
    }

    internal fun startIAP() {
        // Only a NullPointerException thrown synchronously by initIAB is caught here. In that case
        // this shows a toast but does not reset isRestoreInProgress or hide the progress dialog.
        try {
            initIAB()
        } catch (e: NullPointerException) {
            if (isDestroyed) {
                return
            }
            Utilities.showToast(this@SettingsActivity, getString(R.string.error_warning), Toast.LENGTH_LONG)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Initialize back buttons.
        val backButton = findViewById<ImageButton>(R.id.button_back)
        // Each row's listener kind selects its action in SettingsClickListener: 0 is back, 1 is
        // restore, 2 is terms, 3 is privacy and 4 is support.
        backButton.setOnClickListener(SettingsClickListener(0, this))

        // Initialize restore purchase views.
        val restorePurchaseView = findViewById<ConstraintLayout>(R.id.constraint_layout_restore_purchases)
        restorePurchaseView.setOnClickListener(SettingsClickListener(1, this))

        // Initialize terms of use views.
        val termsOfUseView = findViewById<ConstraintLayout>(R.id.constraint_layout_term_of_use)
        termsOfUseView.setOnClickListener(SettingsClickListener(2, this))

        // Initialize privacy policy views.
        val privacyPolicyView = findViewById<ConstraintLayout>(R.id.constraint_layout_privacy_policy)
        privacyPolicyView.setOnClickListener(SettingsClickListener(3, this))

        // Initialize logout views.
        val logoutView = findViewById<ConstraintLayout>(R.id.constraint_layout_logout)
        logoutView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                Utilities.showProgressDialog(this@SettingsActivity)
                // Each tap starts a fresh retry sequence, even if an earlier one is still waiting
                // on a delayed post.
                logoutAttemptCount = 1

                if (logoutListener == null) {
                    logoutListener = { isSuccessful ->
                        if (isSuccessful) {
                            if (!isDestroyed) {
                                runOnUiThread(LogoutRunnable(0, this@SettingsActivity))
                            }
                        } else {
                            // Trace of the retries: the first failure raises the count from 1 to 2
                            // and waits 4000 ms, then the count goes to 3 with 6000 ms, then to 4
                            // with 8000 ms. A failure that arrives once the count is 4 posts kind
                            // 1 instead of waiting again.
                            if (logoutAttemptCount >= 4) {
                                if (!isDestroyed) {
                                    runOnUiThread(LogoutRunnable(1, this@SettingsActivity))
                                }
                            } else if (!isDestroyed) {
                                logoutAttemptCount++
                                // Retry with a delay that grows with each attempt.
                                val handler = Handler(Looper.getMainLooper())
                                handler.postDelayed(LogoutRunnable(2, this@SettingsActivity), (logoutAttemptCount * 2.0 * 1000).toLong())
                            }
                        }
                    }
                }

                ModelLoader.logout(logoutListener!!)
            }
        })

        // Initialize support view.
        val subscriptionStatusModel = SubscriptionDataManager.subscriptionStatusModel
        // The support row is wired and made visible only when the model and its supportInfo both
        // exist and support is enabled. Otherwise it keeps its layout visibility.
        if (subscriptionStatusModel != null) {
            val info = subscriptionStatusModel.supportInfo
            if (info != null && info.isSupportEnabled) {
                val supportView = findViewById<ConstraintLayout>(R.id.constraint_layout_support)
                supportView.setOnClickListener(SettingsClickListener(4, this))
                supportView.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        // Dropping the listener reference here means a later tap cannot reuse it. Callbacks
        // already handed to ModelLoader still check isDestroyed before posting.
        logoutListener = null
        super.onDestroy()
    }

    /**
     * Shows an alert dialog with a single 'OK' button.
     */
    fun showAlertDialog(message: String) {
        // Passing null as the positive listener means tapping OK only dismisses the dialog.
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton(this.resources.getString(R.string.ok), null)
        builder.create().show()
    }

}
