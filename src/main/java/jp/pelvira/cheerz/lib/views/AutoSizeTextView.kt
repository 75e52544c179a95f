/*
 * Text view that shrinks its text at draw time until the text fits within its max width, less the
 * horizontal padding. Each draw starts again from the size the caller last set. The setTextSize
 * overrides record that size, while onDraw changes the size only through the superclass. This
 * keeps the shrinking from overwriting the remembered size.
 */
package jp.pelvira.cheerz.lib.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

class AutoSizeTextView : TextView {
    constructor(context: Context) : super(context) {
        density = resources.displayMetrics.density
        originalTextSize = textSize
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        density = resources.displayMetrics.density
        originalTextSize = textSize
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        density = resources.displayMetrics.density
        originalTextSize = textSize
    }

    private val workRect = Rect()
    /**
     * One dp in pixels, used as the step by which the trial size shrinks.
     */
    private val density: Float
    /**
     * The caller's size in pixels, restored as the starting point on every draw.
     */
    private var originalTextSize: Float

    override fun setTextSize(size: Float) {
        super.setTextSize(size)
        originalTextSize = textSize
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        originalTextSize = textSize
    }

    override fun setMaxWidth(maxpixels: Int) {
        super.setMaxWidth(maxpixels)
        // Invalidating makes onDraw run the fitting again against the new limit.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        var trialTextSize = originalTextSize
        val text = text.toString()
        // This holds the combined left and right padding.
        val available = paddingLeft + paddingRight.toFloat()
        while (true) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, trialTextSize)
            paint.getTextBounds(text, 0, text.length, workRect)
            val calcTextWidth = (workRect.right - workRect.left).toFloat()
            // A further 2px is kept free beyond the padding.
            val maxTextWidth = maxWidth - available - 2.0f
            // The size drops by one dp only after the current size has been measured, so the size
            // last applied is the one that fit. With density 2 and a 20px start, the trials are
            // 20, 18, 16 and so on. The loop also stops once the next trial would be 3px or less.
            trialTextSize -= density
            if (calcTextWidth <= maxTextWidth || trialTextSize <= 3.0f) break
        }
        super.onDraw(canvas)
    }
}
