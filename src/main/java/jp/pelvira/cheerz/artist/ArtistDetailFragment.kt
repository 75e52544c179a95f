/*
 * Shows one artist's profile, picked by a poster id stored in the fragment arguments.
 * onActivityCreated takes the poster from Poster.Cache or fetches it through ApiTask2 and hands it
 * to initViews. initViews fills the text, unit, link and YouTube views and wires every click
 * handler to that same poster object. A second request fills thanksMessages and decides whether
 * the thanks button is enabled. A lazily created VoicePlayer plays the profile voice and is
 * stopped in onPause, and a popup menu leads to blocking or reporting the artist.
 */
package jp.pelvira.cheerz.artist

import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.util.Calendar

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.broadcast.FavoriteReceiver
import jp.pelvira.cheerz.info.ReportArtistActivity
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.views.AutoRatioImageView
import jp.pelvira.cheerz.media.MediaDisplayActivity
import jp.pelvira.cheerz.models.ThanksMessage
import jp.pelvira.cheerz.utils.ThanksMessageFragment
import jp.pelvira.cheerz.utils.ThanksMessagesFragment
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.utils.VoicePlayer

/**
 * Create instances through newInstance so that POSTER_ID is present in the arguments; every lookup
 * of the id here falls back to 0L when the arguments or the key are missing.
 */
class ArtistDetailFragment : SlideFragment() {

    private val backButton by bind<View>(R.id.back_button)
    private val coverImage by bind<ImageView>(R.id.cover_image)
    private val introductionText by bind<TextView>(R.id.introduction_text)
    private val headerCaption by bind<TextView>(R.id.name_text)
    private val birthdayLayout by bind<LinearLayout>(R.id.birthday_layout)
    private val birthdayText by bind<TextView>(R.id.birthday)
    private val bloodTypeLayout by bind<LinearLayout>(R.id.blood_type_layout)
    private val bloodTypeText by bind<TextView>(R.id.blood_type)
    private val birthPlaceLayout by bind<LinearLayout>(R.id.birth_place_layout)
    private val birthPlaceText by bind<TextView>(R.id.birth_place)
    private val rubyCaption by bind<TextView>(R.id.ruby_text)
    private val youtubeFrame by bind<LinearLayout>(R.id.youtube_frame)
    private val unitLayout by bind<LinearLayout>(R.id.unit_layout)
    private val linkLayout by bind<ViewGroup>(R.id.link_layout)
    private val favoriteButton by bind<View>(R.id.favorite_button)
    private val favoriteAdd by bind<View>(R.id.favorite_add)
    private val favoriteAdded by bind<View>(R.id.favorite_added)
    private val voiceButton by bind<View>(R.id.voice_button)
    private val resultButton by bind<View>(R.id.result_button)
    private val thanksButton by bind<View>(R.id.thanks_button)
    private val artistUgcButton by bind<View>(R.id.artist_ugc)
    private val blockMessage by bind<View>(R.id.block_message)

    /**
     * Stays null until the thanks-message request succeeds; the thanks click handler does nothing
     * while it is null.
     */
    private var thanksMessages: ThanksMessage.CheerAndFavorite? = null

    /**
     * Created on first use and needs an attached activity, since activity!! throws otherwise.
     */
    private val player by lazy { VoicePlayer(this@ArtistDetailFragment.activity!!, AudioManager.STREAM_MUSIC) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_artist_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("ArtistDetailFragment", "onActivityCreated")

        // With no arguments the id becomes 0L, and that value is still used for the cache lookup
        // and the detail request.
        val posterId = arguments?.getLong(POSTER_ID) ?: 0L
        val poster = Poster.Cache.sharedInstance().get(posterId)
        // A cache hit fills the views at once with no network call; only a miss reaches the
        // backend.
        if (poster != null) {
            initViews(poster)
        } else {
            ApiTask2(
                    this@ArtistDetailFragment,
                    ApiTask.Failed.Alert,
                    { Backend.sharedInstance(it).postersDetail(posterId) }
            ).onSuccess {
                // Adding the fetched poster to the cache lets the next open of the same id skip
                // the request.
                Poster.Cache.sharedInstance().add(it)
                initViews(it)
            }.execute()
        }

        // The button stays disabled until the thanks request's success callback runs; it is then
        // enabled only if at least one of the cheer or favorite lists has entries.
        thanksButton.isEnabled = false
        ApiTask2(
                this@ArtistDetailFragment,
                ApiTask.Failed.Toast,
                { Backend.sharedInstance(it).postersThanksMessage(posterId) }
        ).onSuccess {
            thanksMessages = it
            thanksButton.isEnabled = it.cheer.isNotEmpty() || it.favorite.isNotEmpty()
        }.execute()

        // Wired here rather than in initViews, so the block/report menu works even before the
        // poster has loaded.
        artistUgcButton.setOnClickListener { showPopup(it) }
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("アーティスト詳細")
    }

    override fun onPause() {
        super.onPause()
        // If the voice button was never used, this first access creates the VoicePlayer, which
        // needs an attached activity.
        player.stopReplay()
    }

    /**
     * Binds one poster to the views. The unit, link and YouTube containers are cleared before they
     * are refilled, so a second call does not duplicate rows. The click handlers capture this
     * poster instance, so later changes to its flags, such as isFavorite, are seen by those
     * handlers.
     */
    private fun initViews(poster: Poster) {
        headerCaption.text = poster.name
        rubyCaption.text = poster.ruby
        introductionText.text = poster.introduction

        val groups = poster.groups
        when {
            groups.isEmpty() -> unitLayout.visibility = View.GONE
            else -> {
                unitLayout.visibility = View.VISIBLE
                unitLayout.removeAllViews()

                // Only the first unit row hides its separator; for groups [A, B, C], A has no
                // separator and B and C each show one.
                var first = true
                for (group in groups) {
                    unitLayout.addView(createUnitView(group, first))
                    first = false
                }
            }
        }

        val bloodType = poster.bloodType
        when (bloodType.isEmpty()) {
            true -> bloodTypeLayout.visibility = View.GONE
            false -> {
                bloodTypeLayout.visibility = View.VISIBLE
                bloodTypeText.text = getString(R.string.profile_blood_type, bloodType)
            }
        }

        val birthPlace = poster.birthPlace
        when (birthPlace.isEmpty()) {
            true -> birthPlaceLayout.visibility = View.GONE
            false -> {
                birthPlaceLayout.visibility = View.VISIBLE
                birthPlaceText.text = getString(R.string.profile_birth_place, birthPlace)
            }
        }

        // A birthDay of 0L means no birthday is known, and the whole row is hidden.
        when (poster.birthDay) {
            0L -> birthdayLayout.visibility = View.GONE
            else -> {
                birthdayLayout.visibility = View.VISIBLE
                val c = CalendarUtil.sharedInstance().getCalendar(poster.birthDay)
                // A birthday whose year is INVISIBLE_YEAR is shown with profile_birthday2; every
                // other year uses profile_birthday1.
                if (c.get(Calendar.YEAR) != Poster.INVISIBLE_YEAR) {
                    birthdayText.text =
                            CalendarUtil.sharedInstance().getFormatted(getString(R.string.profile_birthday1), c)
                } else {
                    birthdayText.text =
                            CalendarUtil.sharedInstance().getFormatted(getString(R.string.profile_birthday2), c)
                }
            }
        }

        loadImage(coverImage, this@ArtistDetailFragment, poster.imageUrl)

        linkLayout.removeAllViews()
        for (link in poster.links) {
            linkLayout.addView(createLinkView(link))
        }

        backButton.setOnClickListener { activity?.onBackPressed() }

        coverImage.setOnClickListener {
            MediaDisplayActivity.startImage(activity, poster.imageUrl, false)
        }

        when {
            poster.youTubes.isEmpty() -> youtubeFrame.visibility = View.GONE
            else -> {
                youtubeFrame.visibility = View.VISIBLE
                youtubeFrame.removeAllViews()
                for (youTube in poster.youTubes) {
                    // If the fragment has no activity, the inflater is null and that video row is
                    // skipped.
                    val view = activity?.layoutInflater?.inflate(
                            R.layout.item_youtube,
                            youtubeFrame,
                            false
                    )
                    if (view != null) {
                        ViewHolder(view).update(youTube)
                        youtubeFrame.addView(view)
                    }
                }
            }
        }

        // Visibility and the click guard both read hasVoice, so a poster without a voice never
        // starts playback.
        if (poster.hasVoice) {
            voiceButton.visibility = View.VISIBLE
        } else {
            voiceButton.visibility = View.GONE
        }
        voiceButton.setOnClickListener {
            if (poster.hasVoice) {
                // isSelected records whether the voice is playing: a tap while selected stops
                // playback, and otherwise a tap starts it.
                if (voiceButton.isSelected) {
                    player.stopReplay()
                    voiceButton.isSelected = false
                } else {
                    // The loading dialog stays open until the player reports that playback has
                    // started. Both callbacks are registered again on each tap, before replay is
                    // requested, so they are in place when playback begins or ends.
                    DialogUtil.getInstance(activity).showLoading().let { dialog ->
                        player.onStart {
                            dialog?.dismiss()
                            voiceButton.isSelected = true
                        }
                        player.onFinish { voiceButton.isSelected = false }
                        player.replayProfileVoice(poster.profileVoice.url)

                        TrackUtil(this@ArtistDetailFragment).event("プロフィール詳細", "プロフィールボイス", "再生", poster.posterId)
                    }
                }
            }
        }

        // The button state comes from the poster's isFavorite flag, both here and after each
        // favorite request.
        setupFavoriteButton(poster.isFavorite)
        favoriteButton.setOnClickListener {
            ApiTask2(
                    this@ArtistDetailFragment,
                    ApiTask.Failed.Alert,
                    { Backend.sharedInstance(it).postersFavorite(poster) }
            ).onSuccess {
                // The flag is read again after the request instead of being flipped locally, so
                // the button shows whatever poster.isFavorite holds when the call returns.
                setupFavoriteButton(poster.isFavorite)
                if (poster.isFavorite) {
                    TrackUtil(this@ArtistDetailFragment)
                            .event("プロフィール詳細", "お気に入り登録", "タップ", poster.posterId)
                }

                // The cache entry and the FavoriteReceiver broadcast both receive this same poster
                // object after the change.
                Poster.Cache.sharedInstance().replace(poster)
                FavoriteReceiver.sendBroadcast(activity, poster)

                // The request's result is a collection of thanks messages; a popup appears only
                // when it is non-empty.
                if (it.isNotEmpty()) {
                    ThanksMessageFragment.showPopup(this@ArtistDetailFragment, it)
                }
            }.withLoading().execute()
        }

        resultButton.setOnClickListener {
            activity?.let { ArtistActivity.startResultPage(it, poster.posterId) }
        }

        thanksButton.setOnClickListener {
            // Both a fragment manager and the loaded messages must be present, or the tap does
            // nothing.
            if (thanksButton.isEnabled) {
                val fm = fragmentManager
                val messages = thanksMessages
                if (fm != null && messages != null) {
                    ThanksMessagesFragment.showPopup(fm, messages, poster)
                    TrackUtil(this)
                            .event("アーティスト", "感謝メッセージ", "画面遷移", poster.posterId)
                }
            }
        }
    }

    /**
     * Keeps favoriteAdd and favoriteAdded mutually exclusive: exactly one of them is visible,
     * matching the selected state.
     */
    internal fun setupFavoriteButton(isFavorite: Boolean) {
        favoriteButton.isSelected = isFavorite
        when (isFavorite) {
            true -> {
                favoriteAdd.visibility = View.GONE
                favoriteAdded.visibility = View.VISIBLE
            }
            false -> {
                favoriteAdd.visibility = View.VISIBLE
                favoriteAdded.visibility = View.GONE
            }
        }
    }

    /**
     * Returns null when no activity is attached; otherwise the row opens the link URL in another
     * app when tapped.
     */
    private fun createLinkView(link: Poster.Link): View? {
        val itemView = activity?.layoutInflater?.inflate(R.layout.item_artist_link, linkLayout, false)
        if (itemView != null) {
            itemView.findViewById<TextView>(R.id.caption).text = link.title
            itemView.setOnClickListener { openUrl(link.url) }
            return itemView
        }
        return null
    }

    /**
     * Any app that handles ACTION_VIEW for the parsed URI may open it. If none exists, an error
     * dialog shows the URI instead of the exception escaping.
     */
    internal fun openUrl(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val message = getString(R.string.err_activity_not_found, uri.toString())
            DialogUtil.getInstance(activity).errorMessage(message)
        }
    }

    /**
     * The row opens the unit page for the group's id when tapped, and the first flag controls only
     * its separator.
     */
    private fun createUnitView(group: Poster.Group, first: Boolean): View? {
        val itemView = activity?.layoutInflater?.inflate(R.layout.item_unit_link, linkLayout, false)
        if (itemView != null) {
            itemView.findViewById<TextView>(R.id.caption).text = group.name

            val separator = itemView.findViewById<View>(R.id.separator)
            when (first) {
                true -> separator.visibility = View.GONE
                false -> separator.visibility = View.VISIBLE
            }

            itemView.setOnClickListener { ArtistActivity.startUnitPage(activity, group.groupId) }
            return itemView
        }
        return null
    }

    /**
     * Does nothing when the fragment is detached or its activity is finishing. An empty URL sets
     * the not-found drawable directly. Otherwise Glide shows the loading drawable until the bitmap
     * arrives and the not-found drawable on error or null input, without animation.
     */
    private fun loadImage(imageView: ImageView, fragment: Fragment, url: String) {
        if (fragment.isAdded) {
            fragment.activity?.let { activity ->
                if (!activity.isFinishing) {
                    if (url.isNotEmpty()) {
                        val options = RequestOptions()
                                .placeholder(R.drawable.lib_card_loading)
                                .error(R.drawable.lib_card_notfound)
                                .fallback(R.drawable.lib_card_notfound)
                                .dontAnimate()
                                .fitCenter()

                        Glide.with(fragment).asBitmap()
                                .load(url)
                                .apply(options)
                                .into(imageView)
                    } else {
                        imageView.setImageResource(R.drawable.lib_card_notfound)
                    }
                }
            }
        }
    }

    /**
     * Handles only menu_block and menu_report; for any other item the listener returns false,
     * leaving the click unconsumed.
     */
    private fun showPopup(v: View) {
        val popupMenu = PopupMenu(context, v)
        popupMenu.setOnMenuItemClickListener {
            when (it?.itemId) {
                R.id.menu_block -> {
                    block()
                    true
                }
                R.id.menu_report -> {
                    goToReport()
                    true
                }
                else -> false
            }
        }
        popupMenu.menuInflater.inflate(R.menu.activity_artist, popupMenu.menu)
        popupMenu.show()
    }

    /**
     * The user's token must be non-null, because `!!` throws otherwise. On success the profile
     * sections are hidden and a confirmation toast is shown.
     */
    private fun block() {
        val posterId = arguments?.getLong(POSTER_ID) ?: 0L
        val user = Backend.sharedInstance(context).user
        ApiTask2(
                this@ArtistDetailFragment,
                ApiTask.Failed.Toast,
                { Backend.sharedInstance(it).userPosterBlockAdd(user.profile.uid, user.token!!, posterId) }
        ).onSuccess {
            // Hides the profile sections in place; the fragment stays open.
            disableProfile()
            Toast.makeText(context, getString(R.string.done_block_artist), Toast.LENGTH_LONG).show()
        }.withLoading().execute()
    }

    /**
     * Passes the same POSTER_ID key and id, with the same 0L fallback, to the report screen.
     */
    private fun goToReport() {
        val posterId = arguments?.getLong(POSTER_ID) ?: 0L
        val intent = Intent(context, ReportArtistActivity::class.java)
        intent.putExtra(POSTER_ID, posterId)
        startActivity(intent)
    }

    /**
     * Hides every profile section and action button. The name, ruby text, cover image, back button
     * and menu button stay visible, and the block message is shown.
     */
    private fun disableProfile() {
        introductionText.visibility = View.GONE
        birthdayLayout.visibility = View.GONE
        bloodTypeLayout.visibility = View.GONE
        youtubeFrame.visibility = View.GONE
        unitLayout.visibility = View.GONE
        linkLayout.visibility = View.GONE
        favoriteButton.visibility = View.GONE
        voiceButton.visibility = View.GONE
        resultButton.visibility = View.GONE
        thanksButton.visibility = View.GONE
        birthPlaceLayout.visibility = View.GONE
        blockMessage.visibility = View.VISIBLE
    }

    /**
     * Fills one inflated item_youtube row with a video's thumbnail, title and duration; tapping
     * the thumbnail opens the video URL.
     */
    inner class ViewHolder constructor(view: View) {
        val thumbnailImage by view.bind<AutoRatioImageView>(R.id.thumbnail_image)
        val titleText by view.bind<TextView>(R.id.title_text)
        val timeText by view.bind<TextView>(R.id.time_text)

        fun update(youTube: Poster.YouTube) {
            loadImage(thumbnailImage, this@ArtistDetailFragment, youTube.thumbnailUrl)
            titleText.text = youTube.title
            // sec is a total length in seconds, split into minutes and seconds; 125 gives min 2
            // and sec 5, both passed to the h_mm format.
            val sec = youTube.sec % 60
            val min = youTube.sec / 60
            timeText.text = getString(R.string.h_mm, min, sec)

            thumbnailImage.setOnClickListener { openUrl(youTube.url) }
        }
    }

    companion object {
        private const val POSTER_ID = "POSTER_ID"

        /**
         * Stores the id under POSTER_ID, where onActivityCreated, block and goToReport read it.
         */
        fun newInstance(posterId: Long): ArtistDetailFragment {
            return ArtistDetailFragment().apply {
                arguments = Bundle().apply {
                    putLong(POSTER_ID, posterId)
                }
            }
        }
    }
}
