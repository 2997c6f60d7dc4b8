/*
 * Clickable span on the welcome screen that starts the generic web view activity, passing the
 * terms of use address under "url" and a capitalized title under "subtitle". It draws without an
 * underline, in a color chosen by whether the terms text view is pressed.
 */
package app.ui.callbacks

import android.content.Intent
import android.widget.TextView
import app.analytics.data.SessionPrefs
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.activity.GenericWebViewActivity
import com.tech.analytics.activity.WelcomeActivity

// Link span that opens the terms of use in the web view screen
class TermsOfUseSpan(
    val activity: WelcomeActivity
) : android.text.style.ClickableSpan() {
    override fun onClick(widget: android.view.View) {
        val intent = Intent(activity, GenericWebViewActivity::class.java)
        // SessionPrefs.appConfig must be set before a click, or the !! throws.
        intent.putExtra(
            "url",
            (SessionPrefs.appConfig!!).termsOfUseUrl()
        )
        intent.putExtra(
            "subtitle",
            Utilities.capitalizeEachWord(activity.getString(R.string.terms_of_use))
        )
        activity.startActivity(intent)
        // Redraws the clicked view so updateDrawState runs again.
        widget.invalidate()
    }

    override fun updateDrawState(ds: android.text.TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false

        if (activity.findViewById<TextView>(R.id.text_view_terms).isPressed) {
            ds.color = -0x777778
        } else {
            ds.color = -0x1000000
        }
        activity.findViewById<TextView>(R.id.text_view_terms).invalidate()
    }
}
