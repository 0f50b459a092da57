/*
 * Sizes an ImageView so its measured box follows the drawable's intrinsic aspect ratio. The
 * constructor reads a mode mask, an optional ancestor id and two ratios from XML attributes.
 * onMeasure first caps the padded-out content box by a fraction of that ancestor's size, then
 * derives height, width or both from the drawable's proportions. It passes EXACTLY specs to
 * ImageView's own measuring, adding padding back after scaling.
 */
package com.pelvolio.rayvannytetema;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int ratioTargetId;
    /**
     * Fraction of the ancestor's width used as a cap; heightRatio does the same for height, and
     * both default to 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a bit mask: bit 1 derives height from width, bit 2 derives width from
        // height, and both together fit the drawable inside the available box.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // NO_ID means no ancestor cap; the cap is also skipped while both ratios are 1.0.
        ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int targetWidth = widthSize;
        int targetHeight = heightSize;

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content box without padding, held as double so the later ratio divisions are not integer
        // divisions.
        double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (ratioTargetId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walk up the hierarchy to the ancestor whose size limits this view
            View targetView;
            // Starts at the direct parent and climbs until an id matches or a parent is not a
            // View, which leaves targetView null and skips the cap.
            for (targetView = (View)getParent();
                 (targetView != null) && (targetView.getId() != ratioTargetId);
                 targetView = targetView.getParent() instanceof View ? (View)targetView.getParent() : null);
            if (targetView != null) {
                ViewGroup.LayoutParams lp = targetView.getLayoutParams();
                if (lp != null) {
                    // A positive layout width is a fixed pixel size; MATCH_PARENT, WRAP_CONTENT or
                    // 0 fall back to the ancestor's last measured width. Example: lp.width 600,
                    // widthRatio 0.5, padding 20 gives a cap of 280.
                    double max = (lp.width > 0 ? lp.width : targetView.getMeasuredWidth()) * widthRatio - horizontalPadding;
                    double v = (lp.height > 0 ? lp.height * heightRatio : targetView.getMeasuredHeight() * heightRatio) - verticalPadding;
                    // The cap only ever shrinks the box and is ignored when it comes out zero or
                    // negative.
                    if ((max > 0) && (viewWidth > max)) {
                        viewWidth = max;
                    }
                    if ((v > 0) && (viewHeight > v)) {
                        viewHeight = v;
                    }
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (heightFromWidth && widthFromHeight) {
                int drawableWidth = drawable.getIntrinsicWidth();
                int drawableHeight = drawable.getIntrinsicHeight();
                // Non-positive intrinsic sizes, as drawables without a natural size report, leave
                // both specs unchanged.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller scale factor makes both sides fit. Example: box 300x400,
                    // drawable 100x200 gives factors 3 and 2, so 2 is used and the content is
                    // 200x400.
                    final double ratio = Math.min(Math.abs(viewWidth / drawableWidth), Math.abs(viewHeight / drawableHeight));
                    targetWidth = horizontalPadding + (int)(drawableWidth * ratio + 0.5);
                    targetHeight = verticalPadding + (int)(drawableHeight * ratio + 0.5);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
                }
            } else if (heightFromWidth) {
                int drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // Height is width times drawable height over drawable width, rounded. Example:
                    // width 300 and a 400x200 drawable give 150 plus vertical padding.
                    targetHeight = verticalPadding + (int)(0.5 + viewWidth * drawable.getIntrinsicHeight() / drawableWidth);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY);
                }
            } else if (widthFromHeight) {
                int drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Mirror of the height case. Example: height 150 and a 400x200 drawable give
                    // width 300 plus horizontal padding.
                    targetWidth = horizontalPadding + (int)(0.5 + viewHeight * drawable.getIntrinsicWidth() / drawableHeight);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
                }
            }

        }
        // Gets either the caller's specs or the EXACTLY specs built above, so ImageView lays out
        // the image in the chosen size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
