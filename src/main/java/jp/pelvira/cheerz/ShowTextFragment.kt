/*
 * Displays a text asset under a header. newInstance stores the title and file name in the
 * arguments. Once the activity exists, the title fills the header and the named file under the
 * asset folder doc is read in full and shown as UTF-8 text. The back button calls the host's back
 * handling.
 */
package jp.pelvira.cheerz

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.io.IOException

import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views

class ShowTextFragment : SlideFragment() {

    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val headerCaption by Views.bind<TextView>(this, R.id.header_caption)
    private val contentText by Views.bind<TextView>(this, R.id.content_text)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_show_text, container, false)
    }

    companion object {
        private val TITLE = "TITLE"
        private val FILENAME = "FILENAME"

        /**
         * Shorthands for the Bundle string setter and getter; gets yields null for a missing key,
         * which callers replace with an empty string.
         */
        private fun Bundle.puts(key: String, value: String) = putString(key, value)
        private fun Bundle.gets(key: String) = getString(key)

        fun newInstance(title: String, filename: String): ShowTextFragment {
            val fragment = ShowTextFragment()
            val args = Bundle()
            args.puts(TITLE, title)
            args.puts(FILENAME, filename)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("ShowTextFragment", "onActivityCreated")
        val title = arguments?.gets(TITLE)

        headerCaption.text = title ?: ""
        backButton.setOnClickListener { activity?.onBackPressed() }
        try {
            val assets = activity?.assets
            val path = "doc/" + (arguments?.gets(FILENAME) ?: "")
            // With no file name the path is just "doc/", which ends in a slash, so nothing is read
            // and the content keeps its layout text.
            if (assets != null && !path.endsWith("/")) {
                val stream = assets.open(path)
                val outputStream = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                var len = stream.read(buffer)
                // read returns -1 at end of stream. All chunks are gathered before decoding, so a
                // multibyte UTF-8 character split across two reads still decodes correctly.
                while (len > 0) {
                    outputStream.write(buffer, 0, len)
                    len = stream.read(buffer)
                }
                contentText.text = outputStream.toString("UTF-8")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

}
