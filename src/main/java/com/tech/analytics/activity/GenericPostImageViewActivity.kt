/*
 * Shows a post image full screen. Picasso loads the image_url extra into the image view.
 * bindPostDetails, which the video screen also calls, fills the shared text views from the extras
 * of whichever activity it is given.
 */
package com.tech.analytics.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.tech.analytics.R

/**
 * Shows one post image full screen with its owner, caption, like and comment counts, all taken
 * from the intent extras.
 */
class GenericPostImageViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_post_image_view)

        Picasso.get().load(intent.getStringExtra("image_url")).into(findViewById<ImageView>(R.id.image_view_post))
        bindPostDetails(this)
    }

    companion object {
        /**
         * Fills the texts shared by the image and the video screen. The counts arrive as Int or
         * Long depending on the caller, so they are read untyped.
         */
        internal fun bindPostDetails(activity: BaseActivity) {
            // With no extras at all, username and caption become null and both counts show 0.
            val extras = activity.intent.extras
            activity.findViewById<TextView>(R.id.text_view_post_username).text = extras?.getString("username")
            activity.findViewById<TextView>(R.id.text_view_post_caption).text = extras?.getString("caption_text")
            // Any number type works: a Long 1200 and an Int 1200 both become "1200" before filling
            // the format string. A missing count shows 0.
            activity.findViewById<TextView>(R.id.text_view_post_like_count).text =
                activity.getString(R.string.post_like_count, (extras?.get("like_count") ?: 0).toString())
            activity.findViewById<TextView>(R.id.text_view_post_comment_count).text =
                activity.getString(R.string.post_comment_count, (extras?.get("comment_count") ?: 0).toString())
        }
    }
}
