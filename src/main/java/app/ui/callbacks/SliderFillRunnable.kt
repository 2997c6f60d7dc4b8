package app.ui.callbacks

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.AdidStore
import com.tech.analytics.R
import com.tech.analytics.adapter.SubFeaturesAdapter
import java.lang.ref.WeakReference

class SliderFillRunnable(private val sliderTask: SliderTask) : Runnable
{override fun run() {
 // Posted work can run after the activity is gone, so it does nothing then.
 if (sliderTask.activity.isDestroyed) return
 if (sliderTask.state.hideSlider) {
  sliderTask.activity
    .findViewById<FrameLayout>(R.id.frame_layout_slider)
    .visibility = View.GONE
 }
 else {
  // The URLs are saved so SliderLayoutListener can start the slider from them after a later layout
  // pass.
  AdidStore.SubscriptionStore.saveSliderPictureUrls(sliderTask.activity.sliderPictureUrls)
  sliderTask.activity.findViewById<RecyclerView>(R.id.recycler_view_sub_features).adapter =
   SubFeaturesAdapter(WeakReference(sliderTask.activity), sliderTask.activity.sliderPictureUrls)
  // Start scrolling the slider automatically
  sliderTask.activity.handler.postDelayed(sliderTask.activity.fillRunnable, 360L)
 }
}}
