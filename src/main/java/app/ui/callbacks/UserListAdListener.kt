/*
 * Puts a loaded AdMost ad into whichever user list adapter the activity's recycler view holds;
 * clicks and failures do nothing. Five adapter types take the same steps: copy the activity's
 * adView into the adapter, and if it is not null, insert it just after the first header item, or
 * at index 0 when there is no header, then redraw the list. The view inserted is the activity's
 * adView field, and an adapter of any other type gets no ad.
 */
package app.ui.callbacks

import admost.sdk.listener.AdMostViewListener
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.profile.ui.DeletedCommentsAndLikesListAdapter
import app.profile.ui.LegacyUserStoryViewersListAdapter
import app.profile.ui.RatingUserListAdapter
import app.profile.ui.UserListAdapter
import app.profile.ui.UserStoryViewersListAdapter
import com.tech.analytics.R
import com.tech.analytics.activity.UserListActivity

class UserListAdListener(private val activity: UserListActivity) : AdMostViewListener
{override fun onClick(network: String)
{}
    override fun onReady(network: String, ecpm: Int, adView: View)
    {
        // A destroyed activity or a recycler view with no adapter yet leaves no list to insert
        // into.
        if(activity.isDestroyed){return}
        val recyclerView = activity.findViewById<RecyclerView>(R.id.user_recycleview)
        if(recyclerView.adapter == null){return}
        // Insert the loaded ad right after the list header, or at the top when there is none
        if(recyclerView.adapter is UserListAdapter)
        {val adapter = recyclerView.adapter as UserListAdapter
         // This is set before the null check, so a null activity adView also clears the adapter's
         // reference and skips the insert.
         adapter.adView = activity.adView
         if(adapter.adView != null){
         if(adapter.items.any{it is UserListAdapter.UserListHeader}){
         // Example: with items [header, a, b] the header index is 0, so the ad goes to index 1,
         // giving [header, ad, a, b].
         adapter.items.add(adapter.items.indexOfFirst(
           predicate = {it is UserListAdapter.UserListHeader}
         )+1, adapter.adView!!)
         }else{adapter.items.add(0, adapter.adView!!)}
        // The whole list is redrawn; no per-position insert is reported.
        adapter.notifyDataSetChanged()}
        }else if(recyclerView.adapter is RatingUserListAdapter)
        {val adapter = recyclerView.adapter as RatingUserListAdapter
         adapter.adView = activity.adView
        if(adapter.adView != null){
         // This branch looks for UserListAdapter.UserListHeader, the same header class as the
         // first branch.
         if(adapter.items.any{it is UserListAdapter.UserListHeader}){
         adapter.items.add(adapter.items.indexOfFirst(
           predicate = {it is UserListAdapter.UserListHeader}
         )+1, adapter.adView!!)
         }else{adapter.items.add(0, adapter.adView!!)}
        // This is the only branch that calls refreshItems before notifying.
        adapter.refreshItems()
        adapter.notifyDataSetChanged()}
        }else if(recyclerView.adapter is UserStoryViewersListAdapter)
        {val adapter = recyclerView.adapter as UserStoryViewersListAdapter
         adapter.adView = activity.adView
        if(adapter.adView != null){
         // Story viewer lists find the insertion point by their own header class.
         if(adapter.items.any{it is UserStoryViewersListAdapter.UserStoryViewersHeader}){
         adapter.items.add(adapter.items.indexOfFirst(
           predicate = {it is UserStoryViewersListAdapter.UserStoryViewersHeader}
         )+1, adapter.adView!!)
         }else{adapter.items.add(0, adapter.adView!!)}
        adapter.notifyDataSetChanged()}
        }else if(recyclerView.adapter is LegacyUserStoryViewersListAdapter)
        {val adapter = recyclerView.adapter as LegacyUserStoryViewersListAdapter
         adapter.adView = activity.adView
        if(adapter.adView != null){
         if(adapter.items.any{it is LegacyUserStoryViewersListAdapter.LegacyUserStoryViewersHeader}){
         adapter.items.add(adapter.items.indexOfFirst(
           predicate = {it is LegacyUserStoryViewersListAdapter.LegacyUserStoryViewersHeader}
         )+1, adapter.adView!!)
         }else{adapter.items.add(0, adapter.adView!!)}
        adapter.notifyDataSetChanged()}
        }else if(recyclerView.adapter is DeletedCommentsAndLikesListAdapter)
        {val adapter = recyclerView.adapter as DeletedCommentsAndLikesListAdapter
         adapter.adView = activity.adView
        if(adapter.adView != null){
         if(adapter.items.any{it is DeletedCommentsAndLikesListAdapter.DeletedCommentsAndLikesHeader}){
         adapter.items.add(adapter.items.indexOfFirst(
           predicate = {it is DeletedCommentsAndLikesListAdapter.DeletedCommentsAndLikesHeader}
         )+1, adapter.adView!!)
         }else{adapter.items.add(0, adapter.adView!!)}
        adapter.notifyDataSetChanged()}
        }
    }
    // On failure the list stays unchanged, and nothing is retried here.
    override fun onFail(errorCode: Int)
    {
    }
}
