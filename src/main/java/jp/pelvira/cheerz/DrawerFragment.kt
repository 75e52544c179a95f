/*
 * Shows the given user's summary in the drawer and forwards row taps to the host activity. The
 * host calls initView with a User, possibly many times, and calls showCampaign or hideCampaign to
 * toggle the mark. Each of these does nothing while the fragment has no view. Row listeners are
 * attached once in onViewCreated, and only when the activity implements Callback. imageUrl
 * remembers the last icon address, so repeated refreshes skip reloading the icon.
 */
package jp.pelvira.cheerz

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.User

/**
 * The main screen's drawer: the user's name, icon, level and points, and a row per screen, each
 * handed to the hosting activity's Callback.
 */
class DrawerFragment : Fragment() {

    /**
     * Implemented by the hosting activity; each method runs on a tap of its drawer row.
     */
    interface Callback {
        fun selectMessageBox()
        fun selectCheered()
        fun selectFavorite()
        fun selectSupport()
        fun selectResults()
        fun selectProfile()
        fun selectEcPurchaseHistory()
        fun selectPurchase()
        fun selectInformation()
        fun selectSetting()
    }

    private val nameText: TextView by Views.bind(this, R.id.name_text)
    private val iconImage: ImageView by Views.bind(this, R.id.icon_image)
    private val levelText: TextView by Views.bind(this, R.id.level_text)
    private val pointText: TextView by Views.bind(this, R.id.point_text)
    private val campaignMark: View by Views.bind(this, R.id.campaign_mark)
    /**
     * The last icon address handed to Glide. It is null until the first initView, so the first
     * call loads unless the address itself is null.
     */
    private var imageUrl: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_drawer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the host is not a Callback, no row gets a listener and taps do nothing.
        val callback = activity as? Callback ?: return
        // Pairs each row id with its callback, so a single loop wires all ten rows.
        mapOf<Int, () -> Unit>(
                R.id.message_box_row to callback::selectMessageBox,
                R.id.cheered_row to callback::selectCheered,
                R.id.favorite_row to callback::selectFavorite,
                R.id.support_row to callback::selectSupport,
                R.id.results_row to callback::selectResults,
                R.id.profile_row to callback::selectProfile,
                R.id.ec_purchase_history_row to callback::selectEcPurchaseHistory,
                R.id.purchase_row to callback::selectPurchase,
                R.id.information_row to callback::selectInformation,
                R.id.setting_row to callback::selectSetting
        ).forEach { (id, select) -> view.findViewById<View>(id).setOnClickListener { select() } }
    }

    fun initView(user: User) {
        // Before onCreateView or after the view is destroyed, the bound views cannot be reached,
        // so the call is dropped.
        if (view == null) {
            return
        }
        nameText.text = user.profile.name
        levelText.text = getString(R.string.level_n, user.state.level)
        pointText.text = getString(R.string.n_pt, user.state.point)
        // The icon is fetched again only when its address changes, as this runs every second.
        if (imageUrl != user.profile.imageUrl) {
            imageUrl = user.profile.imageUrl
            Glide.with(this).asBitmap().load(imageUrl)
                    .apply(RequestOptions().placeholder(R.drawable.lib_card_loading_circle)
                            .error(R.drawable.lib_card_notfound_circle).circleCrop())
                    .into(iconImage)
        }
    }

    fun showCampaign() {
        // Like initView, this does nothing while there is no view, and the state is not kept for a
        // later view.
        if (view != null) campaignMark.visibility = View.VISIBLE
    }

    fun hideCampaign() {
        if (view != null) campaignMark.visibility = View.GONE
    }
}
