/*
 * Lets the user change their nickname and, optionally, their icon. onCreate fills the form from
 * the Backend's current user. The pick button opens the system chooser, and onActivityResult
 * decodes the chosen image into the clipping view and sets picked. submit checks the name, then in
 * one background task uploads the clipped icon first, if there is one, and then the name; it
 * finishes the screen on success.
 */
package jp.pelvira.cheerz.editpage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.FileOutputStream

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.views.PhotoClippingView
import jp.pelvira.cheerz.utils.TrackUtil

/**
 * プロフィール編集: the nickname and the icon, a square clipped from an image picked on the device.
 */
class EditActivity : FragmentActivity() {
    private val backButton: View by Views.bind(this, R.id.back_button)
    private val iconImage: ImageView by Views.bind(this, R.id.icon_image)
    private val clippingView: PhotoClippingView by Views.bind(this, R.id.clipping_view)
    private val pickButton: View by Views.bind(this, R.id.pick_button)
    private val nameText: EditText by Views.bind(this, R.id.name_text)
    private val submitButton: View by Views.bind(this, R.id.submit_button)

    /**
     * True once an image has been decoded into clippingView; only then does submit read a clipped
     * bitmap.
     */
    private var picked = false

    companion object {
        private const val PICK_IMAGE = 1

        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, EditActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        LogUtil.i("EditActivity", "onCreate")

        val user = Backend.sharedInstance(this).user
        nameText.setText(user.profile.name)
        Glide.with(this).asBitmap().load(user.profile.imageUrl)
                .apply(RequestOptions().placeholder(R.drawable.lib_card_loading_circle)
                        .error(R.drawable.lib_card_notfound_circle).circleCrop())
                .into(iconImage)

        backButton.setOnClickListener { finish() }
        pickButton.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE)
        }
        submitButton.setOnClickListener { submit() }
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("プロフィール編集")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, a different request code or a missing Uri leaves the current icon
        // untouched.
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || uri == null) {
            return
        }
        // use closes the stream. If the image cannot be opened or decoded, the method returns
        // quietly and picked stays unchanged.
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        iconImage.visibility = View.GONE
        clippingView.visibility = View.VISIBLE
        // A 1:1 ratio keeps the clipped icon square.
        clippingView.setRatio(1, 1)
        clippingView.setBitmap(bitmap)
        picked = true
    }

    private fun submit() {
        // Trims spaces and control characters at both ends, so a name made only of blanks counts
        // as empty.
        val name = nameText.text.toString().trim { it <= ' ' }
        if (name.isEmpty()) {
            DialogUtil.forEntry(this).errorMessage(R.string.err_empty_nickname)
            return
        }
        // The bitmap is clipped on the main thread before the task starts, since the background
        // lambda must not touch views.
        val clipped = if (picked) clippingView.getClippedBitmap() else null
        ApiTask2(this, ApiTask.Failed.Alert) { context ->
            val backend = Backend.sharedInstance(context)
            if (clipped != null) {
                // The cache file name is fixed, so each submit overwrites the previous temporary
                // icon.
                val file = File(context.cacheDir, "edit_icon.jpg")
                // Writes a JPEG at quality 90; the file is closed before the upload reads it.
                FileOutputStream(file).use { clipped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                backend.usersEditImage(Uri.fromFile(file))
            }
            // This runs after the image upload, and its User becomes the task result. If the
            // upload throws, the name is not sent.
            backend.usersEdit(name)
        }.onSuccess { user ->
            if (user.hasNgWord()) {
                DialogUtil.forConfirm(this).alert(R.string.improper_name) { finish() }
            } else {
                finish()
            }
        }.withLoading().execute()
    }
}
