// Stand-in for Angtrim's Android-Five-Stars-Library (angtrim.com.fivestarslibrary, not served
// here): called with every rating the user confirms.
package angtrim.com.fivestarslibrary

interface ReviewListener {
    fun onReview(stars: Int)
}
