/*
 * A transparent TextureView that animates hearts rising from the bottom edge and bursts of sparks,
 * drawing them on a background render thread. The Drawer listener starts the render loop when the
 * surface becomes available and ends it when the surface is destroyed. The loop redraws every live
 * particle about every 16 ms and drops the ones that have finished. The hearts list doubles as the
 * lock for the particle lists, the size and the available flag, which the render thread and
 * callers of addHeart and addSpark share. Disabling effects only stops new particles; particles
 * already running keep animating.
 */
package jp.pelvira.cheerz.lib.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import jp.pelvira.cheerz.lib.R
import java.util.ArrayList
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

class HeartRaisingView : TextureView {

	constructor(context: Context) : super(context) {
		setup()
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		setup()
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		setup()
	}

	private var heartImage: Bitmap? = null
	private val drawer = Drawer()
	/**
	 * Start position of hearts as a fraction of view width; each heart adds a random -0.20 to
	 * 0.19, so 0.3 gives 0.10 to 0.49.
	 */
	var horizontalOffset = 0.3f
	private var enabledEffects = true

	private fun setup() {
		// Frames are cleared to transparent, so whatever lies behind the view shows between
		// particles.
		isOpaque = false
		surfaceTextureListener = drawer
		heartImage = BitmapFactory.decodeResource(resources, R.drawable.lib_cheerst_cheer_w17)
	}

	@Synchronized fun enableEffects() {
		enabledEffects = true
	}

	@Synchronized fun disableEffects() {
		enabledEffects = false
	}

	@Synchronized fun addHeart(delay: Long = 0) {
		if (enabledEffects) drawer.addHeart(delay)
	}

	@Synchronized fun addSpark(x0: Int, y0: Int, w: Int, h: Int) {
		if (enabledEffects) drawer.addSpark(x0, y0, w, h)
	}

	private class Size {
		var width = 0
		var height = 0
	}

	inner class Drawer : SurfaceTextureListener {
		private val size = Size()
		private val hearts = ArrayList<Heart>()
		private val removeHearts = ArrayList<Heart>()
		private val sparks = ArrayList<Spark>()
		private val removeSparks = ArrayList<Spark>()

		private val random = Random()
		private var lastDrawn = 0L
		/**
		 * Read by the render loop under the hearts lock; setting it false ends the loop after the
		 * current frame.
		 */
		private var available = false
		private val synchronizedAvailable: Boolean
			get() = synchronized(hearts) { available }

		override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
			synchronized(hearts) {
				hearts.forEach { it.resetMatrix(width, height) }
				available = true
				size.width = width
				size.height = height
				// Each iteration takes and releases the lock inside draw, so addHeart and addSpark
				// can get in between frames.
				Thread(Runnable {
					while (synchronizedAvailable) {
						draw()
					}
				}).start()
			}
		}

		override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
			synchronized(hearts) {
				hearts.forEach { it.resetMatrix(width, height) }
				size.width = width
				size.height = height
				// Redraws at once at the new size; the nested synchronized(hearts) in draw is fine
				// because the lock is reentrant.
				draw()
			}
		}

		override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
			// The render thread draws each frame. Drawing here too would post another frame,
			// which comes back here on the main thread without end.
		}

		override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
			synchronized(hearts) {
				hearts.clear()
				available = false
			}
			// Returning true lets the TextureView release the SurfaceTexture itself.
			return true
		}

		fun addHeart(delay: Long) {
			synchronized(hearts) {
				if (available) {
					// The sway amplitude is 0.02 to 0.04 of width and the sway period is 1000 to
					// 1499 ms.
					hearts.add(Heart(horizontalOffset + (random.nextInt(40) - 20) / 100f,
							(random.nextInt(3) + 2).toFloat() / 100f,
							delay,
							1000f + random.nextInt(500)).apply { resetMatrix(size.width, size.height) })
				}
			}
		}

		fun addSpark(x0: Int, y0: Int, w: Int, h: Int) {
			synchronized(hearts) {
				if (available) {
					val time = System.currentTimeMillis()
					// Sixty sparks share one start time. Angles span -π/4 to 5π/4, and dy is
					// negated for screen coordinates, so the sparks fan upward and sideways. The
					// multiplier cycles 2, 3, 4, which makes three rings whose spread is scaled by
					// w and h.
					for (i in 0..59) {
						val rd = random.nextFloat() * 1.5 * Math.PI - Math.PI / 4
						val dx = w * cos(rd).toFloat() * (i % 3 + 2)
						val dy = h * sin(rd).toFloat() * (i % 3 + 2)
						sparks.add(Spark(x0.toFloat(), y0.toFloat(), dx, -dy, time))
					}
				}
			}
		}

		/**
		 * The time is read once so that every particle in a frame uses the same clock. Finished
		 * particles are collected and removed after each loop, because removing inside forEach
		 * would break the iteration.
		 */
		fun draw() {
			val time = System.currentTimeMillis()
			synchronized(hearts) {
				if (available) {
					removeHearts.clear()
					removeSparks.clear()
					// If no canvas is returned, the frame is skipped but the pacing sleep still
					// runs.
					lockCanvas()?.also {
						try {
							it.drawColor(0, PorterDuff.Mode.CLEAR)
							hearts.forEach { heart ->
								if (!heart.draw(it, time)) {
									removeHearts.add(heart)
								}
							}
							hearts.removeAll(removeHearts)
							removeHearts.clear()

							sparks.forEach { spark ->
								if (!spark.draw(it, time)) {
									removeSparks.add(spark)
								}
							}
							sparks.removeAll(removeSparks)
							removeSparks.clear()
						} catch (e: Exception) {
							e.printStackTrace()
						} finally {
							// Posting in finally keeps the surface from being left locked when
							// drawing throws.
							unlockCanvasAndPost(it)
						}
					}
				}
			}
			// Pace frames to roughly 16 ms each
			val sleepMillis = 16 - (System.currentTimeMillis() - time)
			// For example, a frame that took 5 ms sleeps 11 ms, and one over 16 ms does not sleep.
			lastDrawn = time
			if (sleepMillis > 0) {
				Thread.sleep(sleepMillis)
			}
		}

		inner private class Heart(private val x0: Float, private val dx: Float, private val delay: Long, private val period: Float) {
			private val startTime = System.currentTimeMillis()
			private var alphaBegin = 0f
			private var alphaEnd = 0f
			private var width = 0f
			private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
			private val baseMatrix = Matrix()
			private val transMatrix = Matrix()

			/**
			 * The heart starts at the bottom edge at x0 of the width. It begins fading at half the
			 * height and is gone at 0.8 of the height.
			 */
			fun resetMatrix(width: Int, height: Int) {
				baseMatrix.setTranslate(x0 * width, height.toFloat())

				alphaBegin = height * 0.5f
				alphaEnd = height * 0.8f
				this.width = width.toFloat()
			}

			fun draw(canvas: Canvas, time: Long): Boolean {
				// While the delay runs, elapsed is negative, so rise is negative and alpha is 0.
				val elapsed = time - startTime - delay
				// Rise reaches alphaEnd after 4000 ms at any height. With height 1000, rise hits
				// alphaBegin (500) at 2500 ms, so the heart fades between 2500 and 4000 ms.
				val rise = alphaEnd * elapsed / 4000
				val dx = this.dx * width * sin(((elapsed.toFloat() % period / period) * (Math.PI * 2)).toDouble()).toFloat() * rise
				paint?.let {
					var alpha = 204
					if (rise < 0) {
						it.setAlpha(0)
					} else if (rise < alphaBegin) {
						it.alpha = 204
					} else if (rise < alphaEnd) {
						// For example, rise 650 between 500 and 800 gives pp 0.5 and alpha 102.
						val pp = (rise - alphaBegin) / (alphaEnd - alphaBegin)
						it.alpha = Math.max((alpha * (1f - pp)).toInt(), 0)
					}

					// The sway grows with the rise: with dx 0.03 and width 1000, it reaches 30 px
					// when rise equals alphaBegin.
					transMatrix.setTranslate(dx / alphaBegin, -rise)
					transMatrix.postConcat(baseMatrix)
					heartImage?.also {
						canvas.drawBitmap(it, transMatrix, paint)
					}
				}
				// False once the heart has fully faded, which makes draw remove it.
				return rise < alphaEnd
			}
		}

		inner private class Spark(x0: Float, y0: Float, dx: Float, dy: Float, private val startTime: Long) {
			private val baseMatrix = Matrix().apply { setTranslate(x0, y0) }
			private val moveMatrix = Matrix()
			private val velocity = PointF(dx, dy)
			/**
			 * Lifetime in ms; velocity is the offset in pixels covered over this whole time.
			 */
			private val TERM = 3200
			/**
			 * Added to dy as A·pp², so every spark drops by an extra 20 dp by the end.
			 */
			private val A = 20 * resources.displayMetrics.density
			private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

			fun draw(canvas: Canvas, time: Long): Boolean {
				val spentTime = time - startTime
				if (spentTime > TERM) return false

				val pp = (spentTime).toFloat() / TERM
				// Spins up to 30 degrees over the lifetime, in the direction of horizontal travel.
				val angle = pp * 30 * (if (velocity.x < 0) -1 else 1)
				val dx = velocity.x * pp
				val dy = velocity.y * pp + A * pp * pp
				// Runs from 510 down to 0. At pp 0.25 it is 382, which makes the paint alpha 128;
				// at 0.5 it is 255, and at 0.75 it is 127.
				val alpha = (255 * 2 * (1 - pp)).toInt()

				heartImage?.also { bitmap ->
					// Fade in during the first half, fade out during the second
					paint.alpha = if (alpha > 255) 255 * 2 - alpha else alpha
					// The bitmap is scaled 2x about its center, then rotated and offset, then
					// placed at the burst origin.
					moveMatrix.setScale(2f, 2f, bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)
					moveMatrix.postRotate(angle)
					moveMatrix.postTranslate(dx, dy)
					moveMatrix.postConcat(baseMatrix)
					canvas.drawBitmap(bitmap, moveMatrix, paint)
				}

				return true
			}
		}
	}
}
