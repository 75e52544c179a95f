/*
 * Shows the subscriptions returned by usersSupportList in a pull-to-refresh list, and opens the
 * artist page for a row when it is tapped. onCreate wires up the views and then starts the first
 * load with the spinner already showing. reload fetches the data through ApiTask2 and passes the
 * result to the inner adapter, which replaces its whole backing list. The adapter both draws rows,
 * reusing a view holder cached in each row's tag, and handles item clicks. All rows share one
 * lazily created date formatter.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.Subscription
import jp.pelvira.cheerz.utils.TrackUtil

class SupportListActivity : AppCompatActivity() {
    private val backButton: View by Views.bind(this, R.id.back_button)
    private val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    private val listView: ListView by Views.bind(this, R.id.list_view)
    private val emptyView: View by Views.bind(this, R.id.empty_view)
    private val adapter: ArtistAdapter = ArtistAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_list)
        LogUtil.i("SupportListActivity", "onCreate")

        backButton.setOnClickListener { onBackPressed() }

        // add footer
        listView.addFooterView(layoutInflater.inflate(R.layout.footer_16dp, listView, false))

        // setup view
        listView.emptyView = emptyView
        // The footer was added before this line, so the footer row sits at position getCount(),
        // one past the last subscription.
        listView.adapter = adapter
        listView.onItemClickListener = adapter

        // setup data
        refreshLayout.setOnRefreshListener { reload() }
        // The refresh listener only fires on a user swipe, so the spinner is switched on by hand
        // for the first load.
        refreshLayout.isRefreshing = true
        reload()
    }

    private fun reload() {
        // Runs once from onCreate and again on every swipe. A successful result replaces the list
        // rather than appending to it.
        ApiTask2(this, ApiTask.Failed.Toast) { Backend.sharedInstance(it).usersSupportList() }
                .onSuccess {
                    adapter.reset(it)
                }
                .with(refreshLayout)
                .execute()
    }

    override fun onStart() {
        super.onStart()
        // The screen is tracked each time the activity becomes visible, not only when it is
        // created.
        TrackUtil(this).screen("サポート一覧")
    }

    private inner class ArtistAdapter: BaseAdapter(), AdapterView.OnItemClickListener {
        /**
         * Owned by the adapter and indexed directly by list position. getItemId returns the
         * position itself, so ids stay the same across a reset.
         */
        private val subscriptions = ArrayList<Subscription>()
        private val formatter by lazy {
            // Lazy because the adapter is built while the activity's fields are initialized,
            // before getString can be used; the formatter is first created in getView.
            SimpleDateFormat(getString(R.string.date_format_ymd2), Locale.getDefault())
        }

        fun reset(subscriptions: List<Subscription>) {
            // The data is copied into the adapter's own list, so later changes to the caller's
            // list do not show up. notifyDataSetChanged must come after the copy.
            this.subscriptions.clear()
            this.subscriptions.addAll(subscriptions)
            notifyDataSetChanged()
        }

        override fun getItem(position: Int): Any = subscriptions[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getCount(): Int = subscriptions.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolder
            // A new row is inflated and given a holder only when there is no recycled view.
            // Otherwise the holder stored in the recycled view's tag is reused.
            if(view == null) {
                view = layoutInflater.inflate(R.layout.item_support_list, parent, false)
                holder= ViewHolder(view)
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }
            holder.update(subscriptions.get(position))
            return view!!
        }

        /**
         * With 3 subscriptions, a tap on the footer arrives as position 3 and fails the bounds
         * check below.
         */
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // the footer view also reports clicks; ignore positions outside the data
            if (position >= 0 && position < subscriptions.size) {
                val subscription: Subscription = subscriptions[position]
                ArtistPageActivity.start(this@SupportListActivity, subscription.poster.posterId, true)
            }
        }

        private inner class ViewHolder(view: View) {
            private val coverImage: ImageView by Views.bind(view, R.id.cover_image)
            private val posterNameText: TextView by Views.bind(view, R.id.poster_name_text)
            private val titleText: TextView by Views.bind(view, R.id.title_text)
            private val caution: TextView by Views.bind(view, R.id.caution_text)
            private val supportNo: TextView by Views.bind(view, R.id.support_no)
            private val backedPrice: TextView by Views.bind(view, R.id.backed_price)
            private val startAt: TextView by Views.bind(view, R.id.start_subscription)
            private val endAt: TextView by Views.bind(view, R.id.end_subscription)

            fun update(subscription: Subscription) {
                loadUrl(coverImage, subscription.poster.imageUrl)

                posterNameText.text = subscription.poster.name
                titleText.text = subscription.poster.supporterName
                // Rows are recycled, so both the visibility and the text are set every time. This
                // keeps a row from showing the previous subscription's caution.
                caution.visibility = if (subscription.user.renewError) View.VISIBLE else View.GONE
                caution.text = getString(R.string.caution_subscription, getAsYMD(subscription.user.graceDate))
                supportNo.text = getString(R.string.supporter_no, subscription.user.supporterNo)
                backedPrice.text = getString(R.string.backed_price, subscription.user.backedPrice)
                startAt.text = getString(R.string.start_subscription, getAsYMD(subscription.user.createdAt))
                endAt.text = getString(R.string.end_subscription, getAsYMD(subscription.user.nextUpdateAt))
            }

            private fun loadUrl(imageView: ImageView, url: String) {
                // Shows the loading drawable while fetching and the not-found drawable if the load
                // fails. Glide.with(activity) ties the request to the activity's lifecycle.
                val options = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .fitCenter()
                Glide.with(this@SupportListActivity)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(imageView)
            }

            private fun calenderOf(timeInMillis: Long): Calendar =
                    CalendarUtil.sharedInstance().getCalendar(timeInMillis)

            /**
             * Converts epoch millis to a Calendar through CalendarUtil, then formats the result
             * with the date_format_ymd2 pattern in the default locale.
             */
            private fun getAsYMD(timeInMillis: Long): String {
                val calendar = calenderOf(timeInMillis)
                return formatter.format(calendar.time)
            }

        }
    }

    companion object {
        /**
         * Launches this screen from any Context; it takes no extras.
         */
        fun start(context: Context) = context.startActivity(Intent(context, SupportListActivity::class.java))
    }

}
