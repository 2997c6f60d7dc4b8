/*
 * Fills the user profile screen from data the host's activity already holds, and does nothing if
 * that activity is destroyed. If the activity still reports isLoading or has no user, it shows a
 * failure toast and finishes the activity. Otherwise it binds the picture, names, bio and counts,
 * and rings the picture frame when a story reel has items. It then shows a block reason, a grid of
 * most-liked posts, or nothing for private accounts. After that it renders three statistics from
 * their status values. Finally it hides the progress bar and reveals the content.
 */
package app.ui.callbacks

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tech.analytics.models.ProfileBlockReason
import com.tech.analytics.models.UserStatistics.StatisticStatus
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.adapter.UserMediaAdapter
import app.common.CountFormatter
import app.util.Utilities
import java.text.DecimalFormat

internal class UserProfileRefreshTask(val profileHost: UserProfileHost): Runnable {
    override fun run() {
        if (!profileHost.activity.isDestroyed) {
            val activity = profileHost.activity

            // An unfinished load is treated the same as a missing user. The return stops every
            // binding step below from running against an activity that is closing.
            if (activity.isLoading || activity.user == null) {
                Utilities.showToast(activity, R.string.failed_to_load_profile, Toast.LENGTH_SHORT)

                activity.finish()

                return
            }

            // Picasso loads the picture asynchronously with no callback, so the rest of the screen
            // is bound without waiting for the image.
            Picasso.get().load(activity.user?.profilePicUrl).into(activity.findViewById<ImageView>(R.id.image_view_user_picture), null)
            activity.findViewById<TextView>(R.id.text_view_user_name).text = activity.user?.username
            activity.findViewById<TextView>(R.id.text_view_user_full_name).text = activity.user?.fullName
            activity.findViewById<TextView>(R.id.text_view_user_bio).text = activity.user?.biography
            // The follower and following counts are passed to CountFormatter as they are, possibly
            // null, rather than being printed raw.
            activity.findViewById<AppCompatTextView>(R.id.text_view_followers_count).text =
                CountFormatter.formatCount(activity.user?.followerCount)
            activity.findViewById<AppCompatTextView>(R.id.text_view_following_count).text =
                CountFormatter.formatCount(activity.user?.followingCount)

            // This is called after the count text is assigned, once for each count view, with the
            // same mode string.
            Utilities.addExtraPaddingForObliqueFontStyle(
                activity.findViewById<AppCompatTextView>(R.id.text_view_followers_count),
                "expand"
            )
            Utilities.addExtraPaddingForObliqueFontStyle(
                activity.findViewById<AppCompatTextView>(R.id.text_view_following_count),
                "expand"
            )

            // A reel with at least one item gives the picture frame the circle_inactive
            // background. A null reel, or one with zero items, clears the background. When
            // storyReel is set, its items list must be non-null.
            if (activity.storyReel != null) {
                if (activity.storyReel?.items?.size!! > 0) {
                    activity.findViewById<FrameLayout>(R.id.frame_layout_user_picture)
                        .background = activity.getDrawable(R.drawable.circle_inactive)
                } else {
                    activity.findViewById<FrameLayout>(R.id.frame_layout_user_picture)
                        .background = null
                }
            } else {
                activity.findViewById<FrameLayout>(R.id.frame_layout_user_picture)
                    .background = null
            }

            // Private accounts whose posts can't be read leave the reason text and the media grid untouched here.
            if (activity.isPrivateAccount) {

            } else if (activity.mostLikedPosts?.blockReason != null) {
                // Each of the four known reasons writes its own message into text_view_reason. Any
                // other reason leaves that text as it was.
                when (activity.mostLikedPosts?.blockReason!!) {
                    ProfileBlockReason.blockedByYou -> {
                        activity.findViewById<TextView>(R.id.text_view_reason).text = activity.getString(R.string.you_already_blocked_this_user)
                    }
                    ProfileBlockReason.blockedYou -> {
                        activity.findViewById<TextView>(R.id.text_view_reason).text = activity.getString(R.string.you_are_blocked_from_the_user)
                    }
                    ProfileBlockReason.deactivated -> {
                        activity.findViewById<TextView>(R.id.text_view_reason).text = activity.getString(R.string.this_account_has_been_deactivated)
                    }
                    ProfileBlockReason.privateText -> {
                        activity.findViewById<TextView>(R.id.text_view_reason).text = activity.getString(R.string.this_account_is_private)
                    }
                    else -> {

                    }
                }

                // The empty-list layout is shown for every non-null block reason, including ones
                // that got no message.
                activity.findViewById<LinearLayout>(R.id.linear_layout_empty_list).visibility =
                    View.VISIBLE
            } else {
                // The grid is built only when mostLikedPosts has a non-empty mediaItems list.
                // Otherwise the recycler keeps whatever layout manager and adapter it had before.
                if (activity.mostLikedPosts != null) {
                    if (activity.mostLikedPosts?.mediaItems != null) {
                        if (activity.mostLikedPosts?.mediaItems!!.isNotEmpty()) {
                            // This makes three columns. A new layout manager and adapter are
                            // created on each run, replacing any left from an earlier refresh.
                            val gridLayoutManager = GridLayoutManager(activity, 3)
                            activity.findViewById<RecyclerView>(R.id.recycler_view_self_user_media).layoutManager =
                                gridLayoutManager
                            activity.findViewById<RecyclerView>(R.id.recycler_view_self_user_media).adapter =
                                UserMediaAdapter(activity.mostLikedPosts?.mediaItems!!)
                            activity.findViewById<RecyclerView>(R.id.recycler_view_self_user_media).visibility =
                                View.VISIBLE
                        }
                    }
                }
            }

            // The statistics are read into a local so the null check holds for the whole block.
            // Null statistics leave all three statistic views untouched.
            val statisticsModel = activity.statistics

            if (statisticsModel != null) {
                // A null status shows not_calculated. Otherwise the status chooses the formatted
                // value, not_available (for both noData and notApplicable) or unknown. Average
                // likes and follower ratio follow the same pattern.
                if (statisticsModel.engagementRateStatus != null) {
                    if (statisticsModel.engagementRateStatus != null) {
                        when (statisticsModel.engagementRateStatus!!) {
                            StatisticStatus.available -> {
                                // The rate is formatted to two decimals before it goes into the
                                // pure_rate string; for example, 3.456 becomes 3.46. DecimalFormat
                                // built from a pattern uses the default locale's symbols, so the
                                // separator may be a comma.
                                activity.findViewById<TextView>(R.id.text_view_engagement_rate).text =
                                    String.format(
                                        activity.getString(R.string.pure_rate),
                                        DecimalFormat("0.00").format(
                                            statisticsModel.engagementRate
                                        )
                                    )
                            }
                            StatisticStatus.noData -> {
                                activity.findViewById<TextView>(R.id.text_view_engagement_rate).text =
                                    activity.getString(R.string.not_available)
                            }
                            StatisticStatus.notApplicable -> {
                                activity.findViewById<TextView>(R.id.text_view_engagement_rate).text =
                                    activity.getString(R.string.not_available)
                            }
                            StatisticStatus.unknown -> {
                                activity.findViewById<TextView>(R.id.text_view_engagement_rate).text =
                                    activity.getString(R.string.unknown)
                            }
                        }
                    }
                } else {
                    activity.findViewById<TextView>(R.id.text_view_engagement_rate).text =
                        activity.getString(R.string.not_calculated)
                }

                if (statisticsModel.averageLikesStatus != null) {
                    when (statisticsModel.averageLikesStatus!!) {
                        StatisticStatus.available -> {
                            // Average likes go through toInt, which drops any fractional part of a
                            // floating value; for example, 1234.9 is formatted as 1234.
                            activity.findViewById<TextView>(R.id.text_view_average_likes).text =
                                CountFormatter.formatCount(statisticsModel.averageLikes?.toInt())
                        }
                        StatisticStatus.noData -> {
                            activity.findViewById<TextView>(R.id.text_view_average_likes).text =
                                activity.getString(R.string.not_available)
                        }
                        StatisticStatus.notApplicable -> {
                            activity.findViewById<TextView>(R.id.text_view_average_likes).text =
                                activity.getString(R.string.not_available)
                        }
                        StatisticStatus.unknown -> {
                            activity.findViewById<TextView>(R.id.text_view_average_likes).text =
                                activity.getString(R.string.unknown)
                        }
                    }
                } else {
                    activity.findViewById<TextView>(R.id.text_view_average_likes).text =
                        activity.getString(R.string.not_calculated)
                }

                if (statisticsModel.followerRatioStatus != null) {
                    when (statisticsModel.followerRatioStatus!!) {
                        StatisticStatus.available -> {
                            // When the status is available but the ratio is null, the view keeps
                            // its previous text.
                            if (statisticsModel.followerRatio != null) {
                                // Ratios up to and including 100 show with two decimals, so 12.5
                                // becomes 12.50. Anything larger shows the fixed text +100, so a
                                // ratio of 250 displays as +100.
                                if (statisticsModel.followerRatio!!.toDouble() <= 100) {
                                    activity.findViewById<TextView>(R.id.text_view_follower_ration).text =
                                        DecimalFormat("0.00").format(
                                            statisticsModel.followerRatio!!.toDouble()
                                        )
                                } else {
                                    activity.findViewById<TextView>(R.id.text_view_follower_ration).text =
                                        String.format("+100")
                                }
                            }
                        }
                        StatisticStatus.noData -> {
                            activity.findViewById<TextView>(R.id.text_view_follower_ration).text =
                                activity.getString(R.string.not_available)
                        }
                        StatisticStatus.notApplicable -> {
                            activity.findViewById<TextView>(R.id.text_view_follower_ration).text =
                                activity.getString(R.string.not_available)
                        }
                        StatisticStatus.unknown -> {
                            activity.findViewById<TextView>(R.id.text_view_follower_ration).text =
                                activity.getString(R.string.unknown)
                        }
                    }
                } else {
                    activity.findViewById<TextView>(R.id.text_view_follower_ration).text =
                        activity.getString(R.string.not_calculated)
                }
            }

            // This runs after every bind that got past the early return, whether or not statistics
            // or posts were present.
            activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            activity.findViewById<AppBarLayout>(R.id.app_bar_layout).visibility = View.VISIBLE
            // The media list becomes visible here even when no adapter was set, such as for
            // private or blocked profiles.
            activity.findViewById<RecyclerView>(R.id.recycler_view_self_user_media).visibility =
                View.VISIBLE
        }
    }
}
