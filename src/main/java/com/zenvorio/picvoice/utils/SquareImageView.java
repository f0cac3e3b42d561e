/*
 * An image view that lays itself out as a square, forcing its measured height to equal whatever
 * width normal measuring gives it.
 */
package com.zenvorio.picvoice.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs the usual measuring first so the width follows the parent's constraints.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For example, 300 by 180 becomes 300 by 300, since the height spec is ignored.
        int width = getMeasuredWidth();
        //noinspection SuspiciousNameCombination
        setMeasuredDimension(width, width);
    }
}
