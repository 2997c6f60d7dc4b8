// Stand-in for Angtrim's Android-Five-Stars-Library (angtrim.com.fivestarslibrary, not served
// here): called when the user confirms a rating below the dialog's upper bound.
package angtrim.com.fivestarslibrary

interface NegativeReviewListener {
    fun onNegativeReview(stars: Int)
}
