/*
 * Shows an artist's supporter subscription page. Every onResume refills the texts, the fee lines
 * and a three-column grid of supporter icons from the poster's subscription. The support button
 * opens the subscription's support URL in a viewer app if the backend user has a mail address.
 * Otherwise it starts BeforeSupporterActivity for a result, and a RESULT_OK return opens the URL
 * that activity hands back. Vertical scrolling of the inner scroll view is passed to the parent
 * header, and getCurrentOffset reports that same scroll position.
 */
package jp.pelvira.cheerz.artist.pages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.os.Bundle
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.artist.pages.views.OnVerticalScrollListener
import jp.pelvira.cheerz.artist.pages.views.VerticalScrollDetectScrollView
import jp.pelvira.cheerz.info.BeforeSupporterActivity
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.utils.TrackUtil

class SupporterPageFragment : AbstractArtistPageFragment() {
	private val scrollView by bind<VerticalScrollDetectScrollView>(R.id.scroll_view)

	private val contentView by bind<View>(R.id.content_view)
	private val nameText by bind<TextView>(R.id.name_text)
	private val descriptionText by bind<TextView>(R.id.description_text)
	private val subscriptionText by bind<TextView>(R.id.subscription_text)
	private val supportButton by bind<View>(R.id.support_button)
	private val notBackedLayout by bind<View>(R.id.not_backed_layout)
	private val backedLayout by bind<View>(R.id.backed_layout)
	private val subscriptedText by bind<TextView>(R.id.subscripted_text)
	private val changeButton by bind<View>(R.id.change_button)
	private val supporterLayout by bind<View>(R.id.supporter_layout)
	private val supporterTable by bind<LinearLayout>(R.id.supporter_table)

	override fun getCurrentOffset(): Int = scrollView.currentOffset

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_supporter_page, container, false)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		LogUtil.i("SupporterPageFragment", "onActivityCreated")

		supportButton.setOnClickListener {
			// Users with a mail address go straight to the support page; others first pass through
			// BeforeSupporterActivity.
			if (Backend.sharedInstance(context).user.hasMail()) {
				gotoWeb(poster?.subscription?.supportUrl)
			} else {
				val url = poster?.subscription?.supportUrl
				// A null or blank URL leaves the button doing nothing rather than starting an
				// empty registration flow.
				if (url != null && !url.isBlank()) {
					BeforeSupporterActivity.start(this, url, REQUEST_REGISTER)
				}
			}
		}
		changeButton.setOnClickListener {
			TrackUtil(this).event(
				"アーティスト", "サポーター", "画面遷移", posterId)
			gotoWeb(poster?.subscription?.supportUrl)
		}
		scrollView.onVerticalScrollListener = object : OnVerticalScrollListener {
			override fun onScroll(top: Int) {
				scrollParentHeader(top)
			}
		}

		setupOffset(contentView, null)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only the low 16 bits are compared, so REQUEST_REGISTER still matches when the result
		// comes back with extra bits set above them.
		when (requestCode and 0xFFFF) {
			REQUEST_REGISTER -> {
				if (resultCode == Activity.RESULT_OK) {
					gotoWeb(BeforeSupporterActivity.supportUrlOf(data))
				}
			}
		}
	}

	override fun onResume() {
		super.onResume()

		initView()
	}

	override fun initView() {
		poster?.subscription?.let {
			nameText.text = it.name
			descriptionText.text = it.description

			// The backed-fee text gets the subscription's own fee in both states; only
			// subscriptionText switches between that fee and the minimum.
			subscriptedText.text = getString(R.string.digit_3, it.backFee)
			if (it.isBacked) {
				notBackedLayout.visibility = View.GONE
				backedLayout.visibility = View.VISIBLE

				subscriptionText.text = getString(R.string.digit_3, it.backFee)
			} else {
				notBackedLayout.visibility = View.VISIBLE
				backedLayout.visibility = View.GONE

				// A user who has not backed yet sees MINIMUM_BACK (500) as the entry fee instead
				// of the subscription's fee.
				subscriptionText.text = getString(R.string.digit_3, MINIMUM_BACK)
			}

			if (it.supporters.isNotEmpty()) {
				supporterLayout.visibility = View.VISIBLE
				// initView runs on every resume, so the old rows are cleared first; without this
				// the grid would grow by a full copy each time.
				supporterTable.removeAllViews()

				// Supporters are laid out three per row
				var row: LinearLayout? = null
				for ((i, supporter) in it.supporters.withIndex()) {
					// A new row is made at indices 0, 3, 6 and so on. With 7 supporters the grid
					// has three rows, and the last row fills only column 0.
					when (i % 3) {
						0 -> {
							val view = layoutInflater.inflate(R.layout.row_supporters, supporterTable, false)
							row = view as? LinearLayout
							supporterTable.addView(row)
						}
					}

					layoutInflater.inflate(R.layout.item_supporters_supporter, row as LinearLayout, false).let {
						val iconView = it.findViewById<ImageView>(R.id.supporters_icon)
						loadCircle(iconView, supporter.imageUrl)

						val nameText = it.findViewById<TextView>(R.id.supporter_name_text)
						nameText.text = supporter.name

						val noText = it.findViewById<TextView>(R.id.supporter_no_text)
						// A sequence of zero or less shows an empty label rather than a number.
						noText.text = if (supporter.supporterSeq > 0) {
							getString(R.string.supporter_sequence, supporter.supporterSeq)
						} else {
							""
						}

						// The index modulo 3 picks the column frame inside the current row; index
						// 4, for example, goes into supporter_col_1.
						val v = when (i % 3) {
							0 -> row?.findViewById<FrameLayout>(R.id.supporter_col_0)
							1 -> row?.findViewById<FrameLayout>(R.id.supporter_col_1)
							2 -> row?.findViewById<FrameLayout>(R.id.supporter_col_2)
							else -> null
						}
						v?.addView(it)
					}
				}
			} else {
				supporterLayout.visibility = View.GONE
			}
		}
	}

	/**
	 * Glide shows the loading circle while it fetches and the not-found circle for a failed load
	 * or a null URL, then crops the bitmap to a circle.
	 */
	private fun loadCircle(icon: ImageView, url: String?) {
		val option = RequestOptions()
			.placeholder(R.drawable.lib_card_loading_circle)
			.error(R.drawable.lib_card_notfound_circle)
			.fallback(R.drawable.lib_card_notfound_circle)
			.dontAnimate()
			.fitCenter()
			.circleCrop()
		Glide.with(this).asBitmap()
			.load(url)
			.apply(option)
			.into(icon)
	}

	private fun gotoWeb(url: String?) {
		// A null or blank URL is ignored, so no tracking event is sent and no activity is started.
		if (url != null && !url.isBlank()) {
			TrackUtil(this)
				.event("アーティスト", "サポーター", "画面遷移", posterId)
			val uri = Uri.parse(url)
			startActivity(Intent(Intent.ACTION_VIEW, uri))
		}
	}

	companion object {
		/**
		 * This value fits in 16 bits, which keeps it comparable with the masked request code in
		 * onActivityResult.
		 */
		private const val REQUEST_REGISTER = 0x2669

		private const val MINIMUM_BACK = 500

		fun newInstance(): SupporterPageFragment {
			return SupporterPageFragment()
		}
	}
}
