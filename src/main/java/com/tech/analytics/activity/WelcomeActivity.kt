/*
 * Shows the signed-out welcome screen, with the terms and privacy links made clickable inside one
 * formatted sentence. The start button opens LoginActivity and passes on the action config it
 * received. The activity listens on the EventBus from creation to destruction and closes itself on
 * a LoginEvent once the user is signed in.
 */
package com.tech.analytics.activity

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView
import app.analytics.data.LoginEvent
import app.ui.callbacks.PrivacyPolicySpan
import app.ui.callbacks.TermsOfUseSpan
import com.tech.analytics.R
import com.tech.analytics.util.AppUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * First screen of a signed-out app: what the app does, the links to the terms of use and the
 * privacy policy, and the start button that opens sign-in. It closes once a sign-in succeeds.
 * Extra "jsActionRequiredConfig" (the config of a backend action that sent the user here) is
 * handed on to the sign-in screen.
 */
class WelcomeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        val termsOfUse = getString(R.string.terms_of_use)
        val privacyPolicy = getString(R.string.privacy_policy)
        // Both link texts are formatted into the terms sentence, and each span is placed over its
        // phrase by looking up where that phrase sits in the result.
        val text = getString(R.string.welcome_terms, termsOfUse, privacyPolicy)
        val spannable = SpannableString(text)
        // The format string has to contain each phrase word for word: otherwise indexOf returns
        // -1, and setSpan rejects a negative start.
        val termsStart = text.indexOf(termsOfUse)
        spannable.setSpan(TermsOfUseSpan(this), termsStart, termsStart + termsOfUse.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacyStart = text.indexOf(privacyPolicy)
        spannable.setSpan(PrivacyPolicySpan(this), privacyStart, privacyStart + privacyPolicy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val termsView = findViewById<TextView>(R.id.text_view_terms)
        termsView.text = spannable
        // Without LinkMovementMethod the clickable spans do not react to taps.
        termsView.movementMethod = LinkMovementMethod.getInstance()

        findViewById<Button>(R.id.button_welcome_start).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            // The config is forwarded unchanged, and it is null when this screen received none.
            intent.putExtra("jsActionRequiredConfig", this.intent.getStringExtra("jsActionRequiredConfig"))
            startActivity(intent)
        }

        // Registered until destroyed: the event comes while the sign-in screen covers this one.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        // The event alone does not close the screen; only a confirmed signed-in state does,
        // whatever the event carries.
        if (AppUtils.isLoggedIn(this)) {
            finish()
        }
    }
}
