/*
 * Routes a tap on a user either to another user's profile screen or to the self-profile screen, by
 * comparing the user's pk with the stored session pk.
 */
package app.profile.ui

import android.content.Intent
import android.view.View
import app.analytics.data.SessionPrefs
import com.tech.analytics.models.UserProfile
import com.tech.analytics.activity.UserProfileActivity
import com.tech.analytics.activity.UserSelfProfileActivity

class UserProfileClickListener(
    private val user: UserProfile
) : View.OnClickListener {

    override fun onClick(v: View) {
        val yourPk = SessionPrefs.getUserPk()
        val userPk = user.pk
        // A missing session pk counts as a different user, so UserProfileActivity opens. Only an
        // exact match opens the self screen, which takes the pk under a different extra key.
        if (yourPk == null || yourPk != userPk) {
            val intent = Intent(v.context, UserProfileActivity::class.java).apply {
                putExtra("user_pk", user.pk)
            }
            v.context.startActivity(intent)
        } else {
            val intent = Intent(v.context, UserSelfProfileActivity::class.java).apply {
                putExtra("self_user_pk", user.pk)
            }
            v.context.startActivity(intent)
        }
    }
}
