/*
 * Turns taps on a subscription options screen into changes on SubscriptionNewOptionsActivity. Each
 * listener gets an integer kind at construction, and that kind fixes what it does. Kind 0 closes
 * the screen, and kinds 1 and 2 either purchase or first call initIAB. Kinds 3–5 drive a
 * three-item horizontal picker and kinds 6–8 a three-item vertical one. Each picker keeps its
 * selection in three boolean flags on the activity plus selectedSKUId, and redraws its containers
 * from those flags. A tap on an item that is already selected forwards to that picker's purchase
 * button, so choosing and buying share one flow.
 */
package com.tech.analytics.activity

import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.tech.analytics.R

/**
 * Holds no state of its own: every read and write goes through the activity reference. Listeners
 * built with different kinds for the same activity therefore share its selection fields. Kinds
 * outside 0–8 make a click do nothing.
 */
class OptionSelectClickListener(
    private val kind: Int,
    private val activity: SubscriptionNewOptionsActivity
) : View.OnClickListener {
    /**
     * v is never read, so the outcome depends only on kind and the activity's current fields at
     * the moment of the click.
     */
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                activity.finish()
            }
            // While mHelper is still null the click calls initIAB(true) and does not reach
            // onSubscriptionPurchaseClicked on that path. Once mHelper is non-null it goes
            // straight to onSubscriptionPurchaseClicked.
            1 -> {
                if (activity.mHelper == null) {
                    activity.initIAB(true)
                } else {
                    activity.onSubscriptionPurchaseClicked()
                }
            }
            // Identical to kind 1 step for step.
            2 -> {
                if (activity.mHelper == null) {
                    activity.initIAB(true)
                } else {
                    activity.onSubscriptionPurchaseClicked()
                }
            }
            // Left item of the horizontal picker, backed by products[0]. Example with all flags
            // false: the first tap leaves isLeft false at the check, so the else branch highlights
            // the left container and sets isLeft. A second tap finds isLeft true and clicks the
            // purchase button. If the middle item is tapped in between, it clears isLeft, so
            // returning to the left item selects it again rather than buying.
            3 -> {
                // Written before the flag check, so the selecting tap and the buying tap both
                // leave selectedSKUId on this product before performClick runs the purchase
                // button's listener. activity.products must hold at least one entry here, two for
                // kind 4 and three for kind 5.
                activity.selectedSKUId = activity.products[0].productId
                // Clearing the other two flags first keeps at most one horizontal flag true. That
                // lets the check below tell a repeat tap on this item from a change of choice.
                activity.isMiddleHorizontalSubItemSelected = false
                activity.isRightHorizontalSubItemSelected = false
                if (activity.isLeftHorizontalSubItemSelected) {
                    // performClick runs the horizontal purchase button's click handling
                    // immediately, with no highlight change in this branch.
                    activity.findViewById<Button>(R.id.button_purchase_sub_opt_horizontal)
                        .performClick()
                } else {
                    // The three backgrounds set below mirror the three flags: one selected
                    // drawable and two unselected.
                    activity.isLeftHorizontalSubItemSelected = true
                    activity.findViewById<LinearLayout>(R.id.container_sub_left_horizontal)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_selected_horizontal)
                    activity.findViewById<LinearLayout>(R.id.container_sub_middle_horizontal)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                    activity.findViewById<LinearLayout>(R.id.container_sub_right_horizontal)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                    // The tag label reads from subscriptionUIModel.optionsPage.products, a
                    // separate list from activity.products. It is filled and shown only when that
                    // list exists, is non-empty and its matching entry has a non-null tag. In
                    // every other case it is set INVISIBLE, which still keeps its layout space.
                    if (activity.subscriptionUIModel.optionsPage.products != null){
                        if (activity.subscriptionUIModel.optionsPage.products!!.isNotEmpty()) {
                            if (activity.subscriptionUIModel.optionsPage.products!![0].tag != null) {
                                activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_left_horizontal)
                                    .text = activity.subscriptionUIModel.optionsPage.products!![0].tag
                                activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_left_horizontal)
                                    .visibility =
                                    View.VISIBLE
                            } else {
                                activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_left_horizontal)
                                    .visibility =
                                    View.INVISIBLE
                            }
                        }else{
                            activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_left_horizontal)
                                .visibility =
                                View.INVISIBLE
                        }
                    }else{
                        activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_left_horizontal)
                            .visibility =
                            View.INVISIBLE
                    }
                    // Only the selected item's tag label can be visible, so the other two labels
                    // are hidden whatever their tags hold.
                    activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_middle_horizontal)
                        .visibility =
                        View.INVISIBLE
                    activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_right_horizontal)
                        .visibility =
                        View.INVISIBLE
                }
            }
            // Middle horizontal item, backed by products[1]. It follows the same select-then-buy
            // flow as kind 3, using the middle container and the middle tag label.
            4 -> {
                activity.selectedSKUId = activity.products[1].productId
                activity.isLeftHorizontalSubItemSelected = false
                activity.isRightHorizontalSubItemSelected = false
                if (activity.isMiddleHorizontalSubItemSelected) {
                    activity.findViewById<Button>(R.id.button_purchase_sub_opt_horizontal)
                        .performClick()
                } else {
                    activity.isMiddleHorizontalSubItemSelected = true
                    activity.findViewById<LinearLayout>(R.id.container_sub_left_horizontal)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                    activity.findViewById<LinearLayout>(R.id.container_sub_middle_horizontal)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_selected_horizontal)
                    activity.findViewById<LinearLayout>(R.id.container_sub_right_horizontal)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                    // Same three-level check as for the left item, reading entry 1 of the model
                    // list for the middle label.
                    if (activity.subscriptionUIModel.optionsPage.products != null){
                        if (activity.subscriptionUIModel.optionsPage.products!!.isNotEmpty()) {
                            if (activity.subscriptionUIModel.optionsPage.products!![1].tag != null) {
                                activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_middle_horizontal)
                                    .text = activity.subscriptionUIModel.optionsPage.products!![1].tag
                                activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_middle_horizontal)
                                    .visibility =
                                    View.VISIBLE
                            } else {
                                activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_middle_horizontal)
                                    .visibility =
                                    View.INVISIBLE
                            }
                        }else{
                            activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_middle_horizontal)
                                .visibility =
                                View.INVISIBLE
                        }
                    }else{
                        activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_middle_horizontal)
                            .visibility =
                            View.INVISIBLE
                    }
                    // The left and right labels are hidden so the middle one is the only tag that
                    // can show.
                    activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_left_horizontal)
                        .visibility =
                        View.INVISIBLE
                    activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_right_horizontal)
                        .visibility =
                        View.INVISIBLE
                }
            }
            // Right horizontal item, backed by products[2]. It mirrors kind 3 with the right
            // container, the right tag label and entry 2 of the model list.
            5 -> {
                activity.selectedSKUId = activity.products[2].productId
                activity.isLeftHorizontalSubItemSelected = false
                activity.isMiddleHorizontalSubItemSelected = false
                if (activity.isRightHorizontalSubItemSelected) {
                    activity.findViewById<Button>(R.id.button_purchase_sub_opt_horizontal)
                        .performClick()
                } else {
                    activity.isRightHorizontalSubItemSelected = true
                    activity.findViewById<LinearLayout>(R.id.container_sub_left_horizontal)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                    activity.findViewById<LinearLayout>(R.id.container_sub_middle_horizontal)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                    activity.findViewById<LinearLayout>(R.id.container_sub_right_horizontal)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_selected_horizontal)
                    // Same three-level check, reading entry 2 of the model list for the right
                    // label.
                    if (activity.subscriptionUIModel.optionsPage.products != null){
                        if (activity.subscriptionUIModel.optionsPage.products!!.isNotEmpty()) {
                            if (activity.subscriptionUIModel.optionsPage.products!![2].tag != null) {
                                activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_right_horizontal)
                                    .text = activity.subscriptionUIModel.optionsPage.products!![2].tag
                                activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_right_horizontal)
                                    .visibility =
                                    View.VISIBLE
                            } else {
                                activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_right_horizontal)
                                    .visibility =
                                    View.INVISIBLE
                            }
                        }else{
                            activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_right_horizontal)
                                .visibility =
                                View.INVISIBLE
                        }
                    }else{
                        activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_right_horizontal)
                            .visibility =
                            View.INVISIBLE
                    }
                    activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_left_horizontal)
                        .visibility =
                        View.INVISIBLE
                    activity.findViewById<AppCompatTextView>(R.id.text_view_sub_tag_middle_horizontal)
                        .visibility =
                        View.INVISIBLE
                }
            }
            // Top item of the vertical picker, backed by products[0]. It uses the same
            // select-then-buy flow with its own three flags and button_purchase_sub_opt_vertical.
            // Only backgrounds change here; no tag labels are touched.
            6 -> {
                activity.selectedSKUId = activity.products[0].productId
                activity.isMiddleVerticalSubItemSelected = false
                activity.isBottomVerticalSubItemSelected = false
                // The vertical flags are separate from the horizontal ones, so choosing in one
                // picker does not clear the other. Both pickers write the same selectedSKUId, so
                // the last tap on either one decides its value.
                if (activity.isTopVerticalSubItemSelected) {
                    activity.findViewById<Button>(R.id.button_purchase_sub_opt_vertical)
                        .performClick()
                } else {
                    activity.isTopVerticalSubItemSelected = true
                    // The selected background uses the vertical drawable, while the unselected
                    // drawable is shared with the horizontal picker.
                    activity.findViewById<ConstraintLayout>(R.id.container_sub_top_vertical)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_selected_vertical)
                    activity.findViewById<ConstraintLayout>(R.id.container_sub_middle_vertical)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                    activity.findViewById<ConstraintLayout>(R.id.container_sub_bottom_vertical)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                }
            }
            // Middle vertical item, backed by products[1]; same steps as kind 6, with the middle
            // container highlighted.
            7 -> {
                activity.selectedSKUId = activity.products[1].productId
                activity.isTopVerticalSubItemSelected = false
                activity.isBottomVerticalSubItemSelected = false
                if (activity.isMiddleVerticalSubItemSelected) {
                    activity.findViewById<Button>(R.id.button_purchase_sub_opt_vertical)
                        .performClick()
                } else {
                    activity.isMiddleVerticalSubItemSelected = true
                    activity.findViewById<ConstraintLayout>(R.id.container_sub_top_vertical)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                    activity.findViewById<ConstraintLayout>(R.id.container_sub_middle_vertical)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_selected_vertical)
                    activity.findViewById<ConstraintLayout>(R.id.container_sub_bottom_vertical)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                }
            }
            // Bottom vertical item, backed by products[2]; same steps as kind 6, with the bottom
            // container highlighted.
            8 -> {
                activity.selectedSKUId = activity.products[2].productId
                activity.isTopVerticalSubItemSelected = false
                activity.isMiddleVerticalSubItemSelected = false
                if (activity.isBottomVerticalSubItemSelected) {
                    activity.findViewById<Button>(R.id.button_purchase_sub_opt_vertical)
                        .performClick()
                } else {
                    activity.isBottomVerticalSubItemSelected = true
                    activity.findViewById<ConstraintLayout>(R.id.container_sub_top_vertical)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                    activity.findViewById<ConstraintLayout>(R.id.container_sub_middle_vertical)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_unselected)
                    activity.findViewById<ConstraintLayout>(R.id.container_sub_bottom_vertical)
                        .background =
                        activity.getDrawable(R.drawable.bg_sub_option_selected_vertical)
                }
            }
        }
    }
}
