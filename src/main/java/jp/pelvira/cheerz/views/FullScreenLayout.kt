/*
 * A FrameLayout whose fitSystemWindows reports the insets as handled without calling super, so no
 * inset padding is applied by this layout.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout

class FullScreenLayout : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun fitSystemWindows(insets: Rect): Boolean {
        return true
    }
}
