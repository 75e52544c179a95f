/*
 * Shows a gauge button made of a base image clipped from the bottom to the ratio progress/max, an
 * overlay image picked from three drawables, and a caption. XML attributes set the first max,
 * progress and drawables. Then initialize inflates the child layout and applies progress through
 * its setter. Each change of max, progress, enabled or selected recomputes the clip level and sets
 * the overlay again, so both images follow progressValue and maxValue.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views

class GaugeButton : FrameLayout {

    /**
     * Child views are read through .value on each access, so they can be used only after
     * initialize has inflated the layout.
     */
    private val baseImageLazy = Views.bind<ImageView>(this, R.id.base_image)
    private val topImageLazy = Views.bind<ImageView>(this, R.id.top_image)
    private val captionTextLazy = Views.bind<TextView>(this, R.id.caption_text)

    private var maxValue = 100
    private var progressValue = 0

    /**
     * Wraps the base attribute drawable; its level, from 0 to 10000, sets how much of the image is
     * shown.
     */
    private var baseDrawable: ClipDrawable? = null
    /**
     * Overlay used while the gauge is below max; topDrawable1 and topDrawable2 serve a full gauge,
     * as topDrawable chooses.
     */
    private var topDrawable0: Drawable? = null
    private var topDrawable1: Drawable? = null
    private var topDrawable2: Drawable? = null

    constructor(context: Context) : super(context) {
        initialize(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context, attrs, defStyle)
    }

    /**
     * Without attrs the defaults stay: max 100, progress 0 and no drawables, so both images get
     * null.
     */
    private fun initialize(context: Context, attrs: AttributeSet?, defStyle: Int) {

        if (attrs != null) {

            val array = context.obtainStyledAttributes(attrs, R.styleable.GaugeButton, defStyle, 0)

            maxValue = array.getInt(R.styleable.GaugeButton_maxValue, 100)
            progressValue = array.getInt(R.styleable.GaugeButton_progressValue, 0)
            // The gauge fills upward from the bottom
            baseDrawable = ClipDrawable(array.getDrawable(R.styleable.GaugeButton_baseDrawable), Gravity.BOTTOM, ClipDrawable.VERTICAL)
            topDrawable0 = array.getDrawable(R.styleable.GaugeButton_topDrawable0)
            topDrawable1 = array.getDrawable(R.styleable.GaugeButton_topDrawable1)
            topDrawable2 = array.getDrawable(R.styleable.GaugeButton_topDrawable2)

            array.recycle()
        }

        // Inflation comes first because the image calls and the progress setter below reach into
        // the inflated children.
        LayoutInflater.from(context).inflate(R.layout.gaude_button, this)

        baseImage.setImageDrawable(baseDrawable)
        topImage.setImageDrawable(topDrawable)
        // Going through the setter clamps the XML value into 0..max and sets the clip level and
        // overlay.
        progress = progressValue

    }

    private val baseImage: ImageView
        get() = baseImageLazy.value

    private val topImage: ImageView
        get() = topImageLazy.value

    private val captionText: TextView
        get() = captionTextLazy.value

    var max: Int
        get() = maxValue
        set(value) {
            // Values of zero or less are ignored, which also keeps this setter's level division
            // from dividing by zero.
            if (value > 0) {
                maxValue = value
                // Level is progress scaled to 0..10000 against the new max: with progress 30 and
                // max 200 it is 1500, so the bottom 15% shows.
                baseDrawable?.level = progressValue * 10000 / value
                topImage.setImageDrawable(topDrawable)
            }
        }

    var progress: Int
        get() {
            // While isAlwaysMax is set, reads report max whatever progressValue holds.
            return if (isAlwaysMax) {
                maxValue
            } else {
                progressValue
            }
        }
        set(value) {

            if (isAlwaysMax) {
                progressValue = maxValue
            } else {
                // Clamped into 0..maxValue: with max 100, -5 becomes 0 and 150 becomes 100.
                progressValue =
                    if (value < 0) {
                        0
                    } else if (value > maxValue) {
                        maxValue
                    } else {
                        value
                    }
            }

            // With progress 30 and max 100 the level is 3000, so the bottom 30% of the base image
            // shows.
            baseDrawable?.level = progressValue * 10000 / maxValue
            topImage.setImageDrawable(topDrawable)

        }

    /**
     * Setting true only pins progressValue to max; the images are set again on the next progress,
     * max, enabled or selected change.
     */
    var isAlwaysMax: Boolean = false
        set(value) {
            field = value
            if (value) {
                progressValue = maxValue
            }
        }

    var caption: String
        get() = captionText.text.toString()
        set(value) {
            captionText.text = value
        }

    /**
     * Order matters: a gauge that is not full gives topDrawable0. A full gauge gives topDrawable2
     * if selected, topDrawable1 if enabled and not selected, and topDrawable2 if disabled.
     */
    private val topDrawable: Drawable?
        get() = when {
            progressValue < maxValue -> topDrawable0
            isSelected -> topDrawable2
            isEnabled -> topDrawable1
            else -> topDrawable2
        }

    /**
     * Both overrides set the overlay again because topDrawable reads isEnabled and isSelected.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        topImage.setImageDrawable(topDrawable)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        topImage.setImageDrawable(topDrawable)
    }

}
