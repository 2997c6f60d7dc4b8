/*
 * Opens a profile screen for a tapped search result. It compares the result's pk with the stored
 * session pk to choose the own-profile or the other-profile activity.
 */
package com.tech.analytics.adapter

import android.content.Intent
import android.view.View
import app.analytics.data.SessionPrefs
import com.tech.analytics.activity.UserProfileActivity
import com.tech.analytics.activity.UserSelfProfileActivity
import com.tech.analytics.models.SearchUserProfile

/**
 * Tapping a search result opens that user's profile: the own-profile screen when the result is the
 * signed-in account, the other-profile screen otherwise.
 */
class ContentClickListener(private val searchUserProfile: SearchUserProfile) : View.OnClickListener {
    override fun onClick(v: View) {
        // The two screens read different extra keys: self_user_pk for the own profile and user_pk
        // for other users.
        val intent = if (SessionPrefs.getUserPk() == searchUserProfile.pk) {
            Intent(v.context, UserSelfProfileActivity::class.java).putExtra("self_user_pk", searchUserProfile.pk)
        } else {
            Intent(v.context, UserProfileActivity::class.java).putExtra("user_pk", searchUserProfile.pk)
        }
        v.context.startActivity(intent)
    }
}
