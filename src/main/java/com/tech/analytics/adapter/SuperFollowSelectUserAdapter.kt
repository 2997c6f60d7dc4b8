/*
 * Shows the super-follow users in a checklist, with a query filter, and keeps slot counting in the
 * toggle logic. Selections are stored on the shared SuperFollowUsers objects, so they survive
 * filtering. Every accepted toggle passes the new remaining count, the total, the user's pk and
 * the new state to selectionListener. A null remainingCount means no slot limit is checked.
 */
package com.tech.analytics.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.SuperFollowUsers
import app.util.Utilities
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import java.util.Locale

/**
 * The checklist of the super-follow picker. Checking a user takes one of the remaining slots and
 * unchecking gives it back; with no slot left a user cannot be checked. Each toggle reports the
 * new counts to [selectionListener]. The list can be narrowed to users whose name matches a query.
 */
class SuperFollowSelectUserAdapter(
    private val items: MutableList<SuperFollowUsers>,
    var remainingCount: Int?,
    var totalCount: Int?
) : RecyclerView.Adapter<SuperFollowSelectUserAdapter.ViewHolder>() {

    interface SelectionListener {
        fun onSelectionChanged(remainingCount: Int?, totalCount: Int?, userPk: Long?, checked: Boolean)
    }

    var selectionListener: SelectionListener? = null

    /**
     * Starts as items itself; filter replaces it with a new list or sets it back to items, and the
     * selection state stays on the shared objects.
     */
    private var visibleItems: List<SuperFollowUsers> = items

    /** Shows only the users whose username or full name contains [query]; empty shows all. */
    fun filter(query: String) {
        // Example: the query " Ro " becomes "ro" and matches a username "rover" or a full name
        // containing "ro" in any case.
        val text = query.trim().lowercase(Locale.getDefault())
        visibleItems = if (text.isEmpty()) items else items.filter { item ->
            item.userProfile?.username?.lowercase(Locale.getDefault())?.contains(text) == true ||
                item.userProfile?.fullName?.lowercase(Locale.getDefault())?.contains(text) == true
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = visibleItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_super_follow_user, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(visibleItems[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(item: SuperFollowUsers) {
            val user = item.userProfile
            val picture = itemView.findViewById<ImageView>(R.id.image_view_sf_user)
            if (user?.profilePicUrl != null) {
                Picasso.get().load(user.profilePicUrl).into(picture)
            } else {
                picture.setImageDrawable(null)
            }
            itemView.findViewById<TextView>(R.id.text_view_sf_username).text = user?.username
            itemView.findViewById<TextView>(R.id.text_view_sf_full_name).text = user?.fullName
            val checkBox = itemView.findViewById<CheckBox>(R.id.check_box_sf_user)
            // The box mirrors isSuperFollowed on every bind, so recycled rows show the current
            // state.
            checkBox.isChecked = item.isSuperFollowed
            itemView.setOnClickListener { toggle(item, checkBox) }
            // A click on the box has already flipped it; resetting it to the model state first
            // lets toggle alone decide, including when the slot check refuses.
            checkBox.setOnClickListener { checkBox.isChecked = item.isSuperFollowed; toggle(item, checkBox) }
        }

        private fun toggle(item: SuperFollowUsers, checkBox: CheckBox) {
            val checked = !item.isSuperFollowed
            val remaining = remainingCount
            // Example: with 0 remaining, checking is refused with a toast while unchecking still
            // goes through; a null remaining count skips the check.
            if (checked && remaining != null && remaining <= 0) {
                Utilities.showToast(itemView.context, R.string.super_follow_no_slots_left, Toast.LENGTH_SHORT)
                return
            }
            item.isSuperFollowed = checked
            checkBox.isChecked = checked
            // Example: with 3 remaining, checking gives 2 and unchecking gives 4; null stays null.
            // The listener receives this value, and the total is passed on unchanged.
            val newRemaining = remaining?.let { if (checked) it - 1 else it + 1 }
            selectionListener?.onSelectionChanged(newRemaining, totalCount, item.userProfile?.pk, checked)
        }
    }
}
