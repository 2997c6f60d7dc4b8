/*
 * Converts dp to pixels with the system display density, and shortens counts to K or M text.
 */
package app.common

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Small number helpers shared by the screens and Utilities: dp to pixels and short counts.
 */
object CountFormatter {

    // Uses the system display density, so no context is needed.
    @JvmStatic
    fun dpToPx(dp: Int): Int {
        // Rounds to the nearest pixel: at density 2.625, 10 dp is 26.25 and gives 26.
        return (dp * Resources.getSystem().displayMetrics.density).roundToInt()
    }

    // Counts below 1,000 are shown as they are, then with one decimal as K or M, without a
    // trailing ".0". For example 950 gives "950", 12,345 gives "12.3K" and 2,000,000 gives "2M".
    // A missing count gives an empty text.
    @JvmStatic
    fun formatCount(count: Int?): String {
        if (count == null) return ""
        // Widening to Long first keeps the absolute value of Int.MIN_VALUE from overflowing.
        val abs = Math.abs(count.toLong())
        val (value, suffix) = when {
            abs < 1_000 -> return count.toString()
            abs < 1_000_000 -> count / 1_000.0 to "K"
            else -> count / 1_000_000.0 to "M"
        }
        // Floor truncates instead of rounding, so 1,999 gives "1.9K" and 999,999 gives "999.9K",
        // never "1000.0K".
        val text = String.format(java.util.Locale.US, "%.1f", Math.floor(value * 10) / 10)
        return text.removeSuffix(".0") + suffix
    }
}
