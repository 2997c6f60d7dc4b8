/*
 * A user search screen that waits for typing to pause before it searches. The text watcher records
 * the field's text into searchText, cancels any pending timer and schedules a new one for 300 ms.
 * When the timer fires, loadData either clears searchUserList or posts SearchUserCoroutine(0,
 * this) and runs search on an IO coroutine. search asks ModelLoader for the profile-search key
 * built from the text. Its callback drops results for an outdated query, stores the SearchUserList
 * and posts SearchResultsUpdater to the UI thread. Touching the result list hides the keyboard.
 */
package com.tech.analytics.activity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.tech.analytics.R
import com.tech.analytics.adapter.UserSearchListAdapter
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.DataRequests
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.SearchUserList
import com.tech.analytics.util.InsetItemDecoration
import app.common.CountFormatter
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_search_user.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import app.ui.callbacks.SearchUserCoroutine

class SearchUserActivity : BaseActivity() {
    /**
     * Replaced on every afterTextChanged; onTextChanged cancels the previous one first, so at most
     * the latest timer should still be pending.
     */
    private var searchTimer: Timer? = null
    internal var adapter: UserSearchListAdapter? = null
    /**
     * Written from the loader callback and set to null in loadData when the field is emptied.
     */
    internal var searchUserList: SearchUserList? = null
    private var searchText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The status bar colour is set only on versions below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.grey_activity_title)
        }

        setContentView(R.layout.activity_search_user)
        // Keeps the keyboard open when the screen appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        recycler_view_search.addItemDecoration(InsetItemDecoration(CountFormatter.dpToPx(16)))
        edit_text_search_user.addTextChangedListener(searchTextWatcher)
        // Returning false lets the RecyclerView still handle the touch for scrolling and clicks.
        // The keyboard is hidden only while the field has focus.
        recycler_view_search.setOnTouchListener { _, _ ->
            if (!this@SearchUserActivity.isDestroyed) {
                val hasFocus = this@SearchUserActivity.edit_text_search_user.hasFocus()

                if (hasFocus) {
                    val imm = this@SearchUserActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(this@SearchUserActivity.edit_text_search_user.windowToken, 0)
                    edit_text_search_user.clearFocus()
                }
            }
            false
        }
    }

    override fun onDestroy() {
        adapter = null
        // Stops a pending timer so that no loadData call starts after destruction; the isDestroyed
        // checks cover a timer that has already fired.
        searchTimer?.cancel()
        super.onDestroy()
    }

    private fun search() {
        val dataRequestKey =
            DataRequests.key(
                InstagramResourceIdentifier.profileSearch,
                searchText
            )
        ModelLoader.load(
                listOf(dataRequestKey),
                (
                    { models ->
                        val profileSearchModels = models.firstOrNull { it.first === InstagramResourceIdentifier.profileSearch }
                        if (!this.isDestroyed && !models.isEmpty() && profileSearchModels != null) {
                            // Ignore results for a query that no longer matches the search field
                            if (edit_text_search_user == null || edit_text_search_user.text.toString() == profileSearchModels.second) {
                                val dataModels = models.map { it.third }
                                // If more than one model is a SearchUserList, the last one is
                                // kept.
                                dataModels.forEach { dataModel ->
                                    if (dataModel is SearchUserList) {
                                        searchUserList = dataModel
                                    }
                                }
                                // The callback may run off the main thread, so the view update is
                                // posted to it.
                                runOnUiThread(SearchResultsUpdater(this))
                            }
                        }
                    }
                )
            )
    }

    private fun loadData() {
        if (!isDestroyed) {
            if (searchText.isNotEmpty()) {
                // Code 0 is posted before a non-empty search starts; code 1 is posted when the
                // field is empty.
                runOnUiThread(SearchUserCoroutine(0, this))
                CoroutineScope(Dispatchers.IO).launch {
                    search()
                }
            } else {
                searchUserList = null
                runOnUiThread(SearchUserCoroutine(1, this))
            }
        }
    }

    private val searchTextWatcher =
        object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                searchText = editable.toString()

                // Search once typing has paused for 300 ms
                searchTimer = Timer()
                searchTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        if (!this@SearchUserActivity.isDestroyed) {
                            loadData()
                        }
                    }
                }, 300)
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Cancel timer. New search
                searchTimer?.cancel()
            }
        }
}
