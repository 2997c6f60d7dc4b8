/*
 * Runnable that fills the super follow user picker from data already stored on the activity. If
 * the error flag is set, it shows a toast and closes the screen. Otherwise it sets the
 * used-of-total title and adds super followed users with the flag true, recording their pks in the
 * selected set, then other profiles with the flag false. It then attaches a new adapter whose
 * selection listener keeps the title, the selected pk set and the adapter counts in step. Finally
 * it hides the progress bar and shows the done text, the search bar and the list.
 */
package app.ui.callbacks

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.activity.SuperFollowSelectUserActivity
import com.tech.analytics.adapter.SuperFollowSelectUserAdapter
import com.tech.analytics.util.PredictiveAnimationsDisabledLinearLayoutManager

/**
 * Loads super followed and super follow users
 */
class SuperFollowUsersLoader(private val owner: SuperFollowSelectUserActivity.Holder) : Runnable {
    override fun run() {
        if (!owner.activity.isDestroyed) {
            if (owner.activity.errorOccurred) {
                Utilities.showToast(owner.activity, R.string.failed_to_load_data, Toast.LENGTH_SHORT)
                owner.activity.finish()
                return
            }

            // The title is set only when both counts are known and differ: total 5 and remaining 2
            // gives 3 used of 5, while remaining equal to total leaves the title as laid out.
            owner.activity.superFollowData?.let { data ->
                if (data.totalCount != null &&
                    data.remainingCount != null &&
                    data.remainingCount!! != data.totalCount) {
                    // Selected users count title
                    (owner.activity.findViewById<View>(R.id.text_view_sf_title) as TextView).text =
                        String.format(owner.activity.getString(R.string.super_follow_used_of_total),
                            data.totalCount!! - data.remainingCount!!,
                            data.totalCount)
                }

                if (data.superFollowed.users.isNotEmpty()) {
                    data.superFollowed.users.forEach { user ->
                        owner.activity.userItems.add(SuperFollowUsers(true, user.userProfile))
                        // Each super followed user must have a profile, since the profile is
                        // force-unwrapped for its pk.
                        owner.activity.selectedUserPks.add(user.userProfile!!.pk)
                    }
                }

                if (!data.userProfiles.isNullOrEmpty()) {
                    data.userProfiles?.forEach { userProfile ->
                        owner.activity.userItems.add(SuperFollowUsers(false, userProfile))
                    }
                }
            }

            val recyclerView: RecyclerView = owner.activity.findViewById(R.id.recycler_view_super_follow_users)
            recyclerView.layoutManager = PredictiveAnimationsDisabledLinearLayoutManager(owner.activity, LinearLayoutManager.VERTICAL, false)
            // The adapter is built from the items just added and the starting counts, which are
            // null when no data was stored.
            owner.activity.adapter = SuperFollowSelectUserAdapter(owner.activity.userItems,
                owner.activity.superFollowData?.remainingCount,
                owner.activity.superFollowData?.totalCount)
            owner.activity.adapter?.selectionListener = object :
                SuperFollowSelectUserAdapter.SelectionListener {
                // Each selection change recomputes the title from the counts the adapter reports,
                // adds or removes the pk, and pushes the counts back into the adapter before
                // redrawing every row.
                override fun onSelectionChanged(remainingCount: Int?, totalCount: Int?, userPk: Long?, checked: Boolean) {
                    if (!owner.activity.isDestroyed) {
                        SuperFollowSelectUserActivity.logState()
                        if (remainingCount != null && totalCount != null) {
                            (owner.activity.findViewById<View>(R.id.text_view_sf_title) as TextView).text =
                                String.format(owner.activity.getString(R.string.super_follow_used_of_total),
                                    totalCount - remainingCount,
                                    totalCount)
                        }
                        if (checked) {
                            if (userPk != null)
                                owner.activity.selectedUserPks.add(userPk)
                        }
                        else {
                            if (owner.activity.selectedUserPks.contains(userPk))
                                owner.activity.selectedUserPks.remove(userPk)
                        }
                        // Counts are stored even when null, so a change that reports no counts
                        // clears them in the adapter.
                        owner.activity.adapter?.remainingCount = remainingCount
                        owner.activity.adapter?.totalCount = totalCount
                        owner.activity.adapter?.notifyDataSetChanged()
                    }
                }
            }
            recyclerView.adapter = owner.activity.adapter
            val progressBar: ProgressBar = owner.activity.findViewById(R.id.progress_bar)
            progressBar.visibility = View.GONE
            owner.activity.findViewById<TextView>(R.id.text_view_done).visibility = View.VISIBLE
            owner.activity.findViewById<LinearLayout>(R.id.linear_layout_search_users).visibility = View.VISIBLE
            owner.activity.findViewById<RecyclerView>(R.id.recycler_view_super_follow_users).visibility = View.VISIBLE
        }
    }
}
