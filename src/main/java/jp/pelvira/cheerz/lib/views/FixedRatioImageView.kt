/*
 * Image view that can set its height as a fixed multiple of its measured width and can clip its
 * drawing to a mask drawable. Both come from the FixedRatioImageView style attributes read in the
 * constructors. height_ratio and max_ratio control the sizing, and mask_drawable is used only
 * below Lollipop or when force_mask is set. onSizeChanged records the bounds that onDraw uses for
 * its mask layers, and resetHeightRatio lets subclasses change the ratio at runtime.
 */
package jp.pelvira.cheerz.lib.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import jp.pelvira.cheerz.lib.R

open class FixedRatioImageView : ImageView {
    protected var heightRatio = 0f

    constructor(context: Context) : super(context) {
        initForClip(context, null, 0)
        initRatio(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initForClip(context, attrs, 0)
        initRatio(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr) {
            initForClip(context, attrs, defStyleAttr)
            initRatio(context, attrs, defStyleAttr)
    }

    protected open fun initRatio(context: Context, attrs: AttributeSet?, defStyle: Int) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView, defStyle, 0)
            // A ratio of 0 means there is no fixed ratio, so onMeasure defers to ImageView.
            heightRatio = a.getFloat(R.styleable.FixedRatioImageView_height_ratio, 0f)
            // Without max_ratio, the ratio has no cap.
            maxRatio = a.getFloat(R.styleable.FixedRatioImageView_max_ratio, Float.MAX_VALUE)
            a.recycle()
        }
    }

    open fun resetHeightRatio(ratio: Float) {
        // A ratio equal to the current one skips relayout. Otherwise the ratio is capped at
        // maxRatio and stored: with maxRatio 1.5, a ratio of 2.0 stores 1.5.
        if (ratio != heightRatio) {
            heightRatio = java.lang.Math.min(ratio, maxRatio)
            requestLayout()
        }
    }

    open fun resetHeightRatio(height: Int, width: Int) {
        // A width of zero or less leaves the ratio unchanged. A height of 200 with a width of 400
        // gives 0.5.
        if (width > 0) {
            resetHeightRatio(height / width.toFloat())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height follows only the width spec's size and ignores the height spec. A width of
        // 400 with ratio 0.75 measures 400 by 300, with the fraction truncated.
        if (heightRatio > 0.0) {
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(width, (width * heightRatio).toInt())
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    private var forceMask: Boolean = false
    private var maxRatio = Float.MAX_VALUE
    private var maskDrawable: Drawable? = null
    private var maskedPaint: Paint? = null
    private var copyPaint: Paint? = null
    private var bounds: Rect? = null
    private var boundsF: RectF? = null

    private fun initForClip(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // Paintの準備
        maskedPaint = Paint().apply {
            // SRC_ATOP keeps the image's pixels only where the mask already covers the layer
            // below.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        }
        copyPaint = Paint()

        // マスク画像の読み込み
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView, defStyle, 0)
            // force_mask is read before the mask, because setMaskDrawable checks it.
            forceMask = a.getBoolean(R.styleable.FixedRatioImageView_force_mask, false)
            val maskDrawable = a.getDrawable(R.styleable.FixedRatioImageView_mask_drawable)
            if (maskDrawable != null) {
                setMaskDrawable(maskDrawable)
            }
            a.recycle()
        }
    }

    private fun setMaskDrawable(maskDrawable: Drawable) {
        // On Lollipop and later without force_mask, the drawable is dropped and the view draws
        // unmasked.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP || forceMask) {
            this.maskDrawable = maskDrawable
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // These bounds size both layers and the mask in onDraw.
        this.bounds = Rect(0, 0, w, h)
        boundsF = RectF(bounds)
    }

    override fun onDraw(canvas: Canvas) {
        if (maskDrawable != null) {
            // The first layer receives the mask. Its save count lets a single restore pop both
            // layers later.
            val saveCount = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                canvas.saveLayer(boundsF, copyPaint, Canvas.ALL_SAVE_FLAG)
            } else {
                canvas.saveLayer(boundsF, copyPaint)
            }
            // Before the first size change the bounds are still null, so an empty rect is used.
            maskDrawable?.bounds = bounds ?: Rect()

            maskDrawable?.draw(canvas)
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                canvas.saveLayer(boundsF, maskedPaint, 0)
            } else {
                // The image is drawn into a second layer whose SRC_ATOP paint applies when that
                // layer merges onto the mask.
                canvas.saveLayer(boundsF, maskedPaint)
            }
            super.onDraw(canvas)
            // Restoring composites the image onto the mask, then the masked result onto the
            // canvas.
            canvas.restoreToCount(saveCount)
        } else {
            super.onDraw(canvas)
        }
    }
}
