/*
 * Shows one purchased item fetched from the backend by the id carried in the launch intent, and
 * lays out the screen by the item's category: 1 is an image gallery with download, 2 plays video
 * and 3 plays voice. Control runs onCreate → loadData → ApiTask2 → setData, which hands the
 * storage list to setImages, setVideoAction or setAudioAction. storageList, saved in loadData, is
 * read later by downloadImage at the pager's current index. playingAudio is flipped by the
 * player's callbacks. For a download, the dialog built in onCreate goes to askPermissions or
 * straight to downloadImage, which enqueues the file with DownloadManager and polls its status on
 * a background thread, toasting each new message.
 */
package jp.pelvira.cheerz.ec

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.File

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.itempage.ItemViewPager
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.media.MediaDisplayActivity
import jp.pelvira.cheerz.models.EcPurchaseDetail
import jp.pelvira.cheerz.models.EcPurchaseStorage
import jp.pelvira.cheerz.utils.VoicePlayer

import org.parceler.Parcels

/**
 * Must be opened through start so that the EC_ITEM_ID extra is present, because ecItemId unwraps
 * it on first access in onCreate.
 */
class EcPurchaseDetailActivity : AppCompatActivity() {

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val headerCaption: TextView by Views.bind(this, R.id.header_caption)
    private val typeIcon: ImageView by Views.bind(this, R.id.type_icon)
    private val smallTypeIcon: ImageView by Views.bind(this, R.id.small_type_icon)
    private val coverImage: ImageView by Views.bind(this, R.id.cover_image)
    private val actionButton: View by Views.bind(this, R.id.action_button)
    private val actionText: TextView by Views.bind(this, R.id.action_text)
    private val itemNameText: TextView by Views.bind(this, R.id.item_name_text)
    private val posterImage: ImageView by Views.bind(this, R.id.poster_image_view)
    private val commentText: TextView by Views.bind(this, R.id.comment_text)
    private val viewPager: ItemViewPager by Views.bind(this, R.id.view_pager)
    private val prevArrowImage: ImageView by Views.bind(this, R.id.left_arrow)
    private val nextArrowImage: ImageView by Views.bind(this, R.id.right_arrow)
    private val imageListView: RecyclerView by Views.bind(this, R.id.image_list)
    private val imageListScroll: View by Views.bind(this, R.id.image_list_scroll)
    private val imagePageCount: TextView by Views.bind(this, R.id.image_page_count)
    private val audioTimeText: TextView by Views.bind(this, R.id.audio_time_text)
    /**
     * Created on first access, and onBackPressed touches it too, so it is also built when the user
     * backs out of an image or video item.
     */
    private val player: VoicePlayer by lazy { VoicePlayer(this, 3) }
    /**
     * Unwraps the Long that start wrapped with Parcels.wrap; the lazy delegate defers reading the
     * intent until onCreate first needs it.
     */
    private val ecItemId: Long by lazy { Parcels.unwrap<Long>(intent.getParcelableExtra(EC_ITEM_ID)) }
    /**
     * True from the player's onStart callback until onFinish or a user stop; playAudio reads it to
     * choose between stopping and starting.
     */
    private var playingAudio = false
    /**
     * Assigned in onCreate; each dialog.show() from the download button builds a fresh dialog from
     * this one builder.
     */
    private lateinit var dialog: AlertDialog.Builder
    private lateinit var downloadManager: DownloadManager
    /**
     * Written by the polling thread in downloadImage with the text for the latest status; together
     * with lastMsg it decides whether a toast is due.
     */
    var msg: String = ""
    /**
     * Holds the last text already toasted, so a status that repeats across polling passes is
     * toasted only once.
     */
    var lastMsg: String = ""
    /**
     * Assigned only when the response carries a non-null storage list; downloadImage indexes it
     * with viewPager.currentItem.
     */
    private lateinit var storageList: List<EcPurchaseStorage>

    companion object {
        private const val EC_ITEM_ID = "EC_ITEM_ID"
        // Request code passed to requestPermissions and matched again in
        // onRequestPermissionsResult.
        private const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1

        // Wraps the id with Parcels and starts the screen for a result under the caller's
        // requestCode.
        fun start(
            context: Activity, id: Long,
            requestCode: Int,
        ) {
            val intent = Intent(context, EcPurchaseDetailActivity::class.java)
            intent.putExtra(EC_ITEM_ID, Parcels.wrap(id))
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ec_purchase_detail)
        backButton.setOnClickListener { onBackPressed() }

        // Starting the fetch before the dialog is built is fine, because setDownloadAction's
        // listener reads dialog only when the button is clicked.
        loadData(ecItemId)
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.about_download))
            .setMessage(getString(R.string.download_notice))
            .setPositiveButton("OK") { dialog, which ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    askPermissions()
                } else {
                    downloadImage()
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, which ->
                dialog.dismiss()
            }
            .setNeutralButton(getString(R.string.download_web_page)) { dialog, which ->
                val nodeUrl = Uri.parse(getString(R.string.download_web_page_url))
                val intent = Intent(Intent.ACTION_VIEW, nodeUrl)
                startActivity(intent)
            }
    }

    /**
     * Stops any voice replay first so audio does not go on playing after the screen closes.
     */
    override fun onBackPressed() {
        player.stopReplay()
        super.onBackPressed()
    }

    private fun loadData(id: Long) {

        // The lambda's argument gives Backend its shared instance; a null result in onSuccess
        // leaves the screen as the layout made it.
        ApiTask2(this, ApiTask.Failed.None) {
            Backend.sharedInstance(it).ecPurchseDetail(id)
        }.onSuccess {
            if (it != null) {
                if (it.storage != null) {
                    // Kept for downloadImage, which picks the image at the pager's current
                    // position.
                    this.storageList = it.storage
                }
                setData(it)
            }
        }.execute()
    }

    /**
     * Fills the shared text first, then images, then the category views; e.g. category 1 with
     * three storage entries hides the cover, shows the pager and turns on the next arrow because 3
     * > 1.
     */
    private fun setData(data: EcPurchaseDetail) {
        itemNameText.text = data.name
        commentText.text = data.comment
        if (data.storage != null) {
            // loadUrl makes the cover visible for a non-blank URL, so the category 1 branch must
            // set it GONE after this call or it would show again.
            loadUrl(coverImage, getMainImage(data.storage))
            setImages(data.storage)
        }
        if (data.posterImageUrl != null) {
            loadCircleImage(posterImage, data.posterImageUrl)
        }
        headerCaption.text = data.name
        // Any other category value leaves icons, action text and the button's listener as the
        // layout set them.
        when (data.ecCategoryId) {
            1 -> {
                typeIcon.visibility = View.GONE
                smallTypeIcon.visibility = View.GONE
                actionText.text = getString(R.string.download)
                viewPager.visibility = View.VISIBLE
                imagePageCount.visibility = View.VISIBLE
                imageListScroll.visibility = View.VISIBLE
                coverImage.visibility = View.GONE
                // Without storage the action button gets no listener, so tapping it does nothing.
                if (data.storage != null) {
                    setDownloadAction(data.ecItemId)
                    // Only the next arrow is set here; the previous arrow keeps its layout
                    // visibility until displayArrow runs on a page change.
                    if (data.storage.size > 1) {
                        nextArrowImage.visibility = View.VISIBLE
                    }
                }
            }
            2 -> {
                typeIcon.visibility = View.VISIBLE
                smallTypeIcon.visibility = View.VISIBLE
                smallTypeIcon.setImageResource(R.drawable.ic_play_small_pink)
                typeIcon.setImageResource(R.drawable.ic_play_large)
                actionText.text = getString(R.string.play_ec_movie)
                if (data.storage != null) {
                    setVideoAction(getMediaUrl(data.storage))
                }
            }
            3 -> {
                typeIcon.visibility = View.VISIBLE
                smallTypeIcon.visibility = View.VISIBLE
                smallTypeIcon.setImageResource(R.drawable.ic_voice_small_pink)
                typeIcon.setImageResource(R.drawable.ic_voice_large)
                actionText.text = getString(R.string.play_ec_voice)
                audioTimeText.visibility = View.VISIBLE

                if (data.storage != null) {
                    setAudioAction(getMediaUrl(data.storage))
                    // getDuration picks the voice entry's duration and getTime formats it as
                    // minutes and seconds.
                    audioTimeText.text = getDuration(data.storage)
                }
            }
        }
    }

    /**
     * Does nothing once the activity is finishing, so no Glide load starts for a closing screen; a
     * blank URL hides the view instead of showing the not-found drawable.
     */
    private fun loadUrl(imageView: ImageView, url: String) {
        if (!isFinishing) {
            if (!url.isBlank()) {
                imageView.visibility = View.VISIBLE
                val option = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .fitCenter()

                Glide.with(this).asBitmap().load(url).apply(option).into(imageView)
            } else {
                imageView.visibility = View.GONE
            }
        }
    }

    /**
     * Unlike loadUrl, an empty URL keeps the view visible and shows the circular not-found
     * drawable directly.
     */
    private fun loadCircleImage(imageView: ImageView, url: String) {
        if (!isFinishing) {
            if (url.isNotEmpty()) {
                val option = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading_circle)
                    .error(R.drawable.lib_card_notfound_circle)
                    .fallback(R.drawable.lib_card_notfound_circle)
                    .dontAnimate()
                    .fitCenter()
                    .circleCrop()
                Glide.with(this).asBitmap().load(url).apply(option).into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound_circle)
            }
        }
    }

    /**
     * Builds two views over the same list: a thumbnail grid whose span count equals the image
     * count, so four images give one row of four columns, and a pager with one fragment per image
     * at matching positions.
     */
    private fun setImages(images: List<EcPurchaseStorage>) {

        // Captured and changed by the thumbnail and arrow listeners below, so all of them share
        // one counter.
        var currentPagerPosition = viewPager.currentItem
        val adapter = EcImageAdapter(
            this,
            images as ArrayList<EcPurchaseStorage>
        )
        // coerceAtLeast(1) keeps the span count at least 1, which GridLayoutManager requires, even
        // for an empty list.
        imageListView.layoutManager = GridLayoutManager(
            this,
            images.size.coerceAtLeast(1),
            LinearLayoutManager.VERTICAL,
            false
        )
        imageListView.setHasFixedSize(true)
        imageListView.adapter = adapter
        adapter.setOnItemClickListener(object :
            EcImageAdapter.OnItemClickListener {
            override fun onItemClick(
                view: View,
                position: Int
            ) {
                // Tapping the third of five thumbnails smooth-scrolls to index 2 and the label
                // reads "3/5".
                viewPager.setCurrentItem(position, true)
                currentPagerPosition = viewPager.currentItem
                setPageCount(viewPager.currentItem + 1, images.size)
            }
        })


        val fragmentList = ArrayList<Fragment>()

        // A null imageUrl becomes an empty string so every entry still gets a page and positions
        // stay aligned with the thumbnails.
        images.forEach {
            fragmentList.add(
                EcImageFragment.newInstance(it.imageUrl ?: "")
            )
        }

        val pagerAdapter =
            EcPagerAdapter(
                supportFragmentManager,
                fragmentList
            )
        viewPager.adapter = pagerAdapter

        // Reads the pre-scroll index, moves one page left, then decrements the counter; from index
        // 1 of 3 the counter becomes 0 and the label reads "1/3".
        prevArrowImage.setOnClickListener {
            currentPagerPosition = viewPager.currentItem
            viewPager.arrowScroll(View.FOCUS_LEFT)

            currentPagerPosition--
            adapter.updateRowIndex(currentPagerPosition)
            setPageCount(viewPager.currentItem + 1, images.size)
        }

        // Mirror of the previous arrow: from index 0 of 3 the pager moves to index 1, the counter
        // becomes 1 and the label reads "2/3".
        nextArrowImage.setOnClickListener {
            currentPagerPosition = viewPager.currentItem
            viewPager.arrowScroll(View.FOCUS_RIGHT)

            currentPagerPosition++
            adapter.updateRowIndex(currentPagerPosition)
            setPageCount(viewPager.currentItem + 1, images.size)
        }

        // Arrow visibility is refreshed only when a page is selected, whether by swipe, thumbnail
        // tap or arrow.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                displayArrow(position, fragmentList.size)
            }
        })

        // Sets the first label from wherever the pager is now, e.g. "1/4" on the first of four
        // images.
        setPageCount(viewPager.currentItem + 1, images.size)
    }

    /**
     * With 3 pages, position 0 shows only next, 2 shows only prev and 1 shows both; with 1 page,
     * position 0 first shows next, then the size check hides it again.
     */
    private fun displayArrow(position: Int, size: Int) {
        if (position == 0) {
            prevArrowImage.visibility = View.GONE
            nextArrowImage.visibility = View.VISIBLE
        } else if (position == size - 1) {
            prevArrowImage.visibility = View.VISIBLE
            nextArrowImage.visibility = View.GONE
        } else {
            prevArrowImage.visibility = View.VISIBLE
            nextArrowImage.visibility = View.VISIBLE
        }

        if (size == 1) {
            nextArrowImage.visibility = View.GONE
        }
    }

    /**
     * Shows the 1-based page over the total, e.g. 2 of 5 gives "2/5".
     */
    private fun setPageCount(currentPage: Int, totalPage: Int) {
        imagePageCount.text = "$currentPage/$totalPage"
    }

    /**
     * A click only shows the dialog built in onCreate; its OK button decides between asking
     * permission and downloading at once.
     */
    private fun setDownloadAction(ecItemId: Long) {
        actionButton.setOnClickListener {
            dialog.show()
        }
    }

    /**
     * An empty or null URL returns early, leaving both the button and the large icon without
     * listeners.
     */
    private fun setVideoAction(url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }
        actionButton.setOnClickListener {
            displayVideo(url)
        }
        typeIcon.setOnClickListener {
            displayVideo(url)
        }
    }

    private fun displayVideo(url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }
        MediaDisplayActivity.startVideo(this, url, false)
    }

    /**
     * Same as setVideoAction, but both the button and the icon toggle voice playback.
     */
    private fun setAudioAction(url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }
        actionButton.setOnClickListener {
            playAudio(url)
        }
        typeIcon.setOnClickListener {
            playAudio(url)
        }
    }

    /**
     * Stops playback when playing; otherwise shows a loading dialog and starts replay, and the
     * flag turns true only in onStart, so it follows real playback rather than the tap.
     */
    private fun playAudio(url: String?) {

        if (url.isNullOrEmpty()) {
            return
        }

        if (playingAudio) {
            player.stopReplay()
            playingAudio = false
            audioDesignChange(false)
        } else {
            val loadingDialog = DialogUtil.getInstance(this).showLoading()
            // Both callbacks are registered again before every start, and they dismiss the loading
            // dialog and update the UI when playback starts or ends.
            player.onStart {
                loadingDialog?.dismiss()
                playingAudio = true
                audioDesignChange(playingAudio)
            }
            player.onFinish {
                playingAudio = false
                audioDesignChange(playingAudio)
            }
            player.replayProfileVoice(url)
        }
    }

    /**
     * The parameter shadows the field, so the UI follows the value passed in, not the field
     * itself.
     */
    private fun audioDesignChange(playingAudio: Boolean) {
        if (playingAudio) {
            actionText.text = getString(R.string.pause_ec_item)
            smallTypeIcon.setImageResource(R.drawable.ic_stop_small_pink)
            typeIcon.setImageResource(R.drawable.ic_stop_large)
        } else {
            actionText.text = getString(R.string.play_ec_voice)
            smallTypeIcon.setImageResource(R.drawable.ic_voice_small_pink)
            typeIcon.setImageResource(R.drawable.ic_voice_large)

        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * When already granted it downloads at once; when a rationale is due it explains first and
     * requests on Allow, and Deny does nothing; otherwise it requests straight away, and the
     * answer comes to onRequestPermissionsResult.
     */
    fun askPermissions() {

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_required))
                    .setMessage(getString(R.string.permission_required_save_photo_from_web))
                    .setPositiveButton(getString(R.string.allow)) { dialog, which ->
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
                        )
                        dialog.dismiss()
                    }
                    .setNegativeButton(getString(R.string.deny)) { dialog, which ->
                        // 何もしない
                        dialog.cancel()
                    }
                    .show()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
                )
            }
        } else {
            downloadImage()
        }
    }

    /**
     * Only the first result is checked because a single permission is requested; a denial or an
     * empty array, as when the request is cancelled, downloads nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                if ((grantResults.isNotEmpty()
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    downloadImage()
                }
            }
        }
    }

    /**
     * Later entries overwrite earlier ones, so the last main image of file type 1 wins, else the
     * last other entry; for [A main, B not main] it returns A, for a null or empty list it returns
     * "".
     */
    private fun getMainImage(storages: List<EcPurchaseStorage>?): String {
        var mainImageUrl: String? = null
        var imageUrl: String? = null
        if (storages != null && storages.isNotEmpty()) {
            storages.forEach {
                if (it.isMain == 1 && it.fileType == 1) {
                    // A null URL still counts as found and becomes "", which loadUrl treats as
                    // blank and hides the view.
                    mainImageUrl = it.imageUrl ?: ""
                } else {
                    imageUrl = it.imageUrl ?: ""
                }
            }
        }

        if (mainImageUrl != null) {
            return mainImageUrl as String
        }

        if (imageUrl != null) {
            return imageUrl as String
        }
        return ""
    }

    /**
     * Takes the last entry of type 2 (hlsUrl) or 3 (audioUrl); if that entry's URL is null, the
     * result is null and the method returns "".
     */
    private fun getMediaUrl(storages: List<EcPurchaseStorage>?): String {
        var mediaUrl: String? = null
        if (storages != null && storages.isNotEmpty()) {
            storages.forEach {
                if (it.fileType == 2) {
                    mediaUrl = it.hlsUrl
                } else if (it.fileType == 3) {
                    mediaUrl = it.audioUrl
                }
            }
        }

        if (mediaUrl != null) {
            return mediaUrl as String
        }

        return ""
    }

    /**
     * Takes the duration of the last type 3 entry; with none, getTime(0) formats zero.
     */
    private fun getDuration(storages: List<EcPurchaseStorage>?) : String {
        var duration: Long  = 0
        if (storages != null && storages.isNotEmpty()) {
            storages.forEach {
                if (it.fileType == 3) {
                    duration = it.duration
                }
            }
        }

        return getTime(duration)
    }

    /**
     * Downloads the image at the pager's current index; storageList and the pager pages come from
     * the same response list, so the positions line up.
     */
    private fun downloadImage() {
        Toast.makeText(
            this,
            getString(R.string.download_start),
            Toast.LENGTH_SHORT
        ).show()

        // 今のViewpagerのページをとる
        val currentPagerPosition = viewPager.currentItem
        // 現在の画像のURLをとる
        val url = storageList.get(currentPagerPosition).imageUrl
        // 保存するディレクトリを作る
        val dir = Environment.DIRECTORY_DOWNLOADS
        val downloadDir = File(dir)
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }


        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val downloadUri = Uri.parse(url)

        val downloadRequest = DownloadManager.Request(downloadUri).apply {
            // Allows Wi-Fi and mobile data but not roaming.
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            setAllowedOverRoaming(false)
            // タイトル
            val filename = url?.substring(url.lastIndexOf("/") + 1)
            setTitle(filename)
            // notification表示のタイトル
            setTitle("【CHEERZ】" + getString(R.string.download_complete))
            // notification表示の内容
            setDescription(getString(R.string.download_complete))
            // notification表示するかの選択
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // 保存先のディレクトリとファイル名
            val downloadPath = "CHEERZ" + "/" + filename
            // downloadDir.toString() is the DIRECTORY_DOWNLOADS name, so the file lands in the
            // public Downloads directory as CHEERZ/<last path segment of the URL>.
            setDestinationInExternalPublicDir(downloadDir.toString(), downloadPath)

        }

        // ダウンロード開始と保存先の確認
        val id = downloadManager.enqueue(downloadRequest)
        // Filters the query to this single enqueued download.
        val query = DownloadManager.Query().setFilterById(id)


        // The loop ends when the download's row is gone, on success or on failure, and each pass
        // closes its cursor; pending, running and then success give three toasts, one per change.
        Thread(Runnable {
            var downloading = true

            while (downloading) {
                val cursor = downloadManager.query(query)
                if (!cursor.moveToFirst()) {
                    cursor.close()
                    break
                }
                // Success only clears the flag, so this pass still builds and toasts the success
                // message before the loop exits.
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    downloading = false


                }

                var status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                // A failed download never succeeds, so stop polling
                if (status == DownloadManager.STATUS_FAILED) {
                    downloading = false
                }
                // Builds the text off the main thread; showing it is posted to the UI thread
                // below.
                msg = statusMessage(url ?: "", status)

                // Comparing with lastMsg keeps the toast to status changes instead of every
                // polling pass.
                if (this.msg != lastMsg) {
                    // ToastなどのUIスレッドの処理をまとめる
                    runOnUiThread(Runnable {
                        Toast.makeText(
                            this,
                            this.msg,
                            Toast.LENGTH_SHORT
                        ).show()
                    })

                    lastMsg = this.msg
                }

                cursor.close()
            }

        }).start()
    }

    /**
     * Maps each DownloadManager status to display text; paused and any unknown status use fixed
     * English strings instead of resources.
     */
    fun statusMessage(url: String, status: Int): String {

        return if (status == DownloadManager.STATUS_PENDING) {
            getString(R.string.download_pending)
        } else if (status == DownloadManager.STATUS_RUNNING) {
            getString(R.string.download_doing)
        } else if (status == DownloadManager.STATUS_PAUSED) {
            "Paused"
        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
            getString(R.string.download_success)
        } else if (status == DownloadManager.STATUS_FAILED) {
            getString(R.string.download_failed)
        } else {
            "There's nothing to download"
        }
    }

    /**
     * Treats time as seconds: 125 gives 2 minutes and 5 seconds, passed to the m_ss format string.
     */
    private fun getTime(time: Long): String {
        val min = time / 60
        val sec = time % 60
        return getString(R.string.m_ss,min, sec)
    }
}
