// Stand-in for Angtrim's Android-Five-Stars-Library (angtrim.com.fivestarslibrary, not served
// here). It does the library's work minimally: an AlertDialog with a text and a five-star rating
// bar. OK with a rating at or above the upper bound opens the app's store page, a lower rating goes
// to the NegativeReviewListener; either way the ReviewListener hears the rating and the dialog is
// never shown again. "Never" also disables it; "Not now" only closes it.
package angtrim.com.fivestarslibrary

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

/**
 * supportEmail is ignored in this stub; the library, on a rating below the upper bound with no
 * NegativeReviewListener set, opens an email to that address instead.
 */
class FiveStarsDialog(private val context: Context, supportEmail: String?) : DialogInterface.OnClickListener {

    private val sharedPrefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    private var isForceMode = false
    private var title = "Rate this app"
    private var rateText = "How much do you love our app?"
    private var positiveButtonText = "Ok"
    private var negativeButtonText = "Not Now"
    private var neverButtonText = "Never"
    private var upperBound = 4
    private var starColor: Int? = null
    private var negativeReviewListener: NegativeReviewListener? = null
    private var reviewListener: ReviewListener? = null
    private var ratingBar: RatingBar? = null

    fun setTitle(title: String) = apply { this.title = title }
    fun setRateText(rateText: String) = apply { this.rateText = rateText }
    fun setForceMode(isForceMode: Boolean) = apply { this.isForceMode = isForceMode }
    fun setPositiveButtonText(text: String) = apply { positiveButtonText = text }
    fun setNeverButtonText(text: String) = apply { neverButtonText = text }
    fun setStarColor(color: Int) = apply { starColor = color }
    fun setUpperBound(bound: Int) = apply { upperBound = bound }
    fun setNegativeReviewListener(listener: NegativeReviewListener) = apply { negativeReviewListener = listener }
    fun setReviewListener(listener: ReviewListener) = apply { reviewListener = listener }

    fun show() {
        if (sharedPrefs.getBoolean(SP_DISABLED, false)) return
        val bar = RatingBar(context).apply {
            numStars = 5
            stepSize = 1f
            starColor?.let { progressTintList = ColorStateList.valueOf(it) }
        }
        ratingBar = bar
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = rateText })
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(positiveButtonText, this)
            .setNegativeButton(negativeButtonText, this)
            .setNeutralButton(neverButtonText, this)
            .show()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                val stars = ratingBar?.rating?.toInt() ?: 0
                if (stars < upperBound) {
                    negativeReviewListener?.onNegativeReview(stars)
                } else if (!isForceMode) {
                    openMarket()
                }
                disable()
                reviewListener?.onReview(stars)
            }
            DialogInterface.BUTTON_NEUTRAL -> disable()
        }
        dialog.dismiss()
    }

    private fun disable() {
        sharedPrefs.edit().putBoolean(SP_DISABLED, true).apply()
    }

    private fun openMarket() {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
        }
    }

    private companion object {
        const val SP_DISABLED = "disabled"
    }
}
