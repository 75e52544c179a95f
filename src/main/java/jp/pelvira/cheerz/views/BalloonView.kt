/*
 * Shows a caption inside a balloon with a movable arrow. Every constructor inflates the layout
 * into this view before anything else, so the caption, icon and arrow properties, which act
 * directly on the inflated child views, can then be set from XML attributes or from code.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views.bind

/**
 * キャプション付き吹き出しビュー
 */
class BalloonView : FrameLayout {
    private val balloonCaption by bind<TextView>(R.id.balloon_caption)
    private val balloonArrow by bind<View>(R.id.balloon_arrow)

    var caption: String
        get() {
            return balloonCaption.text.toString()
        }
        set(value) {
            balloonCaption.text = value
        }

    /**
     * Places the drawable above the caption at its intrinsic size; reading it returns null.
     */
    private var iconDrawable: Drawable?
        get() = null
        set(value) {
            balloonCaption.setCompoundDrawablesWithIntrinsicBounds(null, value, null, null)
        }

    /**
     * Pixel offset of the arrow, stored as its left margin; reassigning the params makes the new
     * margin apply on the next layout.
     */
    var arrowOffset: Int
        get() {
            return (balloonArrow.layoutParams as LayoutParams).leftMargin
        }
        set(value) {
            val lp = balloonArrow.layoutParams as LayoutParams
            lp.leftMargin = value
            balloonArrow.layoutParams = lp
        }

    constructor(context: Context) : super(context) {
        initialize(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context, attrs, defStyle)
    }

    private fun initialize(context: Context, attrs: AttributeSet?, defStyle: Int) {
        LayoutInflater.from(context).inflate(R.layout.view_balloon, this)

        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.BalloonView, defStyle, 0)
            caption = ta.getString(R.styleable.BalloonView_caption) ?: ""
            iconDrawable = ta.getDrawable(R.styleable.BalloonView_iconDrawable)
            // With XML attributes but no offset given, the arrow sits 100 pixels from the left;
            // views built in code keep the layout file's margin.
            arrowOffset = ta.getDimensionPixelSize(R.styleable.BalloonView_arrowOffset, 100)
            ta.recycle()
        }
    }
}
