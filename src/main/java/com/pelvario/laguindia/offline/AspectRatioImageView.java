/*
 * Sizes an image view from its drawable's width-to-height ratio. Bits of the aspectMatch attribute
 * choose whether the height follows the width, the width follows the height, or both are fitted
 * inside a box. Measurement starts from the parent's spec minus padding. When an ancestor id is
 * set and a ratio differs from 1, the nearest ancestor with that id can shrink that space to a
 * fraction of its own size. The computed sizes go back to ImageView as EXACTLY specs.
 */
package com.pelvario.laguindia.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size its width and/or height to follow the aspect ratio
 * of its drawable, optionally limited to a fraction of the width and height of
 * an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {
    
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Stays -1 when the attribute is absent, and -1 turns the ancestor walk off.
     */
    private final int relativeToId;
    
    
    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attributeSet,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a flag set. Bit 1 turns on width matching, bit 2 turns on height
        // matching, and 3 turns on both.
        matchWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        relativeToId = ta.getResourceId(R.styleable.AspectRatioImageView_relativeToId, -1);
        // Both ratios default to 1, and a 1/1 pair also skips the ancestor walk, so a ratio has an
        // effect only when it differs from 1.
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray is recycled only after all five values are copied into the final fields.
        ta.recycle();
    }
    
    
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int wMode = MeasureSpec.getMode(widthSpec);
        int hMode = MeasureSpec.getMode(heightSpec);
        int wSize = MeasureSpec.getSize(widthSpec);
        int hSize = MeasureSpec.getSize(heightSpec);
        int wPadding = (getPaddingLeft() + getPaddingRight());
        int hPadding = (getPaddingTop() + getPaddingBottom());
        // Limits start as the content area offered by the parent, e.g. a 500 px spec with 10+10
        // padding gives 480.
        double wLimit = MeasureSpec.getSize(widthSpec) - wPadding;
        double hLimit = MeasureSpec.getSize(heightSpec) - hPadding;
        if (relativeToId != -1 && !(widthRatio == 1 && heightRatio == 1)) {
            View anc = (View) getParent();
            while (anc != null) {
                if (anc.getId() == relativeToId) {
                    ViewGroup.LayoutParams lpar = anc.getLayoutParams();
                    if (lpar != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                        // measured width. With width 1000, ratio 0.5 and padding 20, the limit is
                        // 480.
                        double wLimit2 = (lpar.width > 0) ? (lpar.width * widthRatio - wPadding) :
                                (anc.getMeasuredWidth() * widthRatio - wPadding);
                        double hLimit2 = (lpar.height > 0) ? (lpar.height * heightRatio - hPadding) :
                                (anc.getMeasuredHeight() * heightRatio - hPadding);
                        // Ancestor limits can only tighten the spec-derived limit, never widen it,
                        // and non-positive results are ignored.
                        hLimit = (hLimit2 > 0 && hLimit > hLimit2) ? hLimit2 : hLimit;
                        wLimit = (wLimit2 > 0 && wLimit > wLimit2) ? wLimit2 : wLimit;
                    }
                    // Only the nearest ancestor with the id is used.
                    break;
                }
                // The top view's parent is not a view, which ends the walk.
                anc = anc.getParent() instanceof View ? (View) anc.getParent() : null;
            }
        }
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthSpec, heightSpec);
        } else if (matchWidth && matchHeight) {
            double d_w = d.getIntrinsicWidth();
            double d_h = d.getIntrinsicHeight();
            // A drawable with no intrinsic size reports -1, which falls back to the default
            // measurement.
            if (d_w > 0 && d_h > 0) {
                // The smaller scale fits both sides inside the limits. With limits 480x300 and a
                // 200x100 drawable, the scales are 2.4 and 3, so the result is 480x240 plus
                // padding; abs keeps the scale non-negative.
                double scale = Math.min(Math.abs(wLimit / d_w), Math.abs(hLimit / d_h));
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (d_w * scale + 0.5) + wPadding,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (d_h * scale + 0.5) + hPadding,
                                MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else if (matchWidth) {
            double d_w = d.getIntrinsicWidth();
            if (d_w > 0) {
                // The width spec passes through unchanged and the height follows it. With wLimit
                // 480 and a 200x100 drawable, the height is 240 plus padding, and +0.5 rounds to
                // the nearest pixel.
                super.onMeasure(
                        widthSpec,
                        MeasureSpec.makeMeasureSpec((int) (wLimit * d.getIntrinsicHeight() / d_w + 0.5) +
                                hPadding, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else if (matchHeight) {
            double d_h = d.getIntrinsicHeight();
            if (d_h > 0) {
                // Mirror of the width case: the height spec is kept and the width is derived from
                // hLimit.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (hLimit * d.getIntrinsicWidth() / d_h + 0.5) +
                                wPadding, MeasureSpec.EXACTLY), heightSpec);
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
    
}
