/*
 * Keeps the image view square by fixing the FixedRatioImageView height ratio at 1 and ignoring
 * later requests to change it.
 */
package jp.pelvira.cheerz.lib.views

import android.content.Context
import android.util.AttributeSet

/**
 * 幅と高さをそろえる画像表示用 View.
 */
class SquareImageView : FixedRatioImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun initRatio(context: Context, attrs: AttributeSet?, defStyle: Int) {
        // 1：1 に強制する
        super.resetHeightRatio(1.0f)
    }

    /**
     * initRatio calls the superclass setter directly because this override and the next one
     * discard every later change.
     */
    override fun resetHeightRatio(ratio: Float) {
        // 呼び出されても何もしない
    }

    override fun resetHeightRatio(height: Int, width: Int) {
        // 呼び出されても何もしない
    }
}
