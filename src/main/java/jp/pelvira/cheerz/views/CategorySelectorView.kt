/*
 * Builds a grid of selectable category tabs, two per row, separated by thin pink spacer views, and
 * reports taps through OnCategorySelectedListener. setCategories rebuilds everything: it stacks
 * RowViews vertically with a horizontal spacer between rows, fills each with two tabs, and puts a
 * leftover odd category into the last row as a third tab. Each tab keeps its category in its tag
 * and is also recorded in views, which setSelectedCategory walks to mark the matching tab. bgResId
 * picks a background from a tab's position so that the outer corners of the grid match its shape.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.models.ContentCategory

/**
 * カテゴリセレクター
 */
class CategorySelectorView : LinearLayout {
    /**
     * Every tab added by RowView.addCategory, in order; cleared together with the children
     * whenever the categories are reset.
     */
    private val views = ArrayList<View>()
    var onCategorySelectedListener: OnCategorySelectedListener? = null

    constructor(context: Context) : super(context) {
        orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = LinearLayout.VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Matches by category id rather than identity, selecting the tab with that id and deselecting
     * all others; null leaves the current selection unchanged.
     */
    fun setSelectedCategory(selectedCategory: ContentCategory?) {
        if (selectedCategory == null) {
            return
        }
        for (view in views) {
            val category = view.tag as ContentCategory?
            view.isSelected = category != null && category.id == selectedCategory.id
        }
    }

    fun setCategories(categories: List<ContentCategory>, inflater: LayoutInflater, gap: Int) {
        removeAllViews()
        views.clear()

        // Integer division: 5 categories give 2 full rows holding positions 0 to 3, and position 4
        // is handled below.
        val rowCount = categories.size / 2
        for (i in 0 until rowCount) {
            // 下段用
            if (i > 0) {
                addView(HorizontalSpacerView(context, gap))
            }
            // 上段or下段用
            val rowView = RowView(context)
            addView(rowView)
            rowView.addCategory(inflater, categories, i * 2)
            // 2列目の前
            rowView.addView(VerticalSpacerView(context, gap))
            rowView.addCategory(inflater, categories, i * 2 + 1)
        }
        if (categories.size % 2 > 0 && categories.size > 1) {
            // 下段用
            var rowView: RowView? = getChildAt(childCount - 1) as RowView
            if (rowView == null) {
                rowView = RowView(context)
                addView(rowView)
            } else {
                rowView.addView(VerticalSpacerView(context, gap))
            }
            rowView.addCategory(inflater, categories, categories.size - 1)
        }
    }

    interface OnCategorySelectedListener {
        fun onCategorySelected(view: View, position: Int, category: ContentCategory)
    }

    inner class RowView(context: Context) : LinearLayout(context) {

        init {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        fun addCategory(inflater: LayoutInflater, categories: List<ContentCategory>, position: Int) {
            val category = categories[position]
            val textView = inflater.inflate(R.layout.view_category_selector, this, false) as TextView
            textView.text = category.name
            textView.setBackgroundResource(bgResId(categories.size, position))
            textView.setOnClickListener {
                // position is the category's index in the full list, not its index within the row.
                onCategorySelectedListener?.onCategorySelected(textView, position, category)
            }
            textView.tag = category
            addView(textView)
            views.add(textView)
        }

        /**
         * 背景リソースを決定します。
         *
         * @param size カテゴリ総数
         * @param position カテゴリ順序
         */
        fun bgResId(size: Int, position: Int): Int {
            // Two or three categories fit in one row, so their tabs are simply left, center and
            // right.
            if (size == 2) {
                return if (position == 0) {
                    R.drawable.bg_category_left
                } else {
                    R.drawable.bg_category_right
                }
            } else if (size == 3) {
                return when (position) {
                    0 -> R.drawable.bg_category_left
                    1 -> R.drawable.bg_category_center
                    else -> R.drawable.bg_category_right
                }
            }

            // 上段、下段切り替え
            if (position < 2) {
                // 上段
                return if (position == 0) {
                    R.drawable.bg_category_top_left
                } else {
                    R.drawable.bg_category_top_right
                }
            } else if (position >= (size / 2 - 1) * 2) {
                // Start of the last row: for 6 categories it is (3 - 1) * 2 = 4, so 4 is bottom
                // left and 5 bottom right.
                val startIndex = (size / 2 - 1) * 2
                // 最下段

                // カテゴリ数が偶数
                if (startIndex == size - 2) {
                    val diff = position - startIndex
                    if (diff == 0) {
                        return R.drawable.bg_category_bottom_left
                    } else {
                        return R.drawable.bg_category_bottom_right
                    }
                } else {
                    // For 5 categories the start is 2 and the last row holds three tabs: 2 bottom
                    // left, 3 center, 4 bottom right.
                    when (position - startIndex) {
                        0 -> return R.drawable.bg_category_bottom_left
                        1 -> return R.drawable.bg_category_center
                        else -> return R.drawable.bg_category_bottom_right
                    }
                }
            }
            // Rows between the top and bottom rows, such as positions 2 and 3 of 6 categories, use
            // the center background.
            return R.drawable.bg_category_center
        }
    }

    private inner class HorizontalSpacerView(context: Context, height: Int) : View(context) {

        init {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height)
            setBackgroundColor(ContextCompat.getColor(context, R.color.cheerz_pink))
        }
    }

    private inner class VerticalSpacerView(context: Context, width: Int) : View(context) {

        init {
            layoutParams = LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT)
            setBackgroundColor(ContextCompat.getColor(context, R.color.cheerz_pink))
        }
    }
}
