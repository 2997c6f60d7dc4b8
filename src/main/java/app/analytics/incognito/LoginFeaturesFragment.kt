/*
 * Fragment that shows one login feature slide: an icon chosen by position, a title and a
 * description. newInstance packs these into the arguments bundle, onCreate reads them back into
 * fields, and onCreateView inflates the layout and binds them. Arguments must therefore be set
 * before the fragment is created.
 */
package app.analytics.incognito

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tech.analytics.R

class LoginFeaturesFragment : Fragment() {
    private var loginFeaturesPosition: Int = 0
    private var loginFeatureTitle: String? = null
    private var loginFeatureDesc: String? = null
    /**
     * Icons are indexed by slide position, so position 2 shows the third drawable.
     */
    private val iconList = listOf(
        R.drawable.ic_verified_account_icon,
        R.drawable.ic_private_account_icon,
        R.drawable.ic_advance_user_insight,
        R.drawable.ic_direct_follow
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // getInt returns 0 when the key is missing, so a fragment without this argument shows
            // the first icon.
            loginFeaturesPosition = getInt(LoginFeaturesFragment.LOGIN_FEATURE_POSITION)
            // getString returns null when the key is absent, and the matching text view then shows
            // no text.
            loginFeatureTitle = getString(LoginFeaturesFragment.LOGIN_FEATURE_TITLE)
            loginFeatureDesc = getString(LoginFeaturesFragment.LOGIN_FEATURE_DESC)
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_login_heading, container, false)

        val imageViewFeature = rootView.findViewById<ImageView>(R.id.image_view_feature_graphic)
        // A position outside 0 to 3 sets no image, so the view keeps whatever the layout defines.
        when(loginFeaturesPosition) {
            0 -> imageViewFeature.setImageResource(iconList[0])
            1 -> imageViewFeature.setImageResource(iconList[1])
            2 -> imageViewFeature.setImageResource(iconList[2])
            3 -> imageViewFeature.setImageResource(iconList[3])
        }

        val textViewTitle = rootView.findViewById<TextView>(R.id.text_view_item_title)
        textViewTitle.text = loginFeatureTitle

        val textViewDesc = rootView.findViewById<TextView>(R.id.text_view_item_desc)
        textViewDesc.text = loginFeatureDesc

        return rootView
    }

    companion object {
        /**
         * These keys are shared by newInstance and onCreate; renaming a key on only one side
         * breaks the lookup and leaves the default values in place.
         */
        const val LOGIN_FEATURE_POSITION = "LOGIN_FEATURE_POSITION"

        const val LOGIN_FEATURE_TITLE = "LOGIN_FEATURE_TITLE"

        const val LOGIN_FEATURE_DESC = "LOGIN_FEATURE_DESC"

        /**
         * The fragment is created by class name through its no-argument constructor, and the
         * arguments are attached before it is returned.
         */
        fun newInstance(context: Context, loginFeaturePosition: Int, loginFeatureTitle: String, loginFeatureDesc: String) =
            (Fragment.instantiate(context, LoginFeaturesFragment::class.java.name) as LoginFeaturesFragment)
                .apply {
                    arguments = Bundle().apply {
                        putInt(LOGIN_FEATURE_POSITION, loginFeaturePosition)
                        putString(LOGIN_FEATURE_TITLE, loginFeatureTitle)
                        putString(LOGIN_FEATURE_DESC, loginFeatureDesc)
                    }
                }


    }
}
