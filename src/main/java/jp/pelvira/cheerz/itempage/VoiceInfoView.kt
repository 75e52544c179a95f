/*
 * Shows a caption built from a required count: show() formats the count into a string resource,
 * renders it as HTML, reveals the view and wires both the close button and the view itself to hide
 * it. Every constructor inflates the layout into this view first, so the bound child views exist
 * before show() is used.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import android.text.Html
import android.text.Spanned
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views

public class VoiceInfoView : LinearLayout {

    private val closeButton: View by Views.bind(this, R.id.voice_info_close)

    private val captionText: TextView by Views.bind(this, R.id.voice_info_require_count)

    public constructor(context: Context) : super(context) {
        initialize(context)
    }

    public constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    public constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        LayoutInflater.from(context.applicationContext).inflate(R.layout.view_voice_info, this)
    }

    public fun show(requireCount: Int) {
        // Listeners are set again on each show() call, replacing rather than stacking the earlier
        // ones.
        closeButton.setOnClickListener { setVisibility(View.GONE) }
        setOnClickListener { setVisibility(View.GONE) }

        val caption = context.getString(R.string.require_count_for_voice, requireCount)
        captionText.setText(getHtml(caption))

        setVisibility(View.VISIBLE)
    }

    @Suppress("DEPRECATION")
    private fun getHtml(html: String): Spanned {
        return Html.fromHtml(html)
    }
}
