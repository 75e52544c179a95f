/*
 * Image view whose height ratio follows each bitmap set on it, so the view takes that bitmap's
 * aspect. A missing bitmap or one of zero width clears the ratio, and measuring falls back to
 * ImageView.
 */
package jp.pelvira.cheerz.lib.views

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet

class AutoRatioImageView : FixedRatioImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        if (bm != null && bm.width != 0) {
            // A bitmap 300 wide and 600 high gives 2.0, which resetHeightRatio then caps at
            // maxRatio.
            resetHeightRatio(bm.height / bm.width.toFloat())
        } else {
            heightRatio = 0f
        }
    }
}
