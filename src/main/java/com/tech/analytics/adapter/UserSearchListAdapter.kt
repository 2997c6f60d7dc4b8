/*
 * Shows user search results in a RecyclerView, one row per entry of searchUserList.users.
 * onCreateViewHolder inflates a row, and onBindViewHolder passes the profile at that position to
 * the ViewHolder, which fills in the name, handle and picture and sets the click listeners. The
 * activity is held only through a weak reference, so the adapter does not keep it alive.
 */
package com.tech.analytics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.models.SearchUserList
import com.tech.analytics.models.SearchUserProfile
import java.lang.ref.WeakReference
import org.json.JSONObject

class UserSearchListAdapter(var searchUserList: SearchUserList, activity: Activity) : RecyclerView.Adapter<UserSearchListAdapter.ViewHolder>() {

    /**
     * Internal, so code outside this class in the module can read it.
     */
    internal val weakActivity: WeakReference<Activity>
    private val userToStoryMap = mutableMapOf<Long, JSONObject>()

    init {
        weakActivity = WeakReference(activity)
    }

    /**
     * Read from the current list on each call, so assigning a new searchUserList changes the count
     * the next time RecyclerView asks.
     */
    override fun getItemCount(): Int = searchUserList.users.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // With 3 users, position 3 fails this check and the row keeps whatever it last showed.
        if (position < searchUserList.users.size) {
            viewHolder.bindItem(searchUserList.users[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies its layout params.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_search_user, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(searchUserProfile: SearchUserProfile) {
            // A null or empty name uses GONE, not INVISIBLE, so the hidden field takes no space.
            if (!searchUserProfile.fullName.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.textiview_name).text = searchUserProfile.fullName
                itemView.findViewById<TextView>(R.id.textiview_name).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.textiview_name).visibility = View.GONE
            }
            // Set on every bind, so a recycled row never shows the previous handle.
            itemView.findViewById<TextView>(R.id.textview_handle).text = searchUserProfile.username
            // A null picture clears the image, so a recycled row does not keep another user's.
            Picasso.get().load(searchUserProfile.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.imageview_user), null)

            // The border and the avatar click are only enabled for users that have a story
            if (searchUserProfile.story != null) {
                itemView.findViewById<ImageView>(R.id.imageview_border).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.imageview_user).setOnClickListener(ProfileImageClickListener(this, searchUserProfile))
            } else {
                // INVISIBLE keeps the border's space in the layout.
                itemView.findViewById<ImageView>(R.id.imageview_border).visibility = View.INVISIBLE
                // Clearing the listener matters because rows are recycled and would otherwise keep
                // a previous user's listener.
                itemView.findViewById<ImageView>(R.id.imageview_user).setOnClickListener(null)
            }
            // Set on every bind, story or not, replacing the listener from the previous bind.
            itemView.findViewById<LinearLayout>(R.id.content_view).setOnClickListener(ContentClickListener(searchUserProfile))
        }
    }
}
