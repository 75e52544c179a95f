/*
 * Lets the user choose a fixed-aspect crop of a bitmap by dragging the image behind a frame drawn
 * on a SurfaceView. The inner Drawer holds all the state. surfaceChanged and setRatio compute the
 * frame rectangle dstRect, setBitmap swaps the image, and touch moves add to a pan offset. draw
 * scales the bitmap to fill the frame along one axis, paints it through a translation matrix and
 * darkens everything outside the frame. The image pans along one axis only: vertically when the
 * bitmap is relatively taller than the ratio, horizontally otherwise. getClippedBitmap maps the
 * pan offset back to bitmap pixels to cut out the chosen region.
 */
package jp.pelvira.cheerz.lib.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import jp.pelvira.cheerz.lib.LogUtil

class PhotoClippingView : SurfaceView, SurfaceHolder.Callback {

    /**
     * Aspect ratio in width and height units, not pixels; it stays 1 by 1 until setRatio is
     * called.
     */
    private class Size(val w : Int, val h : Int)

    init {
        holder.addCallback(this)
        isFocusable = true
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private inner class Drawer {

        private var bitmap : Bitmap? = null
        // Built from bitmap on the next draw; setting it to null makes draw recompute the scaled
        // bounds and the centering offset.
        private var drawable : Drawable? = null
        // True when the bitmap is relatively taller than the target ratio, so it is fitted to the
        // frame width and panned vertically; false fits it to the frame height and pans it
        // horizontally.
        private var portrait : Boolean = false
        private var height : Int = 0
        private var width : Int = 0

        private var dstRect : Rect = Rect(0, 0, 0, 0)
        private var gatePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Pan in screen pixels relative to dstRect's top-left corner; on the fixed axis it stays
        // 0, on the other it runs from a negative limit up to 0.
        private val offset = PointF(0f, 0f)
        private var matrix = Matrix()
        // Distance of the guide arrows from the frame edge: 12 dp converted to pixels.
        private val gap = 12f * resources.displayMetrics.density

        private var size = Size(1, 1)

        init {
            gatePaint.color = Color.argb(178, 0, 0, 0)
            gatePaint.style = Paint.Style.FILL
            arrowPaint.color = Color.argb(128, 255, 255, 255)
        }

        fun setSize(w : Int, h : Int) {
            width = w
            height = h
            // Fits the ratio into the surface, taking the full width when the surface is
            // relatively taller than the ratio and the full height otherwise.
            val dstWidth = if (size.h * w < size.w * h) w else (size.w * h / size.h)
            val dstHeight = if (size.h * w < size.w * h) (size.h * w / size.w) else h
            // The frame is that fitted size shrunk to 4/5 and centered. For ratio 3:4 on a 1000 by
            // 1000 surface, 4000 is not below 3000, so the fit is 750 by 1000, the frame 600 by
            // 800 and dstRect (200, 100)-(800, 900).
            val x = (w - (dstWidth * 4 / 5)) / 2
            val y = (h - (dstHeight * 4 / 5)) / 2
            dstRect = Rect(x, y, x + (dstWidth * 4 / 5), y + (dstHeight * 4 / 5))
            matrix.reset()
            matrix.postTranslate(dstRect.left.toFloat(), dstRect.top.toFloat())
            offset.x = 0f
            offset.y = 0f

            LogUtil.d("PhotoClippingView#setSize",
                    "[" + dstRect.left + ", " + dstRect.top + "]-[" +
                    dstRect.right + ", " + dstRect.bottom + "] (" +
                    offset.x + ", " + offset.y + ")")

            drawable = null
            redraw()
        }

        // Reuses the last surface size, so before surfaceChanged runs the frame is computed from 0
        // by 0 and is only right once the surface reports its size.
        fun setRatio(w : Int, h : Int) {
            size = Size(w, h)
            setSize(width, height)
        }

        fun setBitmap(bm : Bitmap?) {
            bitmap = bm
            offset.x = 0f
            offset.y = 0f
            if (bm != null)
                // For example, a 300 by 600 bitmap against 3:4 gives 1200 < 1800, so it counts as
                // portrait.
                portrait = bm.width * size.h < bm.height * size.w
            matrix.reset()
            matrix.postTranslate(dstRect.left.toFloat(), dstRect.top.toFloat())
            LogUtil.d("PhotoClippingView#setBitmap",
                    "[" + dstRect.left + ", " + dstRect.top + "]-[" +
                    dstRect.right + ", " + dstRect.bottom + "] (" +
                    offset.x + ", " + offset.y + ")")
            drawable = null
            redraw()
        }

        // Does nothing until draw has built the drawable, because the pan limits depend on its
        // scaled size.
        fun move(moved: PointF) {
            val d = drawable
            if (d != null) {
                offset.x += moved.x
                offset.y += moved.y

                val bounds = d.bounds
                val w = bounds.right - bounds.left
                val h = bounds.bottom - bounds.top * size.w
                if (size.h * w < size.w * h) {
                    offset.x = 0f
                    // Clamps the pan so the image keeps covering the frame: for a 600 by 1200
                    // image in a 3:4 frame the limit is 600 * 4 / 3 - 1200 = -400, so offset.y
                    // stays within -400..0.
                    offset.y = Math.max(Math.min(offset.y, 0f), (w * size.h / size.w - h).toFloat())
                } else if (size.h * w > size.w * h) {
                    offset.y = 0f
                    offset.x = Math.max(Math.min(offset.x, 0f), (h * size.w / size.h - w).toFloat())
                } else {
                    offset.x = 0f
                    offset.y = 0f
                }

                // The matrix is rebuilt from scratch, so the offset replaces any earlier
                // translation instead of adding to it.
                matrix.reset()
                matrix.postTranslate(dstRect.left.toFloat(), dstRect.top.toFloat())
                matrix.postTranslate(offset.x, offset.y)
                LogUtil.d("PhotoClippingView#move",
                        "[" + dstRect.left + ", " + dstRect.top + "]-[" +
                        dstRect.right + ", " + dstRect.bottom + "] (" +
                        offset.x + ", " + offset.y + ")")
                redraw()
            }
        }

        fun draw(canvas: Canvas) {
            canvas.drawColor(Color.WHITE)

            if (drawable == null) {
                val b = bitmap
                if (b == null) return

                val d = BitmapDrawable(resources, b)
                var w = dstRect.right - dstRect.left
                var h = dstRect.bottom - dstRect.top
                // Scales the bitmap to fill the frame width (portrait) or height and centers the
                // overflow. With a 600-pixel-wide frame at 3:4 and a 300 by 600 bitmap, h = 1200
                // and the frame height hh = 800, so offset.y = -200 and the middle of the image
                // shows. A bitmap with a zero side is stretched to the frame instead.
                if (b.width > 0 && b.height > 0) {
                    if (portrait) {
                        h = b.height * w / b.width
                        val hh = size.h * w / size.w
                        offset.y = ((hh - h) / 2).toFloat()
                    } else {
                        w = b.width * h / b.height
                        val ww = size.w * h / size.h
                        offset.x = ((ww - w) / 2).toFloat()
                    }
                }
                d.setBounds(0, 0, w, h)
                drawable = d

                matrix.reset()
                matrix.postTranslate(dstRect.left.toFloat(), dstRect.top.toFloat())
                matrix.postTranslate(offset.x, offset.y)
                LogUtil.d("PhotoClippingView#draw",
                        "[" + dstRect.left + ", " + dstRect.top + "]-[" +
                        dstRect.right + ", " + dstRect.bottom + "] (" +
                        offset.x + ", " + offset.y + ")")
            }

            val drawable = this.drawable
            if (drawable != null) {
                // Save and restore confine the pan matrix to the bitmap, so the gate is drawn in
                // plain surface coordinates.
                canvas.save()
                canvas.setMatrix(matrix)
                drawable.draw(canvas)
                canvas.restore()

                if (portrait)
                    drawPortraitGate(canvas)
                else
                    drawLandscapeGate(canvas)

            }
        }

        // Darkens the four bands around the frame and draws triangles above and below it at the
        // surface's center, pointing outward to show that the image pans vertically.
        private fun drawPortraitGate(canvas: Canvas) {
            // 枠外をグレーアウト
            canvas.drawRect(0f, 0f, dstRect.left.toFloat(), height.toFloat(), gatePaint)
            canvas.drawRect(dstRect.right.toFloat(), 0f, width.toFloat(), height.toFloat(), gatePaint)
            canvas.drawRect(dstRect.left.toFloat(), 0f, dstRect.right.toFloat(), dstRect.top.toFloat(), gatePaint)
            canvas.drawRect(dstRect.left.toFloat(), dstRect.bottom.toFloat(), dstRect.right.toFloat(), height.toFloat(), gatePaint)


            val centerX = width / 2

            run {
                val path = Path()
                path.moveTo(centerX.toFloat(), dstRect.top - gap)
                path.lineTo(centerX.toFloat() - gap, dstRect.top.toFloat() - gap / 4)
                path.lineTo(centerX.toFloat() + gap, dstRect.top.toFloat() - gap / 4)
                path.close()
                canvas.drawPath(path, arrowPaint)
            }

            run {
                val path = Path()
                path.moveTo(centerX.toFloat(), dstRect.bottom + gap)
                path.lineTo(centerX.toFloat() - gap, dstRect.bottom.toFloat() + gap / 4)
                path.lineTo(centerX.toFloat() + gap, dstRect.bottom.toFloat() + gap / 4)
                path.close()
                canvas.drawPath(path, arrowPaint)
            }
        }

        // Same as the portrait gate, but the triangles sit left and right of the frame for
        // horizontal panning.
        private fun drawLandscapeGate(canvas: Canvas) {
            // 枠外をグレーアウト
            canvas.drawRect(0f, 0f, width.toFloat(), dstRect.top.toFloat(), gatePaint)
            canvas.drawRect(0f, dstRect.bottom.toFloat(), width.toFloat(), height.toFloat(), gatePaint)
            canvas.drawRect(0f, dstRect.top.toFloat(), dstRect.left.toFloat(), dstRect.bottom.toFloat(), gatePaint)
            canvas.drawRect(dstRect.right.toFloat(), dstRect.top.toFloat(), width.toFloat(), dstRect.bottom.toFloat(), gatePaint)


            val centerY = height / 2

            run {
                val path = Path()
                path.moveTo(dstRect.left - gap, centerY.toFloat())
                path.lineTo(dstRect.left.toFloat() - gap / 4, centerY.toFloat() - gap)
                path.lineTo(dstRect.left.toFloat() - gap / 4, centerY.toFloat() + gap)
                path.close()
                canvas.drawPath(path, arrowPaint)
            }

            run {
                val path = Path()
                path.moveTo(dstRect.right + gap, centerY.toFloat())
                path.lineTo(dstRect.right.toFloat() + gap / 4, centerY.toFloat() - gap)
                path.lineTo(dstRect.right.toFloat() + gap / 4, centerY.toFloat() + gap)
                path.close()
                canvas.drawPath(path, arrowPaint)
            }
        }

        // Converts the pan offset from screen pixels to bitmap pixels by the scale between bitmap
        // and frame. In the portrait example, w = 300, crop height h = 4 * 300 / 3 = 400 and y =
        // 200 * 300 / 600 = 100, so rows 100..500 are returned. A crop that would run past the
        // bottom or right edge is cut short there.
        fun getClippedBitmap() : Bitmap? {
            val b = bitmap
            if (b != null) {
                if (portrait) {
                    val w = b.width
                    val dstWidth = dstRect.right - dstRect.left
                    val h = size.h * w / size.w
                    val y = Math.max(-offset.y * w / dstWidth, 0f).toInt()
                    if (y + h <= b.height)
                        return Bitmap.createBitmap(b, 0, y, w, h)
                    return Bitmap.createBitmap(b, 0, y, w, b.height - y)
                } else {
                    val h = b.height
                    val dstHeight = dstRect.bottom - dstRect.top
                    val w = size.w * h / size.h
                    val x = Math.max(-offset.x * h / dstHeight, 0f).toInt()
                    if (x + w <= b.width)
                        return Bitmap.createBitmap(b, x, 0, w, h)
                    return Bitmap.createBitmap(b, x, 0, b.width - x, h)
                }
            }
            return null
        }
    }

    private val drawer : Drawer = Drawer()

    fun setRatio(w : Int, h : Int) {
        drawer.setRatio(w, h)
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) { }

    /**
     * Each size change rebuilds the frame and drops the pan, so the image is centered again.
     */
    override fun surfaceChanged(surfaceHolder: SurfaceHolder,
                                format: Int, width: Int, height: Int) {
        drawer.setSize(width, height)
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) { }

    /**
     * lockCanvas returns null while the surface is unavailable, and drawing is skipped then;
     * finally posts the canvas even if draw throws.
     */
    private fun redraw() {
        val canvas = holder.lockCanvas()
        if (canvas != null) {
            try {
                drawer.draw(canvas)
            } finally {
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }

    fun setBitmap(bitmap: Bitmap) {
        drawer.setBitmap(bitmap)
    }

    private val lastPoint = PointF()
    private val movePoint = PointF()

    /**
     * Tracks the previous touch point, so each MOVE and UP passes move only the change since the
     * last event.
     */
    override fun onTouchEvent(ev: MotionEvent) : Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastPoint.x = ev.x
                lastPoint.y = ev.y
                redraw()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                movePoint.x = ev.x - lastPoint.x
                movePoint.y = ev.y - lastPoint.y
                lastPoint.x = ev.x
                lastPoint.y = ev.y
                drawer.move(movePoint)
                redraw()
                return true
            }
            MotionEvent.ACTION_UP -> {
                movePoint.x = ev.x - lastPoint.x
                movePoint.y = ev.y - lastPoint.y
                lastPoint.x = ev.x
                lastPoint.y = ev.y
                drawer.move(movePoint)
                redraw()
                return true
            }
            else -> {
                return super.onTouchEvent(ev)
            }
        }
    }

    @Synchronized fun getClippedBitmap() : Bitmap? = drawer.getClippedBitmap()
}
