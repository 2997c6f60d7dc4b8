/*
 * Lets the user pick whom to super follow and saves the pick. onCreate loads the super-follow data
 * in the background, records whether it failed and hands the screen, wrapped in Holder, to
 * SuperFollowUsersLoader on the UI thread. The search box filters the adapter once one exists. The
 * result fields are public for use through Holder. Done sends selectedUserPks to the backend and
 * closes only when the save returns data.
 */
package com.tech.analytics.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.ui.callbacks.SuperFollowUsers
import app.ui.callbacks.SuperFollowUsersLoader
import app.util.Utilities
import com.tech.analytics.R
import com.tech.analytics.adapter.SuperFollowSelectUserAdapter
import com.tech.analytics.data.ModelLoader
import com.tech.analytics.models.InstagramResourceIdentifier
import com.tech.analytics.models.SuperFollowData

/**
 * The super-follow picker: the users already super followed (checked) and the others, with the
 * slots used of the total in the title. Done sends the checked users to the backend and closes.
 */
class SuperFollowSelectUserActivity : BaseActivity() {

    /** Carries the screen into SuperFollowUsersLoader, which builds the list on the UI thread. */
    class Holder(val activity: SuperFollowSelectUserActivity)

    /**
     * True when the load gave no SuperFollowData.
     */
    var errorOccurred = false
    var superFollowData: SuperFollowData? = null
    val userItems: MutableList<SuperFollowUsers> = ArrayList()
    /** The pks of the checked users, in the order they were checked. */
    val selectedUserPks: MutableSet<Long> = LinkedHashSet()
    /**
     * Null until the list is built. Search text typed before then filters nothing.
     */
    var adapter: SuperFollowSelectUserAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_super_follow_select_user)
        findViewById<ImageButton>(R.id.button_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.text_view_done).setOnClickListener { saveSelection() }
        findViewById<EditText>(R.id.edit_text_search_users).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null text filters with the empty query.
                adapter?.filter(s?.toString() ?: "")
            }
        })

        ModelLoader.load(listOf(InstagramResourceIdentifier.superFollowUsers)) { results ->
            superFollowData = results.firstOrNull()?.third as? SuperFollowData
            errorOccurred = superFollowData == null
            // The loader runs on failure too, with errorOccurred set, so it can show the error
            // state.
            runOnUiThread(SuperFollowUsersLoader(Holder(this)))
        }
    }

    private fun saveSelection() {
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        val doneView = findViewById<TextView>(R.id.text_view_done)
        // The spinner shows and Done is disabled while the request is out, so a second tap cannot
        // send a second save.
        progressBar.visibility = View.VISIBLE
        doneView.isEnabled = false
        // The list keeps the order in which users were checked, and each pk appears once because
        // the set drops duplicates.
        ModelLoader.saveSuperFollowUsers(selectedUserPks.toList()) { data, _ ->
            runOnUiThread {
                // The answer can arrive after the screen is gone. Views are touched only while it
                // exists.
                if (!isDestroyed) {
                    progressBar.visibility = View.GONE
                    doneView.isEnabled = true
                    // On failure the screen stays open with Done enabled again, so the user can
                    // retry.
                    if (data != null) {
                        finish()
                    } else {
                        Utilities.showToast(this, R.string.attribution_error_plz_try_again, Toast.LENGTH_SHORT)
                    }
                }
            }
        }
    }

    companion object {
        private val TAG: String = SuperFollowSelectUserActivity::class.java.simpleName

        fun logState() {
            Log.d(TAG, "super follow selection changed")
        }
    }
}
