/*
 * Shows a list of MediaList posts as grid cells and opens a tapped post in a full-screen viewer.
 * onBindViewHolder hands each post to ViewHolder.bindItem, which fills the cell from the post's
 * first media entry and sets a click listener. openPost builds an Intent from that same first
 * entry plus the post's caption, counts and owner name.
 */
package com.tech.analytics.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.activity.GenericPostImageViewActivity
import com.tech.analytics.activity.GenericPostVideoPlayerActivity
import com.tech.analytics.models.MediaList

/**
 * Grid of a user's posts: each cell shows the post's first picture and its like count. Tapping a
 * cell opens the post in the image viewer or the video player.
 */
class UserMediaAdapter(private val posts: List<MediaList>) : RecyclerView.Adapter<UserMediaAdapter.ViewHolder>() {

    override fun getItemCount(): Int = posts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_user_media, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(posts[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(post: MediaList) {
            val thumbnail = itemView.findViewById<ImageView>(R.id.image_view_media_thumbnail)
            val url = post.media.firstOrNull()?.image?.url
            // Clearing the image when there is no URL keeps a recycled cell from showing the
            // previous post's picture.
            if (url != null) {
                Picasso.get().load(url).into(thumbnail)
            } else {
                thumbnail.setImageDrawable(null)
            }
            // A null like count shows as an empty label rather than "null"; every field of a
            // recycled cell is rewritten here.
            itemView.findViewById<TextView>(R.id.text_view_media_like_count).text = post.likeCount?.toString() ?: ""
            itemView.setOnClickListener { openPost(post) }
        }

        /** Photos (mediaType 1) open in the image viewer and videos (2) in the player. */
        private fun openPost(post: MediaList) {
            // A post with no media entries opens nothing: the tap returns before any Intent is
            // built.
            val media = post.media.firstOrNull() ?: return
            // Any other mediaType value returns here as well, so no screen opens.
            val intent = when (media.mediaType) {
                1 -> Intent(itemView.context, GenericPostImageViewActivity::class.java)
                    .putExtra("image_url", media.image.url)
                2 -> Intent(itemView.context, GenericPostVideoPlayerActivity::class.java)
                    .putExtra("video_url", media.video?.url)
                else -> return
            }
            // Both viewers get the caption, counts and owner name under the same keys, so either
            // screen can read them alike.
            intent.putExtra("caption_text", post.caption)
            intent.putExtra("like_count", post.likeCount)
            intent.putExtra("comment_count", post.commentCount)
            intent.putExtra("username", post.owner?.username)
            itemView.context.startActivity(intent)
        }
    }
}
