/*
 * Fills a home-screen widget with the first entry of the user's favorite feed. onUpdate pushes a
 * clickable state at once, then a background task logs in if needed and fetches the feed. On the
 * main thread it shows either that item's text or an empty view, and it starts a second task that
 * downloads, shrinks and left-rounds the cover image, pushing the widget again when the image
 * arrives. Every push reuses one RemoteViews object, so each later update still carries the
 * earlier settings.
 */
package jp.pelvira.cheerz.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import java.net.URL
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.utils.DailyStamp
import kotlin.math.roundToInt

class ItemWidgetProvider: AppWidgetProvider() {

    companion object {
        /**
         * Created and stamped on the first update in this process, then kept for the process's
         * lifetime.
         */
        private var dailyStamp: DailyStamp? = null
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        if (context == null || appWidgetManager == null) {
            return
        }
        val views = RemoteViews(context.packageName, R.layout.view_item_widget)

        if (dailyStamp == null) {
            dailyStamp = DailyStamp(context.applicationContext, false, ".ItemWidgetProvider")
            dailyStamp?.stamp()
        }

        // A kept stamp checks the day it was built, so today's stamp is checked afresh.
        DailyStamp(context.applicationContext, false, ".ItemWidgetProvider").let {
            // The stamp is set before the token is disposed, so disposal happens at most once per
            // stamped day.
            if (!it.isStamped()) {
                it.stamp()
                Backend.sharedInstance(context).user.disposeToken()
            }
        }

        // Any exception thrown inside the task turns into a null result, which lands in the
        // empty-view branch.
        DoAsync {
            val backend = Backend.sharedInstance(context)
            if (!backend.user.isLoggedIn) {
                backend.usersToken()
            }
            backend.itemsFeed(FeedConf.Favorite())
        }.then {
            if (it != null && it.isNotEmpty()) {
                views.setViewVisibility(R.id.empty_view, View.GONE)
                views.setViewVisibility(R.id.item_view, View.VISIBLE)
                val item = it.first()
                // Matches are replaced without overlap, so "a\n\n\nb" becomes "a\n\nb", not
                // "a\nb".
                views.setTextViewText(R.id.comment_text, item.comment.replace("\n\n", "\n"))
                views.setTextViewText(R.id.name_text, item.poster.name)
                // Starts only after the feed result arrives; its callback updates the widget a
                // second time with the image.
                DoAsync {
                    val bitmap = (Drawable.createFromStream(URL(item.coverImageUrl).openStream(), "src") as BitmapDrawable).bitmap
                    // allocationByteCount is used from KITKAT on; older versions use byteCount.
                    var byteCount = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        bitmap.byteCount
                    } else {
                        bitmap.allocationByteCount
                    }
                    var scaled = bitmap
                    // Each pass shrinks both sides by 10%, about 19% fewer bytes, until the size
                    // is at most 1.5 bytes per screen pixel. For example, a 1080×1920 screen gives
                    // a limit of 3,110,400 bytes. A 1200×1200 image at 4 bytes per pixel then
                    // shrinks to 1080, 972 and finally 875, at 3,062,500 bytes.
                    while (byteCount > context.resources.displayMetrics.heightPixels * context.resources.displayMetrics.widthPixels * 1.5) {
                        scaled = Bitmap.createScaledBitmap(scaled, (0.9 * scaled.width).roundToInt(), (0.9 * scaled.height).roundToInt(), false)
                        byteCount = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            scaled.byteCount
                        } else {
                            scaled.allocationByteCount
                        }
                    }
                    val radius = context.resources.getDimensionPixelSize(R.dimen.image_radius)
                    leftRound(scaled, radius.toFloat(), context.resources.displayMetrics.density)
                }.then {
                    views.setImageViewBitmap(R.id.cover_image, it)
                    appWidgetManager.updateAppWidget(appWidgetIds, views)
                }
                views.setOnClickPendingIntent(R.id.item_view, launch(context, "cheerz://favorite"))
            } else {
                views.setViewVisibility(R.id.empty_view, View.VISIBLE)
                views.setViewVisibility(R.id.item_view, View.GONE)
                views.setOnClickPendingIntent(R.id.empty_view, launch(context, "cheerz://favorite"))
            }
            // This push shows the text before the cover image is ready.
            appWidgetManager.updateAppWidget(appWidgetIds, views)
        }

        // This first push happens before either background task finishes.
        views.setOnClickPendingIntent(R.id.item_view, launch(context, "cheerz://favorite"))
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }

    internal fun launch(context: Context, url: String): PendingIntent {
        val uri = Uri.parse(url)
        // Both click targets use request code 0 and the same deep link.
        return PendingIntent.getActivity(context, 0, Intent(Intent.ACTION_VIEW, uri), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The shader paints source pixels inside the drawn shapes. A rounded rect 2r wide covers the
     * left edge, and a plain rect from r to w covers the rest, so the right corners stay square.
     * For example, radius 24, density 3 and height 360 give r = 24·360/120/3 = 24.
     */
    internal fun leftRound(src: Bitmap, radius: Float, density: Float): Bitmap {
        val bitmap = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val canvas = Canvas(bitmap)
        val h = bitmap.height.toFloat()
        val w = bitmap.width.toFloat()
        // Corner radius scaled to the bitmap height; only the left side is rounded
        val r = radius * h / 120 / density
        canvas.drawRoundRect(RectF(0F, 0F, r * 2, h), r, r, paint)
        canvas.drawRect(RectF(r, 0F, w, h), paint)
        return bitmap
    }

    /**
     * The task runs in doInBackground, and its result goes to the callback on the main thread.
     * then stores the callback and starts execution, so it must be called exactly once per
     * instance.
     */
    private class DoAsync<T>(private val task: () -> T?): AsyncTask<Void, Void, T?>() {

        private var post: ((t: T?) -> Unit)? = null

        override fun doInBackground(vararg params: Void?): T? {
            return try {
                task()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        override fun onPostExecute(result: T?) {
            post?.invoke(result)
        }

        fun then(post: (T?) -> Unit) {
            this.post = post
            execute()
        }
    }
}
