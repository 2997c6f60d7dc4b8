package com.tech.analytics.adapter

import android.view.View
import app.profile.ui.ReelsTrayRunnable
import com.tech.analytics.models.SearchUserProfile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tapping the avatar of a search result that has a story opens the story viewer on that story, as
 * a one-reel tray.
 */
class ProfileImageClickListener(
    private val holder: UserSearchListAdapter.ViewHolder,
    private val searchUserProfile: SearchUserProfile
) : View.OnClickListener {
    override fun onClick(v: View) {
        val story = searchUserProfile.story ?: return
        ReelsTrayRunnable(holder, JSONObject().put("items", JSONArray().put(story))).run()
    }
}
