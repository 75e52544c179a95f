/*
 * Extends FlowLayout so its children wrap onto at most maxLineNum lines and any that do not fit
 * are hidden, with an optional "rest" view standing in for them. onMeasure packs children from
 * left to right and tracks the line count. On the last allowed line it measures the rest view
 * beside each child that has more children after it, and it stops as soon as the child plus that
 * view no longer fit. The listener receives the number of children left over, so a caller can
 * relabel the rest view, for example through updateRestItemView.
 */
package com.wefika.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class FlowLayout2 extends FlowLayout {
    /**
     * Default of one line; onMeasure wraps to a new line only while lineCount is below this value.
     */
    int maxLineNum = 1;
    private OnChangeRestItemListener onChangeRestItemListener;
    private View mRestItemView = null;

    public interface OnChangeRestItemListener {
        void changeItemCount(FlowLayout2 flowLayout, int restItemCount);
    }

    public FlowLayout2(Context context) {
        super(context);
    }

    public FlowLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnChangeRestItemListener(OnChangeRestItemListener onChangeRestItemListener) {
        this.onChangeRestItemListener = onChangeRestItemListener;
    }

    public void setMaxLineNum(int num) {
        this.maxLineNum = num;
    }

    /**
     * Does nothing unless the rest view is a TextView.
     */
    public void updateRestItemView(String txt) {
        if (mRestItemView != null && mRestItemView instanceof TextView) {
            ((TextView) mRestItemView).setText(txt);
        }
    }

    /**
     * onMeasure treats the last child as this view, so it should be added after all regular items;
     * any view added later would take its place in that count.
     */
    public void addRestItemView(View restItemView) {
        mRestItemView = restItemView;
        mRestItemView.setVisibility(GONE);
        super.addView(mRestItemView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int childTop = getPaddingTop();

        // The rest item view is the last child and is not laid out as a regular item
        final int childCount = (mRestItemView != null) ? getChildCount() - 1 : getChildCount();

        Size sizeRemaining = Size.create(widthSize - getPaddingLeft() - getPaddingRight(), heightSize);
        Size mode = Size.create(MeasureSpec.getMode(widthMeasureSpec), MeasureSpec.getMode(heightMeasureSpec));
        Size childSizeCurrent = Size.create(0, 0);
        int layoutHeight = childTop + getPaddingBottom();
        int layoutWidth = 0;
        int i = 0;
        int visibleCount = 0;
        int lineCount = 1;
        while (i < childCount) {
            View child = getChildAt(i);
            // Clears a GONE state that an earlier measure pass may have set, so every regular item
            // gets another chance to fit.
            child.setVisibility(VISIBLE);
            measureChildWithMargins(child, widthMeasureSpec, childSizeCurrent.width, heightMeasureSpec, layoutHeight);
            Size childSize = measureChildSize(child, sizeRemaining, mode.height == MeasureSpec.UNSPECIFIED);

            // On the last allowed line, reserve room for the rest item view if more children follow
            Size restItemSize = null;
            // The last child is never given a reservation, since no rest view is needed after it.
            if (mRestItemView != null && onChangeRestItemListener != null && lineCount == maxLineNum && i < childCount - 1) {
                mRestItemView.setVisibility(VISIBLE);
                // Called before the fit test, with the count from this child onward, so the rest
                // view is measured with text matching that count.
                onChangeRestItemListener.changeItemCount(this, childCount - i);
                measureChildWithMargins(mRestItemView, widthMeasureSpec, childSizeCurrent.width, heightMeasureSpec, layoutHeight);
                restItemSize = measureChildSize(mRestItemView, sizeRemaining, mode.height == MeasureSpec.UNSPECIFIED);
            }
            // Example with an inner width of 100, items 30 wide and a rest view 20 wide on the
            // only line: 0+30+20 and 30+30+20 fit, but 60+30+20=110 does not, so the loop stops
            // with two items visible.
            if (childSizeCurrent.width + childSize.width + (restItemSize != null ? restItemSize.width : 0) <= sizeRemaining.width) {
                childSizeCurrent.width += childSize.width;
                childSizeCurrent.height = Math.max(childSizeCurrent.height, childSize.height);
                i++;
                visibleCount = i;
            } else if (restItemSize != null) {
                break;
            } else if (lineCount < maxLineNum) {
                lineCount++;
                layoutWidth = Math.max(layoutWidth, childSizeCurrent.width);
                childSizeCurrent.width = childSize.width;
                layoutHeight += childSizeCurrent.height;
                childSizeCurrent.height = childSize.height;
                i++;
                visibleCount = i;
            } else {
                break;
            }
        }
        // The widest line plus horizontal padding; it is used only when the width mode is not
        // EXACTLY.
        layoutWidth = Math.max(layoutWidth, childSizeCurrent.width) + (getPaddingLeft() + getPaddingRight());
        layoutHeight += childSizeCurrent.height;

        // Children at or after visibleCount are hidden so they take no space in layout.
        for (int index = 0; index < childCount; index++) {
            if (index < visibleCount) {
                getChildAt(index).setVisibility(VISIBLE);
            } else {
                getChildAt(index).setVisibility(GONE);
            }
        }

        if (mRestItemView != null) {
            if (visibleCount < childCount) {
                if (onChangeRestItemListener != null) {
                    // Reports the final hidden count, which may be lower than the count sent
                    // during the loop.
                    onChangeRestItemListener.changeItemCount(this, childCount - visibleCount);
                }
                mRestItemView.setVisibility(VISIBLE);
            } else {
                mRestItemView.setVisibility(GONE);
            }
        }

        setMeasuredDimension(mode.width == MeasureSpec.EXACTLY ? widthSize : layoutWidth, mode.height == MeasureSpec.EXACTLY ? sizeRemaining.height : layoutHeight);
    }

    /**
     * Width defaults to AT_MOST the available space. MATCH_PARENT becomes EXACTLY that space minus
     * horizontal margins, and a fixed size becomes EXACTLY that size. An unconstrained parent
     * height gives UNSPECIFIED unless the height is fixed. The returned size includes all margins.
     */
    private Size measureChildSize(View child, Size available, boolean noHeightConstraint) {
        Size specMode = new Size(MeasureSpec.AT_MOST, MeasureSpec.AT_MOST);
        Size measureSize = new Size(available.width, available.height);

        // Throws ClassCastException if the child's params are not this layout's LayoutParams type.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();

        if (lp.width == LayoutParams.MATCH_PARENT) {
            specMode.width = MeasureSpec.EXACTLY;
            measureSize.width -= lp.leftMargin + lp.rightMargin;
        } else if (lp.width >= 0) {
            specMode.width = MeasureSpec.EXACTLY;
            measureSize.width = lp.width;
        }
        if (lp.height >= 0) {
            specMode.height = MeasureSpec.EXACTLY;
            measureSize.height = lp.height;
        } else if (noHeightConstraint) {
            specMode.height = MeasureSpec.UNSPECIFIED;
            measureSize.height = 0;
        }

        child.measure(MeasureSpec.makeMeasureSpec(measureSize.width, specMode.width), MeasureSpec
                .makeMeasureSpec(measureSize.height, specMode.height));

        return new Size(child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin, child.getMeasuredHeight() + lp
                .topMargin + lp.bottomMargin);
    }

    /**
     * Mutable width/height pair, also used to hold a pair of MeasureSpec modes.
     */
    private static class Size {
        int width;
        int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        static Size create(int width, int height) {
            return new Size(width, height);
        }
    }
}
