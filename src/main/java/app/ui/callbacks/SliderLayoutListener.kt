/*
 * Waits for the subscription screen's first layout pass to learn the slider frame's height. Then,
 * if saved slider pictures exist and the height is positive, it sets the feature adapter on the
 * recycler view and schedules the activity's fill step. It removes itself from the slider frame's
 * view tree observer, so it is meant to be registered there.
 */
package app.ui.callbacks

import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.analytics.data.AdidStore
import com.tech.analytics.R
import com.tech.analytics.activity.SubscriptionActivity
import com.tech.analytics.adapter.SubFeaturesAdapter
import java.lang.ref.WeakReference

class SliderLayoutListener(private val activity: SubscriptionActivity
) : ViewTreeObserver.OnGlobalLayoutListener
{override fun onGlobalLayout() {
 //frame_layout_slider
 activity.findViewById<FrameLayout>(R.id.frame_layout_slider).viewTreeObserver.removeOnGlobalLayoutListener(this)
 // The height is read inside the layout callback, where the frame has been measured. The listener
 // was removed first, so this runs once.
 activity.sliderHeight = activity.findViewById<FrameLayout>(R.id.frame_layout_slider).height

 // Start the slider once saved pictures and a measured height are available
 val pictureUrls = AdidStore.SubscriptionStore.getSliderPictureUrls()
 // With no saved pictures, or a frame height of zero, the slider is not started.
 if(!pictureUrls.isNullOrEmpty() && activity.sliderHeight > 0)
 {activity.findViewById<RecyclerView>(R.id.recycler_view_sub_features).adapter =
    SubFeaturesAdapter(WeakReference(activity), pictureUrls)
  // The fill runnable is posted 360 ms later on the activity's handler, and only on the branch
  // where the adapter was set.
  activity.handler.postDelayed(activity.fillRunnable, 360L)}
}}
