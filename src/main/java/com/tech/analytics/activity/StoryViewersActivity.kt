/*
 * One screen shows the viewers of the user's own stories. loadStories fetches the story list,
 * selects the starting story and requests every story's viewers in one batch. Viewer lists are
 * kept per media id and filter in the concurrent maps, so a story or filter picked later is drawn
 * from what has already arrived. Story buttons, filter tabs and search text all end in
 * updateViewers, which reads selectedIndex, selectedFilter and the search field and rebuilds the
 * list. The index -1 stands for all stories together, whose lists allStoriesViewers combines from
 * the per-story ones.
 */
package com.tech.analytics.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.AnalyticsManager
import app.analytics.data.SubscriptionDataManager
import app.profile.ui.ViewersAdapter
import app.ui.callbacks.ReelViewersHandler
import app.util.Utilities
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.DataRequests
import com.tech.analytics.models.GenericUserListItem
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.ReelMediaItem
import com.tech.analytics.models.ReelMediaViewers
import com.tech.analytics.models.SelfReelMediaLists
import com.tech.analytics.util.EditTextKeyImeChangeAware
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The viewers of the user's own stories, one story at a time (or all stories together when opened
 * for none): the story, its viewer count and its viewers under a filter (all, not following me,
 * following me, I don't follow, followers who did not view), searchable by name. The viewers of
 * every story are loaded at once; ReelViewersHandler stores them and posts updateViewers.
 */
class StoryViewersActivity : BaseActivity() {

    /**
     * Tabs are added in this order and a tab's position indexes values(), so reordering the
     * constants changes which tab means which filter.
     */
    enum class ViewersFilter(val titleRes: Int) {
        all(R.string.viewers_filter_all),
        notFollowingMe(R.string.viewers_filter_not_following_me),
        followingMe(R.string.viewers_filter_following_me),
        iDontFollow(R.string.viewers_filter_i_dont_follow),
        mutualFollowerNonViewers(R.string.viewers_filter_mutual_non_viewers)
    }

    /** Viewer counts by media id. */
    val viewersSummaryMap: MutableMap<String, ReelMediaViewers.Summary> = ConcurrentHashMap()
    /** Viewer lists by media id and filter. */
    val viewersListMap: MutableMap<String, Map<ViewersFilter, List<GenericUserListItem>?>> = ConcurrentHashMap()
    /** Set when the backend could not answer the viewers and only cached data came back. */
    @Volatile
    var reelViewersLoaded = false

    /**
     * Empty until the story list loads; updateViewers does nothing while it is empty.
     */
    private var storyItems: List<ReelMediaItem> = emptyList()
    /**
     * Ranges from -1, meaning all stories together, up to storyItems.size - 1.
     */
    private var selectedIndex = 0
    private var selectedFilter = ViewersFilter.all

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story_viewers)
        // A missing or unknown filter name falls back to all.
        selectedFilter = intent.getStringExtra(EXTRA_FILTER)?.let { name -> ViewersFilter.values().firstOrNull { it.name == name } }
            ?: ViewersFilter.all

        findViewById<ImageButton>(R.id.button_back).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.button_clear_search).setOnClickListener(StoryViewersClickListener(0, this))
        findViewById<ImageButton>(R.id.button_search).setOnClickListener(StoryViewersClickListener(1, this))
        findViewById<ImageButton>(R.id.button_close_search).setOnClickListener(StoryViewersClickListener(2, this))
        val searchField = findViewById<EditTextKeyImeChangeAware>(R.id.edit_text_search_user)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every change of the search text redraws the list at once.
                refreshSearch(this@StoryViewersActivity)
            }
        })
        // Closing the keyboard with back on an empty query closes the search bar too.
        searchField.keyImeChangeListener = object : EditTextKeyImeChangeAware.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                // Only the key-up counts, so one back press toggles the bar once, not twice.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && searchField.text.isNullOrEmpty()) {
                    toggleSearch(this@StoryViewersActivity)
                }
            }
        }

        // selectStory ignores an index outside -1 to size - 1. Previous is disabled at the first
        // story, so -1 is reached only from the start intent.
        findViewById<ImageButton>(R.id.button_previous_story).setOnClickListener { selectStory(selectedIndex - 1) }
        findViewById<ImageButton>(R.id.button_next_story).setOnClickListener { selectStory(selectedIndex + 1) }

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout_viewers_filter)
        // The starting filter's tab is added as selected before the listener is attached, so this
        // selection triggers no redraw.
        ViewersFilter.values().forEach { filter ->
            tabLayout.addTab(tabLayout.newTab().setText(filter.titleRes), filter == selectedFilter)
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // For example, tab position 2 maps to values()[2], which is followingMe.
                selectedFilter = ViewersFilter.values()[tab.position]
                updateViewers(this@StoryViewersActivity)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        findViewById<RecyclerView>(R.id.recycler_view_viewers).layoutManager = LinearLayoutManager(this)
        loadStories()
    }

    /** The own stories first, then the viewers of each of them in one batch. */
    private fun loadStories() {
        // The story list is the first result's third element; anything else, or no result at all,
        // counts as no stories.
        ModelLoader.load(listOf(InstagramResourceIdentifier.selfReelMediaLists)) { results ->
            val lists = results.firstOrNull()?.third as? SelfReelMediaLists
            // Views and the story list are changed on the UI thread, and only while the screen
            // lives.
            runOnUiThread {
                if (!isDestroyed) {
                    storyItems = lists?.reels()?.items ?: emptyList()
                    // No stories, or a failed load, leaves nothing to show, so the screen closes
                    // with a toast.
                    if (storyItems.isEmpty()) {
                        Utilities.showToast(this, R.string.failed_to_load_story_viewers, Toast.LENGTH_SHORT)
                        finish()
                    } else {
                        val mediaId = intent.getStringExtra(EXTRA_MEDIA_ID)
                        // No media id selects all stories (-1). An id that is not in the list
                        // makes indexOfFirst give -1, which is raised to 0, so the first story
                        // shows.
                        selectStory(if (mediaId == null) -1 else storyItems.indexOfFirst { it.id == mediaId }.coerceAtLeast(0))
                        // Selecting first shows the progress bar, since nothing has arrived yet;
                        // the viewers then come through ReelViewersHandler, one request key per
                        // story.
                        ModelLoader.load(
                            storyItems.map { DataRequests.key(InstagramResourceIdentifier.reelMediaViewers, it.id) },
                            ReelViewersHandler(this)
                        )
                    }
                }
            }
        }
    }

    /** Selects the story at [index]; -1 selects all stories together. */
    private fun selectStory(index: Int) {
        // Index -1 is allowed: it means all stories, for which getOrNull gives no item.
        if (index < -1 || index >= storyItems.size) {
            return
        }
        selectedIndex = index
        val item = storyItems.getOrNull(index)
        val thumbnail = findViewById<ImageView>(R.id.image_view_selected_story)
        if (item?.imageUrl != null) {
            // Picasso loads the thumbnail into the view asynchronously.
            Picasso.get().load(item.imageUrl).into(thumbnail)
        } else {
            thumbnail.setImageDrawable(null)
        }
        findViewById<TextView>(R.id.text_view_story_position).text =
            if (item == null) getString(R.string.my_stories_title) else getString(R.string.story_position, index + 1, storyItems.size)
        // With 5 stories, index 0 disables previous and index 4 disables next. At -1, previous is
        // off and next leads to 0.
        findViewById<ImageButton>(R.id.button_previous_story).isEnabled = index > 0
        findViewById<ImageButton>(R.id.button_next_story).isEnabled = index < storyItems.size - 1
        updateViewers(this)
    }

    /**
     * Each filter's viewers over all stories: the viewers of any story, and for the followers who
     * did not view, those who viewed none; null until a story's viewers arrived.
     */
    private fun allStoriesViewers(): Map<ViewersFilter, List<GenericUserListItem>?>? =
        storyItems.mapNotNull { viewersListMap[it.id] }.takeIf { it.isNotEmpty() }?.let { maps ->
            ViewersFilter.values().associateWith { filter ->
                val lists = maps.map { it[filter] ?: emptyList() }
                // The other filters take the union over all stories, one entry per user pk.
                // Followers who did not view must be non-viewers of every story, so their lists
                // are intersected by pk: non-viewers {1, 2} and {2, 3} give {2}. Only stories
                // whose viewers have arrived take part. reduce always has at least one list,
                // because an empty result was turned into null above.
                if (filter != ViewersFilter.mutualFollowerNonViewers) lists.flatten().distinctBy { it.userProfile?.pk }
                else lists.reduce { a, b -> a.filter { user -> b.any { it.userProfile?.pk == user.userProfile?.pk } } }
            }
        }

    companion object {
        private const val EXTRA_MEDIA_ID = "media_id"
        private const val EXTRA_FILTER = "filter"

        /**
         * Opens the viewers of the own story [mediaId] (of all stories when null) under [filter]
         * when analytics is enabled, otherwise the paywall for [source].
         */
        fun startOrOpenPaywall(context: Context, mediaId: String?, filter: ViewersFilter, source: AnalyticsManager.SubscriptionPageSource) {
            // Only an explicit true opens the viewers; a missing status or missing settings opens
            // the paywall.
            if (SubscriptionDataManager.subscriptionStatusModel?.analyticsSettings?.isEnabled == true) {
                val intent = Intent(context, StoryViewersActivity::class.java)
                intent.putExtra(EXTRA_MEDIA_ID, mediaId)
                intent.putExtra(EXTRA_FILTER, filter.name)
                context.startActivity(intent)
            } else {
                openSubscriptionScreenFor(context, source)
            }
        }

        /**
         * Shows the selected story's viewer count and its viewers under the selected filter and
         * search text. Until the first viewers arrive the progress bar stays; a story without
         * viewers (or whose viewers failed to load) shows the empty view.
         */
        fun updateViewers(activity: StoryViewersActivity) {
            if (activity.isDestroyed) {
                return
            }
            // Before the story list arrives there is nothing to select.
            if (activity.storyItems.isEmpty()) {
                return
            }
            // No media id: all stories are selected.
            val mediaId = activity.storyItems.getOrNull(activity.selectedIndex)?.id
            // All stories combines whatever has arrived; a single story uses its own lists, which
            // are null until they come.
            val lists = if (mediaId == null) activity.allStoriesViewers() else activity.viewersListMap[mediaId]
            // For all stories, the count is the number of distinct users in the combined all list;
            // for one story, it is the summary's count.
            val viewerCount = if (mediaId == null) lists?.get(ViewersFilter.all)?.size else activity.viewersSummaryMap[mediaId]?.viewerCount
            activity.findViewById<TextView>(R.id.text_view_viewer_summary).text =
                viewerCount?.let { activity.getString(R.string.story_viewer_count, it) } ?: ""
            val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
            val recyclerView = activity.findViewById<RecyclerView>(R.id.recycler_view_viewers)
            val emptyView = activity.findViewById<LinearLayout>(R.id.empty_view)
            // The spinner shows only while nothing has arrived for any story and reelViewersLoaded
            // is false. Once one story's viewers are in, a story that is still loading shows the
            // empty view instead.
            if (lists == null && !activity.reelViewersLoaded && activity.viewersListMap.isEmpty()) {
                progressBar.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.GONE
                return
            }
            // The query is trimmed and lowercased, and an empty query keeps every viewer.
            val query = activity.findViewById<EditTextKeyImeChangeAware>(R.id.edit_text_search_user).text
                ?.toString()?.trim()?.lowercase(Locale.getDefault()) ?: ""
            // A viewer matches when the query occurs in the username or in the full name: the
            // query "ann" matches the username "joanna".
            val viewers = (lists?.get(activity.selectedFilter) ?: emptyList()).filter { viewer ->
                query.isEmpty() ||
                    viewer.userProfile?.username?.lowercase(Locale.getDefault())?.contains(query) == true ||
                    viewer.userProfile?.fullName?.lowercase(Locale.getDefault())?.contains(query) == true
            }
            progressBar.visibility = View.GONE
            if (viewers.isEmpty()) {
                recyclerView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            } else {
                // A new adapter is made each time, holding the filtered list.
                recyclerView.adapter = ViewersAdapter(null, viewers)
                recyclerView.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
            }
        }

        /** Applies the search text to the shown viewers. */
        fun refreshSearch(activity: StoryViewersActivity) {
            updateViewers(activity)
        }

        /** Opens the search bar with the keyboard, or closes it and clears the search text. */
        fun toggleSearch(activity: StoryViewersActivity) {
            val searchBar = activity.findViewById<LinearLayout>(R.id.linear_layout_search)
            val searchField = activity.findViewById<EditTextKeyImeChangeAware>(R.id.edit_text_search_user)
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The bar's visibility decides which way the toggle goes.
            if (searchBar.visibility == View.VISIBLE) {
                searchBar.visibility = View.GONE
                inputMethodManager.hideSoftInputFromWindow(searchField.windowToken, 0)
                // Clearing the text fires afterTextChanged, so the full list comes back.
                searchField.setText(null)
            } else {
                searchBar.visibility = View.VISIBLE
                searchField.requestFocus()
                inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
