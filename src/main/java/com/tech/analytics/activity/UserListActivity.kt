/*
 * Shows one analysis list, named by the identifier label and title extras that start puts in the
 * intent. onCreate loads the model, or both likes models for the likes list. showModels turns the
 * result into an adapter from createAdapter, chosen by identifier and then by model class. It
 * closes with a toast when any part failed or the model is of an unknown kind. Otherwise it shows
 * the list, shows the empty label when there are only headers, and then loads the banner ad.
 */
package com.tech.analytics.activity

import admost.sdk.AdMostView
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.profile.ui.DeletedCommentsAndLikesListAdapter
import app.profile.ui.LegacyUserStoryViewersListAdapter
import app.profile.ui.RatingUserListAdapter
import app.profile.ui.UserListAdapter
import app.profile.ui.UserStoryViewersListAdapter
import app.ui.callbacks.UserListAdListener
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.CachedInstagramModel
import com.tech.analytics.models.DeletedContentSource
import com.tech.analytics.models.GenericUserList
import com.tech.analytics.models.InstagramDataModel
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.MediaViewSource
import com.tech.analytics.models.ReelMediaRecentViewAnalysisList

/**
 * One analysis list of the profile tab (followers lost, blockers, likers, story viewers, deleted
 * likes and comments...), loaded for the identifier in the intent and shown with the adapter that
 * fits its model. An ad row is added once the list is shown and the ad is ready.
 */
class UserListActivity : BaseActivity() {

    /** The ad's view; UserListAdListener puts it into the list when the ad is ready. */
    var adView: View? = null
    /**
     * Kept so onDestroy can destroy the ad.
     */
    private var adMostView: AdMostView? = null

    /**
     * Set from the intent in onCreate. The screen closes before using it if the label is unknown.
     */
    private lateinit var identifier: InstagramResourceIdentifier
    private var listTitle: String = ""

    /** Whether the list shown has any entry besides its headers. */
    private var hasRows = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)

        // A missing or unknown label gives null, and the screen closes without a message.
        val requested = InstagramResourceIdentifier.fromLabel(intent.getStringExtra("identifier"))
        if (requested == null) {
            finish()
            return
        }
        identifier = requested
        listTitle = intent.getStringExtra("title") ?: ""
        findViewById<TextView>(R.id.text_view_user_list_title).text = listTitle
        findViewById<RecyclerView>(R.id.user_recycleview).layoutManager = LinearLayoutManager(this)

        // The likes list shows the most and the least liking users together.
        val identifiers = if (identifier == InstagramResourceIdentifier.likersMost) {
            // The order matters: createAdapter reads the most-liking users from models[0] and the
            // least-liking ones from models[1].
            listOf(InstagramResourceIdentifier.likersMost, InstagramResourceIdentifier.likersLeast)
        } else {
            listOf(identifier)
        }
        ModelLoader.load(identifiers) { models ->
            runOnUiThread { showModels(models.map { it.third }) }
        }
    }

    override fun onDestroy() {
        // Destroys the ad and drops both references along with the screen.
        adMostView?.destroy()
        adMostView = null
        adView = null
        super.onDestroy()
    }

    /** Models in the order they were asked for. A cached model means the load failed. */
    private fun showModels(models: List<InstagramDataModel>) {
        // The load can finish after the screen is gone.
        if (isDestroyed) {
            return
        }
        findViewById<ProgressBar>(R.id.progress_bar_user_list).visibility = View.GONE
        // One failed part fails the whole screen. For example, if the least-likes model comes back
        // cached, the likes list closes even though the most-likes part loaded.
        val adapter = if (models.isEmpty() || models.any { it is CachedInstagramModel }) null else createAdapter(models)
        if (adapter == null) {
            Utilities.showToast(this, R.string.failed_to_load_data, Toast.LENGTH_SHORT)
            finish()
            return
        }
        findViewById<RecyclerView>(R.id.user_recycleview).adapter = adapter
        // hasRows is set inside createAdapter, so it is read only after the adapter is built.
        findViewById<TextView>(R.id.text_view_user_list_empty).visibility =
            if (hasRows) View.GONE else View.VISIBLE
        // The ad is requested only once a list is on screen.
        loadAd()
    }

    private fun createAdapter(models: List<InstagramDataModel>): RecyclerView.Adapter<*>? {
        val items = ArrayList<Any>()
        // This index is in range: showModels passes only a non-empty list.
        val model = models[0]
        val adapter: RecyclerView.Adapter<*> = when {
            // The identifier is tested first. The likes model is itself a GenericUserList, and
            // testing it here gives it two headers and RatingUserListAdapter instead of
            // UserListAdapter.
            identifier == InstagramResourceIdentifier.likersMost -> {
                // If either likes part is not a user list, there is no adapter and the screen
                // closes.
                val most = (model as? GenericUserList)?.users ?: return null
                val least = (models.getOrNull(1) as? GenericUserList)?.users ?: return null
                items.add(UserListAdapter.UserListHeader(getString(R.string.user_list_most_likes), most.size))
                items.addAll(most)
                items.add(UserListAdapter.UserListHeader(getString(R.string.user_list_least_likes), least.size))
                items.addAll(least)
                // Five most-liking and zero least-liking users give ten items, e.g. header(5),
                // five users, header(0), and hasRows true.
                hasRows = most.isNotEmpty() || least.isNotEmpty()
                RatingUserListAdapter(items)
            }
            model is GenericUserList -> {
                // One header counting the users, then the users. Twelve users give thirteen items.
                items.add(UserListAdapter.UserListHeader(listTitle, model.users.size))
                items.addAll(model.users)
                hasRows = model.users.isNotEmpty()
                UserListAdapter(items)
            }
            model is MediaViewSource -> {
                // This header carries both the model's mediaCount and the number of viewers.
                items.add(LegacyUserStoryViewersListAdapter.LegacyUserStoryViewersHeader(listTitle, model.mediaCount, model.users.size))
                items.addAll(model.users)
                hasRows = model.users.isNotEmpty()
                LegacyUserStoryViewersListAdapter(items)
            }
            model is ReelMediaRecentViewAnalysisList -> {
                val viewers = model.storyViewers().items()
                items.add(UserStoryViewersListAdapter.UserStoryViewersHeader(listTitle, viewers.size))
                items.addAll(viewers)
                hasRows = viewers.isNotEmpty()
                UserStoryViewersListAdapter(items)
            }
            model is DeletedContentSource -> {
                items.add(DeletedCommentsAndLikesListAdapter.DeletedCommentsAndLikesHeader(listTitle, model.items.size))
                items.addAll(model.items)
                hasRows = model.items.isNotEmpty()
                DeletedCommentsAndLikesListAdapter(items)
            }
            else -> return null
        }
        return adapter
    }

    private fun loadAd() {
        // The listener gets this screen so it can place adView in the list.
        val adMost = AdMostView(this, AD_ZONE_ID, UserListAdListener(this))
        adMostView = adMost
        adView = adMost.view
        adMost.load()
    }

    companion object {
        private const val AD_ZONE_ID = "user_list_banner"

        fun start(context: Context, identifier: InstagramResourceIdentifier, title: String) {
            val intent = Intent(context, UserListActivity::class.java)
            // The label is what onCreate turns back into an identifier through fromLabel.
            intent.putExtra("identifier", identifier.label)
            intent.putExtra("title", title)
            context.startActivity(intent)
        }
    }
}
