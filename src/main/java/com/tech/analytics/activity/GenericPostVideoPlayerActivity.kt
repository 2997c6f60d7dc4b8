/*
 * Plays a post video under the shared post texts, with a MediaController anchored to the player
 * for controls.
 */
package com.tech.analytics.activity

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import com.tech.analytics.R

/**
 * Plays one post video with its owner, caption, like and comment counts, all taken from the
 * intent extras. A missing video_url leaves the player empty.
 */
class GenericPostVideoPlayerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_post_video_player)

        // Bound before the video_url check, so the texts show even when there is no video.
        GenericPostImageViewActivity.bindPostDetails(this)

        val videoUrl = intent.getStringExtra("video_url") ?: return
        val videoView = findViewById<VideoView>(R.id.video_view_post)
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(Uri.parse(videoUrl))
        // Playback begins only once the video is prepared, and looping on the prepared player
        // restarts it at the end.
        videoView.setOnPreparedListener { it.isLooping = true; videoView.start() }
    }
}
