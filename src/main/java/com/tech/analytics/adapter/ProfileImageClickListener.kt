/*
 * Handles a tap on a search result's avatar. It finds the result's UserSearchListAdapter through
 * the row's RecyclerView, shows the progress dialog and loads the userReel model for the result's
 * pk. On the UI thread it then runs either the toast runnable or a tray runnable built from the
 * reel's JSON.
 */
package com.tech.analytics.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.profile.ui.ReelsTrayRunnable
import app.profile.ui.SearchToastRunnable
import app.util.Utilities
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.DataRequests
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.Reel
import com.tech.analytics.models.SearchUserProfile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tapping the avatar of a search result that has a story loads the user's current story (behind
 * the progress dialog) and opens the story viewer on it as a one-reel tray; if it can't be loaded,
 * a toast says so.
 */
class ProfileImageClickListener(
    private val holder: UserSearchListAdapter.ViewHolder,
    private val searchUserProfile: SearchUserProfile
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The row has to be attached to a RecyclerView whose adapter is a UserSearchListAdapter;
        // the casts assume it.
        val adapter = (holder.itemView.parent as RecyclerView).adapter as UserSearchListAdapter
        // The activity is held weakly; if it is gone, no dialog is shown and nothing is loaded.
        val activity = adapter.weakActivity.get() ?: return
        Utilities.showProgressDialog(activity)
        // The key's parameter is the pk as a string, and only the first result is used.
        ModelLoader.load(listOf(DataRequests.key(InstagramResourceIdentifier.userReel, searchUserProfile.pk.toString()))) { models ->
            val reel = models.firstOrNull()?.third as? Reel
            // A missing result, or one that is not a Reel, takes the toast path. Otherwise the
            // reel's raw JSON is wrapped as the single element of an items array, so the holder
            // receives a one-reel tray.
            activity.runOnUiThread(if (reel == null) SearchToastRunnable(adapter)
                else ReelsTrayRunnable(holder, JSONObject().put("items", JSONArray().put(JSONObject(reel.jsonData)))))
        }
    }
}
