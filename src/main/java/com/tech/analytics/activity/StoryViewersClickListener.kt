/*
 * Handles taps on the story viewers screen, choosing the action from an integer kind. Kind 0
 * empties the search field and refreshes the results, and kinds 1 to 3 all toggle the search mode.
 */
package com.tech.analytics.activity

import android.view.View
import com.tech.analytics.R
import com.tech.analytics.util.EditTextKeyImeChangeAware

class StoryViewersClickListener(
    private val kind: Int,
    private val owner: StoryViewersActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // Clear the search field.
            0 -> {
                val editTextSearchUser = owner.findViewById<EditTextKeyImeChangeAware>(R.id.edit_text_search_user)
                // Setting the text to null empties the field before refreshSearch runs against it.
                editTextSearchUser.setText(null)
                StoryViewersActivity.refreshSearch(owner)
            }
            1 -> StoryViewersActivity.toggleSearch(owner)
            2 -> StoryViewersActivity.toggleSearch(owner)
            3 -> StoryViewersActivity.toggleSearch(owner)
            else -> throw NullPointerException()
        }
    }
}
