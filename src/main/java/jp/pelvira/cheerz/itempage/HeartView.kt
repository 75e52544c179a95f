/*
 * Animates hearts that rise from the bottom-right corner of a transparent TextureView.
 * addAnimation queues a Heart with a random arc in the inner Drawer. If no thread is running, it
 * starts one that executes run(), redrawing about every 10 ms while the surface is alive and any
 * heart is queued or in flight. Each frame applies the Drawer's corner matrix, then each heart's
 * own position, scale, rotation and alpha, and drops finished hearts. When the loop ends, the
 * thread reference is cleared and onOverListener is posted to the handler. Destroying the surface
 * clears all hearts and ends the loop.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.os.Handler
import android.util.AttributeSet
import android.view.TextureView

import java.util.Random

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil

import kotlin.math.abs

class HeartView : TextureView, TextureView.SurfaceTextureListener, Runnable {

    /**
     * A Handler made with no looper argument binds to the looper of the thread that builds the
     * view, so onOverListener runs there and not on the drawing thread.
     */
    private val postHandler = Handler()
    private val drawer: Drawer = Drawer()

    /**
     * The surface callbacks write this flag and the drawing thread reads it through
     * Drawer.alive(), so it must be visible across threads.
     */
    @Volatile
    private var alive = false

    /**
     * Called after each drawing loop finishes.
     */
    var onOverListener: ((HeartView) -> Unit)? = null

    constructor(context: Context) 
        : super(context) {
        initialize(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?)
        : super(context, attrs) {
        initialize(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
        : super(context, attrs, defStyleAttr) {
        initialize(attrs, defStyleAttr)
    }

    private fun initialize(attrs: AttributeSet?, defStyle: Int) {

        surfaceTextureListener = this
        isOpaque = false
        isFocusable = true

        if (attrs != null) {
            // The bottomMargin and rightMargin attributes move the hearts' origin up and to the
            // left of the corner. Both default to 0.
            val array = context.obtainStyledAttributes(attrs, R.styleable.HeartView, defStyle, 0)
            drawer.setBottomOffset(array.getDimensionPixelSize(R.styleable.HeartView_bottomMargin, 0).toFloat())
            drawer.setRightOffset(array.getDimensionPixelSize(R.styleable.HeartView_rightMargin, 0).toFloat())
            array.recycle()
        }
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        alive = true
        // setSize recomputes the corner matrix and draws one frame straight away on the calling
        // thread.
        drawer.setSize(width.toFloat(), height.toFloat())
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        alive = true
        drawer.setSize(width.toFloat(), height.toFloat())
    }

    /**
     * Once alive is false, Drawer.alive() returns false, so a running loop exits after its current
     * frame. Returning true lets TextureView release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        alive = false
        drawer.clear()
        thread = null
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        // Nothing to do in this case
    }

    /**
     * This runs both on the drawing thread and from resetMatrix on the calling thread. lockCanvas
     * returns null when no surface is ready, and then nothing is drawn.
     */
    private fun redraw() {
        val canvas = lockCanvas()
        if (canvas != null) {
            try {
                drawer.draw(canvas)
            } finally {
                try {
                    unlockCanvasAndPost(canvas)
                } catch (e: Exception) {
                    LogUtil.e(e.message ?: "")
                }

            }
        }
    }

    /**
     * Calls made before the surface exists are dropped. A new thread starts only when none is
     * recorded.
     */
    fun addAnimation(factor: Float) {
        if (alive) {
            drawer.addAnimation(factor)
            if (thread == null) {
                thread = Thread(this)
                thread!!.start()
            }
        }
    }

    private var thread: Thread? = null

    /**
     * If thread was cleared before this started, for example because the surface was destroyed,
     * run does nothing and the listener is not called.
     */
    override fun run() {
        if (thread != null) {
            try {
                while (drawer.alive()) {
                    // The lock on the Drawer is the same monitor held by the @Synchronized clear()
                    // and alive(), so a clear waits for the frame in progress.
                    synchronized(drawer) {
                        redraw()
                    }
                    Thread.sleep(10)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // Clearing the reference lets the next addAnimation start a fresh thread.
            thread = null
            postHandler.post {
                if (onOverListener != null) {
                    onOverListener!!(this@HeartView)
                }
            }
        }

    }

    /**
     * 複数のHeartアニメーションを管理するクラス
     */
    private inner class Drawer {

        private var width = 0f
        private var height = 0f

        private var offsetX = 0f
        private var offsetY = 0f

        private val bitmap = BitmapFactory.decodeResource(resources, R.drawable.item_bigcheer_pink)
        private val matrix = Matrix()
        /**
         * Only the drawing pass iterates hearts. New hearts wait in additional under the hearts
         * lock and are merged at the start of each frame, so iteration never meets a concurrent
         * add.
         */
        private val hearts = arrayListOf<Heart>()
        private val random = Random(System.currentTimeMillis())
        private val removes = arrayListOf<Heart>()
        private val additional = arrayListOf<Heart>()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        fun setSize(width: Float, height: Float) {
            this.width = width
            this.height = height
            resetMatrix()
        }

        fun setBottomOffset(offset: Float) {
            offsetY = offset
            resetMatrix()
        }

        fun setRightOffset(offset: Float) {
            offsetX = offset
            resetMatrix()
        }

        /**
         * The matrix translates to the bottom-right corner, then back by half of the bitmap scaled
         * by 0.5, plus the offsets. For a 200×200 bitmap with no offsets, dx = dy = 50, so the
         * origin sits at (width − 50, height − 50).
         */
        private fun resetMatrix() {
            matrix.reset()
            matrix.setTranslate(this.width, this.height)
            val dx = (bitmap.width / 2) * 0.5f
            val dy = (bitmap.height / 2) * 0.5f
            matrix.preTranslate(-dx - offsetX, -dy - offsetY)
            redraw()
        }

        fun draw(canvas: Canvas) {

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            canvas.save()
            // The matrix passed to drawBitmap for each heart is combined with this base matrix.
            canvas.setMatrix(matrix)

            val now = System.currentTimeMillis()
            synchronized(hearts) {
                hearts.addAll(additional)
                additional.clear()
            }
            for (heart in hearts) {
                if (heart == null) {
                    continue
                }
                // A null matrix means the heart's time is up or its horizontal speed is
                // negligible. Such hearts are collected in removes rather than removed mid-loop,
                // which would break the iteration.
                val next = heart.getMatrix(now)
                when (next) {
                    null -> {
                        removes.add(heart)
                    }
                    else -> {
                        paint.alpha = heart.getAlpha(now)
                        canvas.drawBitmap(bitmap, next, paint)
                    }
                }
            }
            synchronized(hearts) {
                hearts.removeAll(removes)
                removes.clear()
            }
            canvas.restore()
        }

        fun addAnimation(factor: Float) {
            // The product of two values in [−0.5, 0.5) lies within ±0.25, so x falls in about
            // [−0.25w, 1.25w] and clusters near 0.5w. The y value is height/3·factor·[1, 2); with
            // height 900 and factor 1, that gives y from 300 to 600.
            val x = width * (0.5f + (random.nextFloat() - 0.5f) * (random.nextFloat() - 0.5f) * 3.0f)
            val y = (height / 3 * factor) * (1 + random.nextFloat())
            synchronized(hearts) {
                // Negating x sends the heart leftward for positive x. Every heart lasts 1000 ms.
                this.additional.add(Heart(-x, y, 1000f))
            }
        }

        @Synchronized
        fun clear() {
            synchronized(hearts) {
                hearts.clear()
                additional.clear()
                removes.clear()
            }
        }

        @Synchronized
        fun alive(): Boolean {
            synchronized(hearts) {
                return this@HeartView.alive && hearts.size + additional.size > 0
            }
        }

    }

    /**
     * Heart アニメーションを管理するクラス
     * @param vertexX 下端から見た頂点のX座標
     * @param vy 下端から見た頂点のY座標
     * @param duration アニメーションの再生時間
     */
    private inner class Heart(vertexX: Float, private val vy: Float, private val duration: Float) {

        /**
         * fx is the horizontal pixels per ms. fy is chosen so that y² = vy at time 0 and at the
         * end, making the vertical offset y² − vy zero at both ends and −vy at mid-life. For
         * example, vy = 400 and duration 1000 give fy = 0.04, so y = 20 at t = 0 and y = 0 at t =
         * 500.
         */
        private val fx = vertexX / duration
        private val fy = (Math.sqrt(vy.toDouble()) / (duration / 2)).toFloat()
        private val start = System.currentTimeMillis()
        private val matrix = Matrix()

        fun getMatrix(now: Long): Matrix? {
            val elapsed = now - start
            // A vertex closer than 0.001 px/ms in speed, which is under 1 px over 1000 ms, ends
            // the heart on its first frame.
            return if (abs(fx) < 0.001 || elapsed >= this.duration) {
                null
            } else {
                val time = elapsed.toFloat()
                matrix.reset()
                val x = (fx * time).toInt().toFloat()
                val y = (fy * (this.duration / 2 - time)).toInt().toFloat()
                matrix.setTranslate(x, y * y - vy)
                // The scale grows as 0.3 + t/d until t = d/5, where it reaches 0.5, and then stays
                // at 0.5.
                var ratio = 0.5f
                if (time < this.duration / 5) {
                    ratio = 0.3f + time / this.duration
                }
                matrix.preScale(ratio, ratio)
                // Rotation rises linearly to 90 degrees over the lifetime, turning left when the
                // heart is left of its start.
                val rotate = 90 * elapsed / this.duration
                matrix.preRotate(if (x < 0) -rotate else rotate)
                matrix
            }
        }

        fun getAlpha(now: Long): Int {
            val elapsed = now - start
            // Alpha fades in over the first tenth of the duration, then scales by (d − e)/(0.8d).
            // With d = 1000, e = 50 gives 115, e = 200 gives 230, and e = 600 gives 115.
            val alpha = 230 * when {
                elapsed < this.duration / 10 -> elapsed.toFloat() * 10 / this.duration
                else -> (this.duration - elapsed).toFloat() / (this.duration * 8 / 10)
            }
            return alpha.toInt()
        }

    }

}
