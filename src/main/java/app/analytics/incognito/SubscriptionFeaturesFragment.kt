/*
 * Fragment that shows one subscription feature slide with a title and a description. newInstance
 * stores both strings in the arguments bundle under the companion keys, onCreate copies them into
 * fields, and onCreateView inflates the heading layout and binds them to two text views.
 */
package app.analytics.incognito

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tech.analytics.R

class SubscriptionFeaturesFragment : Fragment() {

    private var subFeatureTitle: String? = null
    private var subFeatureDesc: String? = null

    /**
     * These keys are shared by newInstance and onCreate; renaming one side breaks the lookup.
     */
    companion object {
        const val SUB_FEATURE_TITLE = "SUB_FEATURE_TITLE"
        const val SUB_FEATURE_DESC = "SUB_FEATURE_DESC"

        fun newInstance(context: Context, subFeatureTitle: String, subFeatureDesc: String) =
            (Fragment.instantiate(context, SubscriptionFeaturesFragment::class.java.name)
                    as SubscriptionFeaturesFragment)
                .apply {
                    arguments = Bundle().apply {
                        putString(SUB_FEATURE_TITLE, subFeatureTitle)
                        putString(SUB_FEATURE_DESC, subFeatureDesc)
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, both fields stay null and the text views show nothing.
        arguments?.apply {
            subFeatureTitle = getString(SUB_FEATURE_TITLE)
            subFeatureDesc = getString(SUB_FEATURE_DESC)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.fragment_subscription_heading, container, false)

        val textViewTitle = rootView.findViewById<TextView>(R.id.text_view_sub_deal_title)
        textViewTitle.text = subFeatureTitle

        val textViewDesc = rootView.findViewById<TextView>(R.id.text_view_sub_deal_desc)
        textViewDesc.text = subFeatureDesc

        return rootView
    }
}
