/*
 * Feeds a paywall slider with profile pictures from a fixed url list, presented as an almost
 * endless list that wraps around the urls. Item size is taken from the hosting
 * SubscriptionActivity's sliderHeight when it has one; Picasso loads each picture on bind.
 */
package com.tech.analytics.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.activity.SubscriptionActivity
import java.lang.ref.WeakReference

/**
 * The items of a paywall's slider: the pictures at pictureUrls (the friends' profile pictures),
 * each a square as high as the carousel paywall's slider, or the item's own size elsewhere. The
 * list repeats without end, so the slider can keep scrolling on its own.
 */
class SubFeaturesAdapter(
    private val activity: WeakReference<out Activity>,
    private val pictureUrls: List<String>
) : RecyclerView.Adapter<SubFeaturesAdapter.ViewHolder>() {

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    /**
     * Int.MAX_VALUE rows make the list endless in practice; an empty url list gives 0 rows, which
     * also keeps the modulo below from dividing by zero.
     */
    override fun getItemCount(): Int = if (pictureUrls.isEmpty()) 0 else Int.MAX_VALUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val imageView = LayoutInflater.from(parent.context).inflate(R.layout.item_sub_feature, parent, false) as ImageView
        // Only a SubscriptionActivity with a positive sliderHeight resizes the item. Any other
        // activity, or one that has been collected, keeps the inflated layout size.
        val size = (activity.get() as? SubscriptionActivity)?.sliderHeight ?: 0
        if (size > 0) {
            imageView.layoutParams.width = size
            imageView.layoutParams.height = size
        }
        return ViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions wrap around the urls: with 3 urls, position 7 shows the url at index 1.
        Picasso.get().load(pictureUrls[position % pictureUrls.size]).into(holder.imageView)
    }
}
