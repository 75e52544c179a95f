/*
 * Draws a square, ring-shaped progress gauge. onDraw builds a ring mask and an offscreen gauge
 * bitmap from the current bounds when they are missing; onSizeChanged drops both so they are
 * rebuilt at the new size. Drawing stacks two saveLayer layers: the mask goes into the first, and
 * the gauge is drawn into the second, which uses SRC_IN, so on restore the gauge shows only where
 * the ring is opaque. drawGauge repaints the gauge bitmap every frame as a base fill, a white top
 * half and a pink wedge pivoting on the centre, angled by progress over max. Setting max or
 * progress redraws the view, and progress is clamped to 0..max.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import jp.pelvira.cheerz.R

class CircleGaugeView : View {
    /**
     * Ring thickness in pixels, set from the gaugeWidth attribute.
     */
    private var gaugeWidth = 1
    private var maxValue = 100
    private var progressValue = 0
    /**
     * The drawable fields below are cached between frames and reset in onSizeChanged.
     */
    private var maskDrawable: Drawable? = null
    private var gaugeDrawable: BitmapDrawable? = null
    private var bounds: Rect? = null
    private var boundsF: RectF? = null

    /**
     * maskedPaint keeps source pixels only where the destination is opaque, and erasePaint clears
     * the destination wherever it draws.
     */
    private val maskedPaint: Paint
    private val copyPaint: Paint
    private val drawPaint: Paint
    private val erasePaint: Paint

    var max: Int
        get() {
            return this.maxValue
        }
        set(value) {
            // Stored as given, without re-clamping a progress that is already set.
            this.maxValue = value
            this.invalidate()
        }

    var progress: Int
        get() {
            return this.progressValue
        }
        set(value) {
            // Clamped against the current maxValue, so with max 100 a value of 130 becomes 100 and
            // -5 becomes 0; set max before progress.
            var progress = value
            if (progress < 0) {
                progress = 0
            } else if (progress > this.maxValue) {
                progress = this.maxValue
            }

            this.progressValue = progress
            this.invalidate()
        }

    init {
        this.maskedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }

        this.copyPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        this.drawPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }

        this.erasePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.initAttrs(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.initAttrs(context, attrs, defStyleAttr)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored, so the view is always square with the width's size.
        this.setMeasuredDimension(widthSize, widthSize)
    }

    /**
     * Viewのレイアウトが変わった時に呼び出されるメソッド
     * w, h	変化後の新しい幅、高さ
     * oldw, oldh	変化する前の古い幅、高さ
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Clearing both drawables makes the next onDraw rebuild them at the new size.
        this.bounds = Rect(0, 0, w, h)
        this.boundsF = RectF(this.bounds)
        this.maskDrawable = null
        this.gaugeDrawable = null
    }

    override fun onDraw(canvas: Canvas) {
        if (this.maskDrawable == null && this.bounds != null) {
            this.maskDrawable = this.createMask(this.bounds!!)
        }

        if (this.gaugeDrawable == null && this.bounds != null) {
            this.gaugeDrawable = this.createDrawable(this.bounds!!)
        }

        if (this.maskDrawable != null && this.gaugeDrawable != null) {
            // The first layer receives the mask. The second, restored through maskedPaint, keeps
            // the gauge only over opaque mask pixels; restoreToCount pops both layers.
            val checkPoint = canvas.saveLayer(this.boundsF, this.copyPaint, Canvas.ALL_SAVE_FLAG)
            this.maskDrawable!!.draw(canvas)
            canvas.saveLayer(this.boundsF, this.maskedPaint, Canvas.ALL_SAVE_FLAG)
            super.onDraw(canvas)

            if (this.gaugeDrawable != null) {
                this.drawGauge(this.gaugeDrawable!!)?.draw(canvas)
            }

            canvas.restoreToCount(checkPoint)
        } else {
            super.onDraw(canvas)
        }
    }

    private fun initAttrs(context: Context, attrs: AttributeSet?, defStyle: Int) {
        attrs?.let {
            val attrArray = context.obtainStyledAttributes(attrs, R.styleable.CircleGaugeView, defStyle, 0)
            // Defaults are 1 px, 100 and 0.
            this.gaugeWidth = attrArray.getDimensionPixelSize(R.styleable.CircleGaugeView_gaugeWidth, 1)
            this.maxValue = attrArray.getInt(R.styleable.CircleGaugeView_maxValue, 100)
            this.progressValue = attrArray.getInt(R.styleable.CircleGaugeView_progressValue, 0)
            attrArray.recycle()
        }
    }

    private fun createMask(bounds: Rect): Drawable {
        val bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // The radius comes from the height; because onMeasure keeps the view square, the circle
        // touches every edge. Example: a 200 px view with gaugeWidth 10 leaves a ring between
        // radius 90 and 100.
        val radius = (bounds.height() / 2).toFloat()
        this.drawPaint.color = Color.WHITE

        canvas.drawCircle(radius, radius, radius, this.drawPaint)
        // DST_OUT removes the inner disc, so only the outer band stays opaque.
        canvas.drawCircle(radius, radius, radius - this.gaugeWidth.toFloat(), this.erasePaint)

        val drawable = BitmapDrawable(this.resources, bitmap)
        drawable.bounds = bounds
        return drawable
    }

    private fun createDrawable(bounds: Rect): BitmapDrawable {
        // A blank bitmap that drawGauge clears and repaints on every frame.
        val bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
        val drawable = BitmapDrawable(this.resources, bitmap)
        drawable.bounds = bounds
        return drawable
    }

    private fun drawGauge(gauge: BitmapDrawable): BitmapDrawable? {
        val canvas = Canvas(gauge.bitmap)
        // Cleared first because the same bitmap is reused from the last frame.
        gauge.bitmap.eraseColor(Color.TRANSPARENT)
        val height = gauge.bitmap.height.toFloat()
        val width = gauge.bitmap.width.toFloat()
        val half = height / 2

        this.drawPaint.color = 0x33FFFFFF
        canvas.drawRect(0f, 0f, width, height, this.drawPaint)
        this.drawPaint.color = Color.WHITE
        canvas.drawRect(0f, 0f, width, half, this.drawPaint)
        this.drawPaint.color = ContextCompat.getColor(this.context, R.color.cheerz_pink)

        // The ratio sets the wedge's top edge at an angle of ratio×180° from the left horizontal
        // through the centre, sweeping over the top half. Example: ratio 0.4 with half 100 uses
        // tan(0.1π)≈0.325, putting the edge at x≈67.5 on the top border.
        val ratio = this.progressValue.toFloat() / this.maxValue
        when {
            ratio == 0f -> {
                this.drawPaint.color = Color.WHITE
                canvas.drawRect(0f, 0f, width, half, this.drawPaint)
            }
            // Up to 0.25 the edge meets the left border, reaching the top-left corner at 0.25,
            // where tan(π/4)=1.
            ratio <= 0.25f -> {
                val pos = Path().apply {
                    moveTo(half, half)
                    lineTo(0f, half)
                    lineTo(0f, half - tan(ratio) * half)
                    close()
                }
                canvas.drawPath(pos, this.drawPaint)
            }
            // From 0.25 to 0.5 the edge runs along the top border toward x=half, which is directly
            // above the centre.
            ratio <= 0.5f -> {
                val pos = Path().apply {
                    moveTo(half, half)
                    lineTo(0f, half)
                    lineTo(0f, 0f)
                    lineTo(half - tan(0.5f - ratio) * half, 0f)
                    close()
                }
                canvas.drawPath(pos, this.drawPaint)
            }
            // From 0.5 to 0.75 the edge passes the centre and reaches x=width at 0.75, since the
            // view is square.
            ratio <= 0.75f -> {
                val pos = Path().apply {
                    moveTo(half, half)
                    lineTo(0f, half)
                    lineTo(0f, 0f)
                    lineTo(half + tan(ratio - 0.5f) * half, 0f)
                    close()
                }
                canvas.drawPath(pos, this.drawPaint)
            }
            // Past 0.75 the edge comes down the right border, reaching y=half as the ratio
            // approaches 1.
            ratio < 1.0f -> {
                val pos = Path().apply {
                    moveTo(half, half)
                    lineTo(0f, half)
                    lineTo(0f, 0f)
                    lineTo(width, 0f)
                    lineTo(width, half - tan(1f - ratio) * half)
                    close()
                }
                canvas.drawPath(pos, this.drawPaint)
            }
            else -> {
                // A full ratio fills the whole top half pink.
                canvas.drawRect(0f, 0f, width, half, this.drawPaint)
            }
        }

        return gauge
    }

    private fun tan(ratio: Float): Float {
        // Maps a ratio to radians by multiplying by π before taking the tangent.
        return Math.tan(ratio * Math.PI).toFloat()
    }
}
