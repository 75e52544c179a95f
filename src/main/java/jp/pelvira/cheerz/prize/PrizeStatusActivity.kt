/*
 * Lists the signed-in user's prizes and reloads them from Backend.usersWinStatus through ApiTask2
 * on every onResume. Each successful load builds a new PrizeAdapter. The adapter sorts the prizes,
 * draws each row with a ViewHolder, and sends row taps to different screens by prize status.
 * Waiting prizes whose deadline has not yet passed go into the shared `alarms` set. A 5-second
 * IntervalTimer removes entries from that set as they expire and refreshes the list when it does,
 * then disposes itself once the set is empty. onPause disposes the timer, and onResume creates it
 * again if needed.
 */
package jp.pelvira.cheerz.prize

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.inquiry.InquiryActivity
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Prize
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.utils.IntervalTimer
import jp.pelvira.cheerz.utils.TrackUtil

class PrizeStatusActivity : AppCompatActivity() {
    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val listView by Views.bind<ListView>(this, R.id.list_view)
    private var adapter: PrizeAdapter? = null
    /**
     * This set holds waiting prizes that are still before their limitTime. The adapter's init adds
     * to it and the timer removes from it, so the timer's life depends on the set being non-empty.
     */
    private val alarms = HashSet<Prize>()
    private var timer: IntervalTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prize_status)
        backButton.setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // On success, the returned user's prizes are marked read and a new adapter replaces the
        // old one. That adapter also serves as the click listener.
        ApiTask2(this, ApiTask.Failed.Toast, { context: Context -> Backend.sharedInstance(context).usersWinStatus() })
            .onSuccess {
                it.storeRecentPrizeRead()
                adapter = PrizeAdapter(it)
                listView.adapter = adapter
                listView.onItemClickListener = adapter
            }
            .withLoading()
            .execute()

        // This check keeps a second timer from being created if one is still running, and the
        // adapter's init applies the same check.
        if (timer == null) setTimer()
    }

    override fun onPause() {
        super.onPause()
        timer?.dispose()
        // The timer is cleared to null so that onResume and the adapter's init know to create a
        // new one.
        timer = null
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("当選状況")
    }

    private fun colorFromResource(id: Int) = ContextCompat.getColor(this, id)

    private fun trackEvent(prize: Prize) {
        // The label joins the localized status text with the raw status code in parentheses.
        TrackUtil(this).event("当選状況", "当選状況", "画面遷移", prize.getStatusAsString(this) + "(${prize.status})")
    }

    /**
     * Each tick removes alarms whose limitTime has passed. Example: with limits at now-1000 and
     * now+60000, the first is removed and the list is redrawn, which turns its row to limit-over.
     * Once the second also expires, the set is empty and the timer disposes itself. This method
     * replaces `timer` without disposing the old one, so callers check for null first.
     */
    private fun setTimer() {
        timer = IntervalTimer(5000, {
            val now = CalendarUtil.sharedInstance().nowInMillis()
            val remove = alarms.filter { it.limitTime <= now }.toSet()
            if (remove.isNotEmpty()) {
                alarms.removeAll(remove)
                if (!isFinishing) {
                    adapter?.notifyDataSetChanged()
                }
            }
            if (alarms.isEmpty()) {
                timer?.dispose()
                timer = null
            }
        })
    }

    inner class PrizeAdapter(user: User) : BaseAdapter(), AdapterView.OnItemClickListener {
        var prizes: ArrayList<Prize>

        init {
            prizes = ArrayList()
            prizes.addAll(user.prize.prizes)
            // Waiting prizes sort ahead of all others, and within each group a larger `time` comes
            // first. Example: wait@10, closed@50, wait@30 sorts to wait@30, wait@10, closed@50.
            prizes.sortWith(Comparator { l, r ->
                when {
                    l.status == Prize.STATUS_WAIT && r.status != Prize.STATUS_WAIT -> -1
                    l.status != Prize.STATUS_WAIT && r.status == Prize.STATUS_WAIT -> 1
                    l.time > r.time -> -1
                    l.time < r.time -> 1
                    else -> 0
                }
            })
            // Only waiting prizes before their deadline are tracked, because rows already past it
            // show the limit-over text and need no refresh.
            val now = CalendarUtil.sharedInstance().nowInMillis()
            prizes
                .filter { it.status == Prize.STATUS_WAIT && now < it.limitTime }
                .forEach { alarms.add(it) }
            // This restarts the timer if it disposed itself after `alarms` became empty.
            if (timer == null) setTimer()
        }

        override fun getCount() = prizes.size
        override fun getItem(position: Int) = prizes[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row keeps its ViewHolder in its tag. The holder is created only when a
            // new row is inflated.
            val v = convertView ?: layoutInflater
                .inflate(R.layout.item_prize_status, parent, false)
                .apply { tag = ViewHolder(this) }
            (v.tag as ViewHolder).update(prizes[position])
            return v
        }

        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val prize = prizes[position]
            // A closed prize opens InquiryActivity. A ready video prize opens MessageVideoActivity
            // if it has a playUrl, and shows an error dialog otherwise. Any other prize opens
            // jumpUrl with ACTION_VIEW; nothing happens if that URL is empty or no app can handle
            // it. The event is tracked in every case.
            when {
                prize.status == Prize.STATUS_CLOSED
                -> {
                    val intent = Intent(this@PrizeStatusActivity, InquiryActivity::class.java)
                    startActivity(intent)
                }

                prize.status == Prize.STATUS_READY
                        && prize.isVideo
                -> {
                    if (prize.playUrl.isNotEmpty()) {
                        MessageVideoActivity.start(this@PrizeStatusActivity, prize)
                    } else {
                        DialogUtil.getInstance(this@PrizeStatusActivity)
                            .errorMessage(R.string.video_not_found_yet)
                    }
                }

                else -> {
                    val url = prize.jumpUrl
                    if (url.isNotEmpty()) {
                        val uri = Uri.parse(url)
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (e: ActivityNotFoundException) {
                            // just ignore
                        }
                    }
                }
            }
            trackEvent(prize)
        }

        private inner class ViewHolder(val view: View) {
            val badge by Views.bind<View>(view, R.id.prize_badge)
            val spacer by Views.bind<View>(view, R.id.badge_spacer)
            val titleText by Views.bind<TextView>(view, R.id.title_text)
            val nameText by Views.bind<TextView>(view, R.id.name_text)
            val statusText by Views.bind<TextView>(view, R.id.status_text)
            val restText by Views.bind<TextView>(view, R.id.rest_text)

            fun update(prize: Prize) {
                // Unread or waiting prizes show the badge and the unread background. All other
                // prizes show the spacer in the badge's place instead.
                if (prize.isUnread || prize.status == Prize.STATUS_WAIT) {
                    badge.visibility = View.VISIBLE
                    spacer.visibility = View.GONE
                    view.setBackgroundColor(colorFromResource(R.color.bg_unread))
                } else {
                    badge.visibility = View.GONE
                    spacer.visibility = View.VISIBLE
                    view.setBackgroundColor(colorFromResource(R.color.clear))
                }
                titleText.text = prize.name
                nameText.text = prize.posterName
                statusText.text = prize.getStatusAsString(this@PrizeStatusActivity)
                // Only waiting prizes show the remaining-time text, and its colour is reset for
                // recycled rows.
                if (prize.status == Prize.STATUS_WAIT) {
                    statusText.setTextColor(colorFromResource(R.color.cheerz_pink))
                    restText.visibility = View.VISIBLE
                    restText.text = restTime(prize.limitTime)
                } else {
                    statusText.setTextColor(colorFromResource(R.color.black))
                    restText.visibility = View.GONE
                }
            }

            private fun restTime(limitTime: Long): String {
                // Integer division rounds down at each step. For example, 90 minutes left shows 1
                // hour and 3000 minutes shows 2 days. Less than a full minute left, such as 59,999
                // ms, gives 0 minutes, which already shows limit-over.
                val remainingMillis = limitTime - CalendarUtil.sharedInstance().nowInMillis()
                val minutes = remainingMillis / 60000
                return when {
                    minutes <= 0 -> getString(R.string.prize_limit_over)
                    minutes < 60 -> getString(R.string.prize_limit_minutes, minutes)
                    minutes / 60 < 24 -> getString(R.string.prize_limit_hours, minutes / 60)
                    else -> getString(R.string.prize_limit_days, minutes / 60 / 24)
                }
            }
        }
    }

    companion object {
        /**
         * No extras are needed, because the list is fetched in onResume.
         */
        fun start(context: Context) {
            val intent = Intent(context, PrizeStatusActivity::class.java)
            context.startActivity(intent)
        }
    }
}
