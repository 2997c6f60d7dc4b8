/*
 * Renders a log of follow, unfollow, like and comment events between two users as RecyclerView
 * rows. The adapter holds the list of SuperFollowEventListItem values. While auto-scroll is on it
 * reports a fixed row count and maps each position back into that list by remainder.
 * ViewHolder.bindItem fills each row by event type: it loads both profile pictures and the first
 * media thumbnail with Picasso, then builds a styled description in which makeSectionsOfTextBold
 * makes the two names bold and tappable and makeTextColored styles the appended time text. Tapping
 * a name goes through navigateToUserProfile, and tapping the thumbnail opens an image or video
 * activity with the post's details.
 */
package com.tech.analytics.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.tech.analytics.R
import com.tech.analytics.activity.GenericPostImageViewActivity
import com.tech.analytics.activity.GenericPostVideoPlayerActivity
import com.tech.analytics.activity.UserProfileActivity
import com.tech.analytics.activity.UserSelfProfileActivity

import app.analytics.data.SessionPrefs
import com.tech.analytics.models.LogEvent
import com.tech.analytics.models.LogEvent.EventType
import com.tech.analytics.models.MediaItem
import com.tech.analytics.models.MediaList
import com.tech.analytics.models.SuperFollowEventListItem
import com.tech.analytics.models.UserProfile
import app.util.Utilities

import java.util.Locale

/**
 * items is read on every count and bind, so replacing or changing it affects the next layout pass.
 * isAutoScrollRunning only switches getItemCount between the real size and the fixed looping
 * count.
 */
class SuperFollowLogAdapter(
    var items : MutableList<SuperFollowEventListItem>, private var isAutoScrollRunning: Boolean ) :
    RecyclerView.Adapter<SuperFollowLogAdapter.ViewHolder>() {

    /**
     * Caches no view references: every bind looks its views up by id in itemView, so each bind
     * must reset any state a previous item left behind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Builds a SpannableStringBuilder from text. If textToBold1 is found in it (first match,
         * compared in lowercase), that range gets a bold StyleSpan and a click span for user1.
         * textToBold2 is found by its last match and gets the same spans for user2. A name that is
         * blank or not found is left unstyled, so the result carries zero, one or two styled
         * ranges.
         */
        private fun makeSectionsOfTextBold(text: String, textToBold1: String, textToBold2: String,
                                           user1: UserProfile,  user2: UserProfile, mContext : Context): SpannableStringBuilder {

            // Each span captures its own user, so a tap on either name opens that user's profile
            // through navigateToUserProfile using the context passed in.
            val user1ClickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    navigateToUserProfile(mContext, user1.pk)
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // The super call applies the usual link colour and underline; clearing the
                    // underline afterwards keeps the colour but drops the line.
                    ds.isUnderlineText = false
                }
            }
            // Kept separate from the first span so that each range carries its own user pk.
            val user2ClickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    navigateToUserProfile(mContext, user2.pk)
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            val spannableStringBuilder = SpannableStringBuilder()
            spannableStringBuilder.append(text)
            val lowerCase : String = text.lowercase(Locale.getDefault())

            if (textToBold1.isNotEmpty()) {

                // Trim surrounding whitespace to skip blank sections
                var startIndex: Int = 0
                var endIndex: Int = textToBold1.length - 1
                var startFound = false

                // Worked example for " Ann ": index 0 is a space (code 32), so startIndex becomes
                // 1; 'A' sets startFound; then index 4 is a space, so endIndex becomes 3; 'n' ends
                // the loop, leaving the range 1..3, "Ann". For an all-blank name such as "  ",
                // startIndex passes endIndex and the loop ends with an empty range.
                while (startIndex <= endIndex) {

                    val checkValue = if (!startFound) textToBold1[startIndex].code <= 32 else textToBold1[endIndex].code <= 32

                    if (!startFound) {
                        if (!checkValue) {
                            startFound = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!checkValue) {
                            break
                        }
                        endIndex--
                    }
                }

                // The trimmed range only decides whether to go on; the search below still uses the
                // full, untrimmed name.
                if (textToBold1.subSequence(startIndex, endIndex + 1).toString() != "") {

                    val timeStampLowerCase : String = textToBold1.lowercase(Locale.getDefault())
                    // Both sides are already lowercased, so the search is case-insensitive even
                    // though ignoreCase is false. Only the first match is used.
                    val startIndexTimeStamp : Int = lowerCase.indexOf(timeStampLowerCase, 0, false)
                    // End is exclusive. For a lowercased text "ann and bob" and the name "Ann",
                    // the start is 0 and the end is 3.
                    val endIndexTimeStamp : Int = timeStampLowerCase.length + startIndexTimeStamp

                    // indexOf returns -1 when the name is missing from the text, and then neither
                    // span is set.
                    if (startIndexTimeStamp >= 0 && endIndexTimeStamp >= 0) {

                        spannableStringBuilder.setSpan(StyleSpan(1), startIndexTimeStamp, endIndexTimeStamp, 0)
                        // Exclusive at both ends, so text appended later at the end of the
                        // builder, such as the time, does not join this link.
                        spannableStringBuilder.setSpan(user1ClickableSpan, startIndexTimeStamp, endIndexTimeStamp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }

            // Using the last match keeps the two ranges apart when both names are equal: for "sam
            // and sam", the first name gets 0..3 and the second gets 8..11.
            if (textToBold2.isNotEmpty()) {

                // Trim surrounding whitespace to skip blank sections
                var startIndex: Int = 0
                var endIndex: Int = textToBold2.length - 1
                var startFound = false

                while (startIndex <= endIndex) {

                    val checkValue = if (!startFound) textToBold2[startIndex].code <= 32 else textToBold2[endIndex].code <= 32

                    if (!startFound) {
                        if (!checkValue) {
                            startFound = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!checkValue) {
                            break
                        }
                        endIndex--
                    }
                }

                if (textToBold2.subSequence(startIndex, endIndex + 1).toString() != "") {

                    val timeStampLowerCase : String = textToBold2.lowercase(Locale.getDefault())
                    // The second name follows the first in every event text, so its last match is
                    // taken.
                    val startIndexTimeStamp : Int = lowerCase.lastIndexOf(timeStampLowerCase)
                    val endIndexTimeStamp : Int = timeStampLowerCase.length + startIndexTimeStamp

                    if (startIndexTimeStamp >= 0 && endIndexTimeStamp >= 0) {

                        spannableStringBuilder.setSpan(StyleSpan(1), startIndexTimeStamp, endIndexTimeStamp, 0)
                        spannableStringBuilder.setSpan(user2ClickableSpan, startIndexTimeStamp, endIndexTimeStamp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            // The caller appends more text after this builder, so its spans stay at the name
            // positions.
            return spannableStringBuilder
        }

        /**
         * Returns textToColored with a colour span and a size span. It searches the text within
         * itself, so any non-blank text is found at index 0 and both spans cover the whole string.
         * Blank text is returned unstyled.
         */
        private fun makeTextColored(textToColored : String): SpannableStringBuilder {

            val spannableStringBuilder = SpannableStringBuilder()
            spannableStringBuilder.append(textToColored)
            val lowerCase : String = textToColored.lowercase(Locale.getDefault())

            if (textToColored.isNotEmpty()) {

                // Trim surrounding whitespace to skip blank text
                var startIndex: Int = 0
                var endIndex: Int = textToColored.length - 1
                var startFound = false

                while (startIndex <= endIndex) {

                    val checkValue = if (!startFound) textToColored[startIndex].code <= 32 else textToColored[endIndex].code <= 32

                    if (!startFound) {
                        if (!checkValue) {
                            startFound = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!checkValue) {
                            break
                        }
                        endIndex--
                    }
                }

                if (textToColored.subSequence(startIndex, endIndex + 1).toString() != "") {

                    val timeStampLowerCase : String = textToColored.lowercase(Locale.getDefault())
                    // Searching a string for itself gives 0. For "2h", the start is 0 and the end
                    // is 2.
                    val startIndexTimeStamp : Int = lowerCase.lastIndexOf(timeStampLowerCase, ignoreCase = false)
                    val endIndexTimeStamp : Int = timeStampLowerCase.length + startIndexTimeStamp

                    if (startIndexTimeStamp >= 0 && endIndexTimeStamp >= 0) {

                        // Equal red, green and blue components give a grey. The size span draws
                        // the text at 0.9 times the TextView's size. Both spans are inclusive at
                        // their ends.
                        spannableStringBuilder.setSpan(ForegroundColorSpan(Color.rgb(105, 105, 105)), startIndexTimeStamp, endIndexTimeStamp, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        spannableStringBuilder.setSpan(RelativeSizeSpan(0.9f), startIndexTimeStamp, endIndexTimeStamp, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                }
            }
            return spannableStringBuilder
        }

        /**
         * Opens the own-profile screen when pk matches the session's stored user pk, and the
         * general profile screen otherwise, including when no session pk is available.
         */
        private fun navigateToUserProfile(mContext: Context, pk : Long) {

            val selfUserPk = SessionPrefs.getUserPk()
            if (selfUserPk == null || selfUserPk != pk) {

                val intent = Intent(mContext, UserProfileActivity::class.java)
                // The two screens read different extra keys, "user_pk" and "self_user_pk", so each
                // intent must use the key its activity expects.
                intent.putExtra("user_pk", pk)
                mContext.startActivity(intent)
            } else {

                val intent = Intent(mContext, UserSelfProfileActivity::class.java)
                intent.putExtra("self_user_pk", pk)
                mContext.startActivity(intent)
            }
        }

        /**
         * Fills one row from an item that may be null. It first resets visibility and text, then
         * fills the row by event type, and finally attaches a thumbnail click listener. A null
         * item, a null event or an unlisted type reaches the else branch, which hides the row's
         * content.
         */
        fun bindItem(eventListItem : SuperFollowEventListItem?) {

            // LinkMovementMethod is what lets the ClickableSpans in the description receive taps;
            // the transparent highlight hides the colour that would otherwise flash over a tapped
            // name.
            itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).movementMethod = LinkMovementMethod.getInstance()
            itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).highlightColor = Color.TRANSPARENT
            // A recycled row may have been hidden by the else branch for an earlier item, so both
            // views are made visible again before the type decides.
            itemView.findViewById<ConstraintLayout>(R.id.profile_picture_container).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).visibility = View.VISIBLE
            // Cleared first, so a row without both names does not keep the previous event's text.
            itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).text = ""

            when (eventListItem?.event?.type) {

                EventType.startedFollow -> {

                    // The when only matched because the chain above produced a non-null type, so
                    // these non-null assertions hold.
                    val event = eventListItem!!.event!!
                    // In the started, liked and commented branches, the actor fills the first
                    // picture slot and comes first in the text. In the hasBeen and received
                    // branches, the target does, and the actor moves to the second slot.
                    Picasso.get().load(event.actor.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_super_followed_user),
                        null)
                    Picasso.get().load(event.target.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_event_user),
                        null)
                    val eventTime = Utilities.getEventTimeText(itemView.context, event.timestamp)
                    // If either full name is null, the description stays empty for this item.
                    if (event.actor.fullName != null && event.target.fullName != null) {

                        // The string resource takes the two names as its first and second format
                        // arguments, in the order passed here.
                        val formattedText = String.format(itemView.context.getString(R.string.super_follow_event_started_follow), event.actor.fullName, event.target.fullName)
                        val spannableStringBuilder = makeSectionsOfTextBold(formattedText, event.actor.fullName, event.target.fullName, event.actor, event.target,
                            itemView.context)
                        // The time goes after a single space with its own spans, so the builder
                        // ends up as: names sentence, space, styled time.
                        spannableStringBuilder.append(" ").append(makeTextColored(eventTime))
                        itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).text = spannableStringBuilder
                    }

                    // The thumbnail shows only when the event has at least one media item.
                    // Otherwise it is set to GONE, so a recycled row does not keep the previous
                    // event's image.
                    if (event.media?.media?.isNotEmpty() == true) {

                        val mediaList: MediaList? = event.media
                        // The media check above already proved the list non-null and non-empty, so
                        // taking element 0 here cannot fail.
                        val mediaItem: MediaItem = mediaList!!.media[0]
                        val imageUrl: String? = mediaItem.image.url
                        Picasso.get().load(imageUrl).into(itemView.findViewById<ImageView>(R.id.image_view_thumbnail), null)
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.GONE
                    }
                }
                // Same layout as startedFollow but with the unfollow string resource.
                EventType.startedUnfollow -> {

                    val event = eventListItem!!.event!!
                    Picasso.get().load(event.actor.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_super_followed_user),
                        null)
                    Picasso.get().load(event.target.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_event_user),
                        null)
                    val eventTime = Utilities.getEventTimeText(itemView.context, event.timestamp)
                    if (event.actor.fullName != null && event.target.fullName != null) {

                        val formattedText = String.format(itemView.context.getString(R.string.super_follow_event_started_unfollow), event.actor.fullName, event.target.fullName)
                        val spannableStringBuilder = makeSectionsOfTextBold(formattedText, event.actor.fullName, event.target.fullName, event.actor, event.target,
                            itemView.context)
                        spannableStringBuilder.append(" ").append(makeTextColored(eventTime))
                        itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).text = spannableStringBuilder
                    }

                    if (event.media?.media?.isNotEmpty() == true) {

                        val mediaList: MediaList? = event.media
                        val mediaItem: MediaItem = mediaList!!.media[0]
                        val imageUrl: String? = mediaItem.image.url
                        Picasso.get().load(imageUrl).into(itemView.findViewById<ImageView>(R.id.image_view_thumbnail), null)
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.GONE
                    }
                }
                // Roles are reversed: the target is the subject, so the started_follow string is
                // reused with the target's name first. The click spans follow that order, so the
                // first name opens the target's profile.
                EventType.hasBeenFollowed -> {

                    val event = eventListItem!!.event!!
                    Picasso.get().load(event.target.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_super_followed_user),
                        null)
                    Picasso.get().load(event.actor.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_event_user),
                        null)
                    val eventTime = Utilities.getEventTimeText(itemView.context, event.timestamp)
                    if (event.actor.fullName != null && event.target.fullName != null) {

                        val formattedText = String.format(itemView.context.getString(R.string.super_follow_event_started_follow), event.target.fullName, event.actor.fullName)
                        val spannableStringBuilder = makeSectionsOfTextBold(formattedText, event.target.fullName, event.actor.fullName, event.target, event.actor,
                            itemView.context)
                        spannableStringBuilder.append(" ").append(makeTextColored(eventTime))
                        itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).text = spannableStringBuilder
                    }

                    if (event.media?.media?.isNotEmpty() == true) {

                        val mediaList: MediaList? = event.media
                        val mediaItem: MediaItem = mediaList!!.media[0]
                        val imageUrl: String? = mediaItem.image.url
                        Picasso.get().load(imageUrl).into(itemView.findViewById<ImageView>(R.id.image_view_thumbnail), null)
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.GONE
                    }
                }
                // Reversed roles as in hasBeenFollowed, with the unfollow string resource.
                EventType.hasBeenUnfollowed -> {

                    val event = eventListItem!!.event!!
                    Picasso.get().load(event.target.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_super_followed_user),
                        null)
                    Picasso.get().load(event.actor.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_event_user),
                        null)
                    val eventTime = Utilities.getEventTimeText(itemView.context, event.timestamp)
                    if (event.actor.fullName != null && event.target.fullName != null) {

                        val formattedText = String.format(itemView.context.getString(R.string.super_follow_event_started_unfollow), event.target.fullName, event.actor.fullName)
                        val spannableStringBuilder = makeSectionsOfTextBold(formattedText, event.target.fullName, event.actor.fullName, event.target, event.actor,
                            itemView.context)
                        spannableStringBuilder.append(" ").append(makeTextColored(eventTime))
                        itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).text = spannableStringBuilder
                    }

                    if (event.media?.media?.isNotEmpty() == true) {

                        val mediaList: MediaList? = event.media
                        val mediaItem: MediaItem = mediaList!!.media[0]
                        val imageUrl: String? = mediaItem.image.url
                        Picasso.get().load(imageUrl).into(itemView.findViewById<ImageView>(R.id.image_view_thumbnail), null)
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.GONE
                    }
                }
                // Actor first, as in startedFollow, with the liked string resource.
                EventType.liked -> {

                    val event = eventListItem!!.event!!
                    Picasso.get().load(event.actor.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_super_followed_user),
                        null)
                    Picasso.get().load(event.target.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_event_user),
                        null)
                    val eventTime = Utilities.getEventTimeText(itemView.context, event.timestamp)
                    if (event.actor.fullName != null && event.target.fullName != null) {

                        val formattedText = String.format(itemView.context.getString(R.string.super_follow_event_liked), event.actor.fullName, event.target.fullName)
                        val spannableStringBuilder = makeSectionsOfTextBold(formattedText, event.actor.fullName, event.target.fullName, event.actor, event.target,
                            itemView.context)
                        spannableStringBuilder.append(" ").append(makeTextColored(eventTime))
                        itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).text = spannableStringBuilder
                    }

                    if (event.media?.media?.isNotEmpty() == true) {

                        val mediaList: MediaList? = event.media
                        val mediaItem: MediaItem = mediaList!!.media[0]
                        val imageUrl: String? = mediaItem.image.url
                        Picasso.get().load(imageUrl).into(itemView.findViewById<ImageView>(R.id.image_view_thumbnail), null)
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.GONE
                    }
                }
                // Actor first, with the commented string resource, plus the comment text after the
                // names.
                EventType.commented -> {

                    val event = eventListItem!!.event!!
                    Picasso.get().load(event.actor.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_super_followed_user),
                        null)
                    Picasso.get().load(event.target.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_event_user),
                        null)
                    val eventTime = Utilities.getEventTimeText(itemView.context, event.timestamp)
                    if (event.actor.fullName != null && event.target.fullName != null) {

                        val formattedText = String.format(itemView.context.getString(R.string.super_follow_event_commented), event.actor.fullName, event.target.fullName)
                        val spannableStringBuilder = makeSectionsOfTextBold(formattedText, event.actor.fullName, event.target.fullName, event.actor, event.target,
                            itemView.context)
                        val insertedSpan = '\''
                        // Order is sentence, space, the comment wrapped in single quotes, space,
                        // time. A null comment leaves an empty pair of quotes.
                        spannableStringBuilder.append(" ").append((insertedSpan.toString() + event.comment?.text.orEmpty() + '\''.toString())).append(" ").append(makeTextColored(eventTime))
                        itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).text = spannableStringBuilder
                    }

                    if (event.media?.media?.isNotEmpty() == true) {

                        val mediaList: MediaList? = event.media
                        val mediaItem: MediaItem = mediaList!!.media[0]
                        val imageUrl: String? = mediaItem.image.url
                        Picasso.get().load(imageUrl).into(itemView.findViewById<ImageView>(R.id.image_view_thumbnail), null)
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.GONE
                    }
                }
                // Reversed roles: the target comes first in the liked sentence and in the first
                // picture slot.
                EventType.receivedLike -> {

                    val event = eventListItem!!.event!!
                    Picasso.get().load(event.target.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_super_followed_user),
                        null)
                    Picasso.get().load(event.actor.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_event_user),
                        null)
                    val eventTime = Utilities.getEventTimeText(itemView.context, event.timestamp)
                    if (event.actor.fullName != null && event.target.fullName != null) {

                        val formattedText = String.format(itemView.context.getString(R.string.super_follow_event_liked), event.target.fullName, event.actor.fullName)
                        val spannableStringBuilder = makeSectionsOfTextBold(formattedText, event.target.fullName, event.actor.fullName, event.target, event.actor,
                            itemView.context)
                        spannableStringBuilder.append(" ").append(makeTextColored(eventTime))
                        itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).text = spannableStringBuilder
                    }

                    if (event.media?.media?.isNotEmpty() == true) {

                        val mediaList: MediaList? = event.media
                        val mediaItem: MediaItem = mediaList!!.media[0]
                        val imageUrl: String? = mediaItem.image.url
                        Picasso.get().load(imageUrl).into(itemView.findViewById<ImageView>(R.id.image_view_thumbnail), null)
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.GONE
                    }
                }
                // Reversed roles with the commented string resource; the comment text is quoted as
                // in the commented branch.
                EventType.receivedComment -> {

                    val event = eventListItem!!.event!!
                    Picasso.get().load(event.target.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_super_followed_user),
                        null)
                    Picasso.get().load(event.actor.profilePicUrl).into(itemView.findViewById<ImageView>(R.id.image_view_pp_event_user),
                        null)
                    val eventTime = Utilities.getEventTimeText(itemView.context, event.timestamp)
                    if (event.actor.fullName != null && event.target.fullName != null) {

                        val formattedText = String.format(itemView.context.getString(R.string.super_follow_event_commented), event.target.fullName, event.actor.fullName)
                        val spannableStringBuilder = makeSectionsOfTextBold(formattedText, event.target.fullName, event.actor.fullName, event.target, event.actor,
                            itemView.context)
                        val insertedSpan = '\''
                        // Same layout as the commented branch: sentence, space, quoted comment,
                        // space, time.
                        spannableStringBuilder.append(" ").append((insertedSpan.toString() + event.comment?.text.orEmpty() + '\''.toString())).append(" ").append(makeTextColored(eventTime))
                        itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).text = spannableStringBuilder
                    }

                    if (event.media?.media?.isNotEmpty() == true) {

                        val mediaList: MediaList? = event.media
                        val mediaItem: MediaItem = mediaList!!.media[0]
                        val imageUrl: String? = mediaItem.image.url
                        Picasso.get().load(imageUrl).into(itemView.findViewById<ImageView>(R.id.image_view_thumbnail), null)
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.GONE
                    }
                }
                else -> {
                    // Hides pictures, description and thumbnail for an unknown or missing event.
                    // The first two are made visible again at the start of the next bind.
                    itemView.findViewById<ConstraintLayout>(R.id.profile_picture_container).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.text_view_super_follow_log_desc).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.image_view_thumbnail).visibility = View.GONE
                }
            }

            // Replaced on every bind, so the listener always refers to this row's current item. It
            // reads the media again at tap time instead of relying on the branch above.
            itemView.findViewById<ImageView>(R.id.image_view_thumbnail).setOnClickListener {

                val event: LogEvent? = eventListItem?.event
                event?.let {
                    val mediaList: MediaList? = it.media

                    if (mediaList != null && mediaList.media.isNotEmpty()) {

                        val mediaItem: MediaItem = mediaList.media[0]

                        // Type 1 opens the image viewer with the image URL, and type 2 opens the
                        // video player with the video URL. Any other type does nothing.
                        if (mediaItem.mediaType == 1) {

                            val intent = Intent(itemView.context, GenericPostImageViewActivity::class.java)
                            intent.putExtra("image_url", mediaItem.image.url)
                            intent.putExtra("caption_text", mediaList.caption)
                            intent.putExtra("like_count", mediaList.likeCount)
                            intent.putExtra("comment_count", mediaList.commentCount)
                            // A post without an owner passes a null username extra.
                            intent.putExtra("username", mediaList.owner?.username)
                            itemView.context?.startActivity(intent)
                        } else if (mediaItem.mediaType == 2) {

                            val intent = Intent(itemView.context, GenericPostVideoPlayerActivity::class.java)
                            intent.putExtra("video_url", mediaItem.video?.url)
                            intent.putExtra("caption_text", mediaList.caption)
                            intent.putExtra("like_count", mediaList.likeCount)
                            intent.putExtra("comment_count", mediaList.commentCount)
                            intent.putExtra("username", mediaList.owner?.username)
                            itemView.context?.startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Return a large number to simulate infinite scrolling
        return if (isAutoScrollRunning && items.isNotEmpty()) {
            // This count ignores items.size, so the adapter reports 10000 rows even for one item.
            // onBindViewHolder wraps each position back into the real list.
            10000 // Return a large number to enable auto-scrolling
        } else {
            // With auto-scroll off or an empty list, the real size is returned, so an empty list
            // shows no rows.
            items.size // Return the actual number of items
        }
    }

    /**
     * Worked example: with 4 items, position 2503 gives 2503 % 4 = 3, so the fourth item is bound.
     * items must be non-empty whenever a row is bound.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Wrap the position so the items repeat while auto-scrolling
        val mappedInitialPosition = position % items.size
        viewHolder.bindItem(items[mappedInitialPosition])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because RecyclerView adds the view to its parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_event_log, parent, false)
        return ViewHolder(view)
    }
}
