/*
 * Reports a large height change between measure passes to a listener as keyboard shown or hidden.
 * keyboardShown keeps the sign of the last such change.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class KeyboardDetectLayout : LinearLayout {

    companion object {
        private const val threshold = 50
    }

    private val postHandler = Handler()
    private var difference: Int = 0
    /**
     * The dp threshold is turned into pixels: at density 2.0 it is 100 px, and smaller changes are
     * ignored.
     */
    private val limit: Float by lazy { threshold * (context?.resources?.displayMetrics?.density ?: 1.0f) }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var onKeyboardDetect: ((visible: Boolean) -> Unit)? = null
    fun setOnKeyboardDetect(listener: (visible: Boolean) -> Unit) { onKeyboardDetect = listener }

    val keyboardShown: Boolean
        get() = difference > 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (onKeyboardDetect != null) {
            val mh = View.MeasureSpec.getSize(heightMeasureSpec)
            // height is the last laid-out size: a drop of 400 px gives diff 400, which reports
            // visible as true.
            val diff = height - mh
            if (Math.abs(diff) > limit) {
                difference = diff
                // Posted so that the listener runs after this measure pass, and only if the view
                // is still shown.
                postHandler.post {
                    if (isShown) {
                        onKeyboardDetect?.invoke(diff > 0)
                    }
                }
            }
        }
    }
}
