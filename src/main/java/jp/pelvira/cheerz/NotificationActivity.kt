/*
 * Lists the user's notices, fetched from the backend when the screen is created. On success one
 * NotificationAdapter serves as both the ListView's adapter and its item click listener, over a
 * copy of the user's informations. Each row shows a banner image when the item has an image URL,
 * and otherwise a title with a "more" view. Tapping a row with a non-empty jumpUrl opens it
 * through an ACTION_VIEW Intent. onStart records a screen view for tracking.
 */
package jp.pelvira.cheerz

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.Locale

class NotificationActivity : androidx.appcompat.app.AppCompatActivity() {
    private val toolbar: Toolbar by jp.pelvira.cheerz.lib.Views.bind(this, R.id.toolbar)
    private val backButton: View by jp.pelvira.cheerz.lib.Views.bind(this, R.id.back_button)

    private val listView: ListView by jp.pelvira.cheerz.lib.Views.bind(this, R.id.list_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        setSupportActionBar(toolbar)
        jp.pelvira.cheerz.lib.LogUtil.i("SettingActivity", "onCreate")

        backButton.setOnClickListener { onBackPressed() }

        // The lambda receives a value from ApiTask2 and uses it to get the shared Backend for the
        // usersInformation request. Failed.Toast picks the failure handling, and withLoading is
        // chained before execute starts the task.
        jp.pelvira.cheerz.api.ApiTask2(
            this,
            jp.pelvira.cheerz.api.ApiTask.Failed.Toast,
            { jp.pelvira.cheerz.api.Backend.sharedInstance(it).usersInformation() }
        ).onSuccess {
            // Using one object for both roles means the positions given to onItemClick index the
            // same items list the rows were drawn from.
            NotificationAdapter(it).let {
                listView.adapter = it
                listView.onItemClickListener = it

            }
        }.withLoading().execute()
    }

    override fun onStart() {
        super.onStart()
        jp.pelvira.cheerz.utils.TrackUtil(this).screen("最新のお知らせリスト")
    }

    /**
     * items is filled once in init from user.informations, so later changes to the User do not
     * reach the list.
     */
    private inner class NotificationAdapter(user: jp.pelvira.cheerz.models.User) : BaseAdapter(), AdapterView.OnItemClickListener {
        private val items = ArrayList<jp.pelvira.cheerz.models.Information>()
        /**
         * The date pattern comes from a string resource and the device's default locale, and is
         * built once per adapter rather than once per row.
         */
        private val format: SimpleDateFormat = SimpleDateFormat(getString(R.string.date_format_ymd2), Locale.getDefault())

        init {
            items.addAll(user.informations)
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        /**
         * Ids are just positions, so they only identify a row within the current item order.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Recycled rows keep their ViewHolder in the view tag. Only a brand-new row is inflated
         * and given a holder, and every row is then rebound to the item at this position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = layoutInflater.inflate(R.layout.item_notification, parent, false)
                view.tag = ViewHolder(view)
            }
            val holder = view.tag as ViewHolder

            holder.update(items[position])

            return view
        }

        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            // A null or empty jumpUrl makes the tap do nothing.
            items[position].jumpUrl?.run {
                if (isNotEmpty()) {
                    val uri = Uri.parse(this)
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        }

        /***************************************************************************************************************
         * ViewHolder
         **************************************************************************************************************/

        private inner class ViewHolder(view: View) {
            val dateText: TextView by jp.pelvira.cheerz.lib.Views.bind(view, R.id.date_text)
            val titleText: TextView by jp.pelvira.cheerz.lib.Views.bind(view, R.id.title_text)
            val moreText: View by jp.pelvira.cheerz.lib.Views.bind(view, R.id.more_text)
            val bannerImage: jp.pelvira.cheerz.lib.views.AutoRatioImageView by jp.pelvira.cheerz.lib.Views.bind(view, R.id.banner_image)

            /**
             * Both branches set the visibility of all three views because rows are reused. A row
             * that last showed a banner would otherwise keep hiding the title, and the reverse.
             */
            fun update(info: jp.pelvira.cheerz.models.Information) {
                // The item's date goes through CalendarUtil's shared instance to a Calendar, and
                // its time is printed with the adapter's date format.
                val cal = jp.pelvira.cheerz.lib.CalendarUtil.sharedInstance().getCalendar(info.date)
                dateText.text = format.format(cal.time)

                val imageUrl = info.imageUrl
                if (!imageUrl.isNullOrEmpty()) {
                    bannerImage.visibility = View.VISIBLE
                    titleText.visibility = View.GONE
                    moreText.visibility = View.GONE
                    bannerImage.resetHeightRatio(500, 1200)
                    loadImage(bannerImage, imageUrl)
                } else {
                    bannerImage.visibility = View.GONE
                    titleText.visibility = View.VISIBLE
                    moreText.visibility = View.VISIBLE
                    titleText.text = info.title
                }
            }

            /**
             * Nothing happens once the activity is finishing, so no image request is started for a
             * screen on its way out.
             */
            private fun loadImage(imageView: ImageView, url: String) {
                if (!this@NotificationActivity.isFinishing) {
                    if (url.isNotEmpty()) {
                        // The loading drawable shows while the request runs, and the not-found
                        // drawable appears on error or a null model. dontAnimate shows the result
                        // without a transition, and fitCenter scales it to fit inside the view.
                        val options = RequestOptions()
                            .placeholder(R.drawable.lib_card_loading)
                            .error(R.drawable.lib_card_notfound)
                            .fallback(R.drawable.lib_card_notfound)
                            .dontAnimate()
                            .fitCenter()
                        Glide.with(this@NotificationActivity)
                            .asBitmap()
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
}
