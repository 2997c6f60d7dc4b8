/*
 * Plain RecyclerView holder that wraps an item view and adds nothing else.
 */
package app.profile.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

}
