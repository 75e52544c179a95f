/*
 * Restyles the tabs of a TabPageIndicator each time the current item is set. The selected tab gets
 * white text on its position's color, and the others get that color as text on a clear background.
 * Colors and left icons come from an optional callback; without one, tabs fall back to the pink
 * resource and no icon.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.viewpagerindicator.TabPageIndicator
import jp.pelvira.cheerz.R

class VividPageIndicator: TabPageIndicator {

    /**
     * Supplies per-position styling; an icon id of 0 leaves the tab without a drawable.
     */
    interface ColorCallback {
        fun getColor(position: Int): Int
        fun getIconId(position: Int, selected: Boolean): Int
    }

    var colorCallback: ColorCallback? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item)
        if (childCount > 0) {
            // The indicator's first child holds one view per tab, and each one is cast to
            // TextView, so a tab of any other view type throws here.
            val container = getChildAt(0) as ViewGroup
            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i) as TextView
                val color = colorCallback?.getColor(i) ?: ContextCompat.getColor(context, R.color.cheerz_pink)
                if (i == item) {
                    child.setTextColor(ContextCompat.getColor(context, R.color.white))
                    child.setBackgroundColor(color)
                } else {
                    child.setTextColor(color)
                    child.setBackgroundColor(ContextCompat.getColor(context, R.color.clear))
                }
                val params = child.layoutParams
                // Layout params are reassigned only when the width differs, since reassigning them
                // requests a new layout.
                if (params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    child.layoutParams = params
                }
                val icon = colorCallback?.getIconId(i, i == item) ?: 0
                child.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                child.compoundDrawablePadding = (2 * resources.displayMetrics.density).toInt()
            }
        }
    }
}
