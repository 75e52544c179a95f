/*
 * Shows an upgrade prompt whose caption, description, target URL and closability come from the
 * arguments bundle built by newInstance. In onActivityCreated it may reveal a close button and
 * mark the host's result OK. It then labels the submit button with the caption and makes it open
 * the URL, and fills the description text. The bundle keys are the same strings as
 * StatusActivity's extra names, but they are declared again here.
 */
package jp.pelvira.cheerz.status

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views

class UpgradeFragment : Fragment() {

    private val closeButton: Button by Views.bind(this, R.id.close_button)

    private val submitButton: Button by Views.bind(this, R.id.submit_button)

    private val descriptionText: TextView by Views.bind(this, R.id.description_text)

    private val titleText: TextView by Views.bind(this, R.id.title_text)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_upgrade, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("UpgradeFragment", "onActivityCreated")

        // Missing arguments count as not closable. In that case the close button keeps its layout
        // visibility and the result stays as the host set it.
        val closable = arguments?.getBoolean(CLOSABLE) ?: false
        // RESULT_OK is set as soon as the screen is closable, not when the button is tapped. Any
        // later finish of the host reports OK.
        if (closable && activity != null && view != null) {
            // 閉じるアイコンを有効化
            activity?.setResult(Activity.RESULT_OK)
            closeButton.visibility = View.VISIBLE
            closeButton.setOnClickListener {
                activity?.finish()
            }
        }

        val caption = arguments?.getString(CAPTION)
        submitButton.text = caption
        // The URL is read from the arguments at click time. A null URL makes the tap do nothing.
        submitButton.setOnClickListener {
            val args = arguments
            if (args != null) {
                val url = args.getString(JUMP_URL)
                if (url != null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
            }
        }
        val description = arguments?.getString(DESCRIPTION)
        // For example, with the empty description that StatusActivity passes by default, the
        // title's layout text moves into the description view and the title is hidden, so the same
        // text does not appear twice.
        if (description != null && description.isNotEmpty()) {
            descriptionText.text = description
        } else {
            descriptionText.text = titleText.text
            titleText.visibility = View.GONE
        }
    }

    companion object {
        private const val CAPTION = "CAPTION"
        private const val DESCRIPTION = "DESCRIPTION"
        private const val JUMP_URL = "JUMP_URL"
        private const val CLOSABLE = "CLOSABLE"
        /**
         * The values are stored in the arguments bundle, which the fragment manager keeps across
         * recreation, so onActivityCreated can read them back. Only the caption may be null.
         */
        fun newInstance(caption: String?, description: String, url: String, closable: Boolean): UpgradeFragment {
            val fragment = UpgradeFragment()
            val args = Bundle()
            args.putString(CAPTION, caption)
            args.putString(DESCRIPTION, description)
            args.putString(JUMP_URL, url)
            args.putBoolean(CLOSABLE, closable)
            fragment.arguments = args
            return fragment
        }
    }
}
