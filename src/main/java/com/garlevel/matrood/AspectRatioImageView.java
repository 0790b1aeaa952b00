/*
 * Sizes an image view so its drawable keeps its aspect ratio, optionally first capping the room to
 * a fraction of a chosen ancestor's size. The constructor reads the adjust bits, ancestor id and
 * ratios once into final fields. onMeasure derives width and height limits from the specs minus
 * padding, may lower them from the ancestor, and then swaps one or both specs for EXACTLY specs
 * computed from the drawable's intrinsic size. With no drawable, or no positive intrinsic size
 * where one is needed, the stock ImageView measurement runs.
 */
package com.garlevel.matrood;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view that can adjust its width and/or height to help maintain the
 * original aspect ratio of the loaded image.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from the same attribute, so a value of 3 sets both and selects the
     * fit-inside branch of onMeasure.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    /**
     * Fractions of the ancestor's size, defaulting to 1; when both are 1 the ancestor lookup is
     * skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of adjust adjusts the width, bit 2 the height
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor is configured, which turns off the ancestor size limit.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycled only after every attribute read, since the array must not be used once
        // returned.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        // Limits are the room for the drawable alone, kept as doubles so scaling keeps fractions
        // until the final rounding.
        double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        // Limit the size to the given fractions of the ancestor with the configured id
        if (parentId != NO_ID && !(widthRatio == 1 && heightRatio == 1)) {
            ViewParent p = getParent();
            // Climbs the parent chain and stops at the first ancestor whose id matches; if none
            // matches, the limits are unchanged.
            while(p != null) {
                View v = (View)p;
                if (v.getId() == parentId) {
                    double calculatedWidth;
                    double calculatedHeight;

                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive fixed layout size wins over the measured size, since
                        // MATCH_PARENT and WRAP_CONTENT are negative: lp.width 600, widthRatio 0.5
                        // and 20 px of padding give a 280 px limit.
                        calculatedWidth = ((lp.width > 0) ? lp.width : v.getMeasuredWidth()) * widthRatio;
                        calculatedWidth -= paddingX;
                        calculatedHeight = ((lp.height > 0) ? lp.height : v.getMeasuredHeight()) * heightRatio;
                        calculatedHeight -= paddingY;
                        // The ancestor can only shrink a limit, and a non-positive result is
                        // ignored.
                        if (calculatedWidth > 0 && widthLimit > calculatedWidth) {
                            widthLimit = calculatedWidth;
                        }
                        if (calculatedHeight > 0 && heightLimit > calculatedHeight) {
                            heightLimit = calculatedHeight;
                        }
                    }
                    break;
                }
                p = v.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                if (!(drawableWidth > 0 && drawableHeight > 0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Fits inside both limits: with limits 300 x 400 and a 200 x 100 drawable the
                // scales are 1.5 and 4, so 1.5 wins and the content is 300 x 150.
                double maxScale = Math.min(Math.abs(widthLimit / drawableWidth),
                        Math.abs(heightLimit / drawableHeight));
                // Adding .5 before the int cast rounds to the nearest pixel, and padding is added
                // back so the spec covers the whole view.
                widthSize = (int)(.5 + maxScale * drawableWidth) + paddingX;
                heightSize = (int)(.5 + maxScale * drawableHeight) + paddingY;

                super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                return;
            }
            if (adjustWidth) {
                double width = d.getIntrinsicWidth();
                double height = d.getIntrinsicHeight();
                if (width > 0) {
                    // Only the height spec changes: the width limit times height over width, e.g.
                    // 300 and a 200 x 100 drawable give 150 plus vertical padding.
                    heightSize = (int)(.5 + widthLimit * height / width) + paddingY;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (adjustHeight) {
                double width = d.getIntrinsicWidth();
                double height = d.getIntrinsicHeight();
                if (height > 0) {
                    // Mirror case: the width follows the height limit, and the height spec passes
                    // through.
                    widthSize = (int)(.5 + heightLimit * width / height) + paddingX;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
