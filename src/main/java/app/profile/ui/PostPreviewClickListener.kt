/*
 * Opens a full-screen viewer for the first media item of a post preview when its row is tapped.
 * The item's media type picks either an image viewer or a video player. Both get the same caption,
 * like count, comment count and owner username as intent extras, and both are launched from the
 * holder's item view context.
 */
package app.profile.ui

import android.content.Intent
import android.view.View
import com.tech.analytics.models.MediaList
import com.tech.analytics.activity.GenericPostImageViewActivity
import com.tech.analytics.activity.GenericPostVideoPlayerActivity

class PostPreviewClickListener(
    private val holder:        DeletedCommentsAndLikesListAdapter.ViewHolder,
    private val postPreview:   MediaList?
) : View.OnClickListener {

    override fun onClick(v: View) {
        // A null preview or one with no media returns here, which is what lets the next line use
        // !! on postPreview.
        if (postPreview?.media.isNullOrEmpty()) return
        val mediaItem = postPreview!!.media[0]
        val mediaType = mediaItem.mediaType

        // Only type 1 (URL taken from the image) and type 2 (video URL, which may be null) start
        // an activity. Any other value makes the tap do nothing.
        when (mediaType) {
            1 -> {
                val intent = Intent(
                    holder.itemView.context,
                    GenericPostImageViewActivity::class.java
                )
                intent.putExtra("image_url",    mediaItem.image.url)
                intent.putExtra("caption_text", postPreview.caption)
                intent.putExtra("like_count",   postPreview.likeCount)
                intent.putExtra("comment_count",postPreview.commentCount)
                intent.putExtra("username",     postPreview.owner?.username)
                holder.itemView.context.startActivity(intent)
            }
            2 -> {
                val intent = Intent(
                    holder.itemView.context,
                    GenericPostVideoPlayerActivity::class.java
                )
                intent.putExtra("video_url",    mediaItem.video?.url)
                intent.putExtra("caption_text", postPreview.caption)
                intent.putExtra("like_count",   postPreview.likeCount)
                intent.putExtra("comment_count",postPreview.commentCount)
                intent.putExtra("username",     postPreview.owner?.username)
                holder.itemView.context.startActivity(intent)
            }
        }
    }
}
