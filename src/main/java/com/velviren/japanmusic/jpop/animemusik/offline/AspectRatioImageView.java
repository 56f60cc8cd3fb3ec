/*
 * Image view that sizes itself from its drawable's aspect ratio. The constructor reads the
 * fixedAspect flags, an optional ancestor id and two ratios from XML attributes. onMeasure first
 * caps the space inside the padding by a fraction of that ancestor's size. It then derives the
 * free dimension from the drawable's intrinsic size and passes exact specs to the base measure.
 * With no drawable, no flags, or a drawable without a usable intrinsic size, the incoming specs
 * pass through unchanged.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fixedWidthAspect;
    private final boolean fixedHeightAspect;
    /**
     * Id of an ancestor whose size, scaled by the ratios, caps the available space; -1 when unset.
     */
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // fixedAspect is a flag set: 0x1 keeps the width and derives the height, 0x2 does the
        // reverse, and both fit the image inside both sizes.
        fixedWidthAspect = ((attributes.getInt(R.styleable.AspectRatioImageView_fixedAspect, 0x0) & 0x1) == 0x1);
        fixedHeightAspect = ((attributes.getInt(R.styleable.AspectRatioImageView_fixedAspect, 0x0) & 0x2) == 0x2);
        referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
        // Both ratios default to 1.0, and with both at 1 the ancestor lookup is skipped even when
        // an id is given.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int viewWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int viewHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // w and h are the content space inside the padding; the padding is added back when the
        // exact specs are built.
        double w = viewWidth - (getPaddingLeft() + getPaddingRight());
        double h = viewHeight - (getPaddingTop() + getPaddingBottom());

        // Apply reference width/height
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View ref = (View)getParent();
            while (ref != null) {
                if (ref.getId() == referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = ref.getLayoutParams();
                    if (layoutParams != null) {
                        double refW = 0;
                        double refH = 0;

                        if (layoutParams.width > 0)
                            refW = layoutParams.width * widthRatio - (getPaddingLeft() + getPaddingRight());
                        else
                            refW = ref.getMeasuredWidth() * widthRatio - (getPaddingLeft() + getPaddingRight());

                        if (layoutParams.height > 0)
                            refH = layoutParams.height * heightRatio - (getPaddingTop() + getPaddingBottom());
                        else
                            refH = ref.getMeasuredHeight() * heightRatio - (getPaddingTop() + getPaddingBottom());

                        if (refW > 0 && w > refW) {
                            w = refW;
                        }

                        if (refH > 0 && h > refH) {
                            h = refH;
                        }
                    }
                    // Stops after the first match even when that ancestor has no layout params.
                    break;
                }
                ref = (View)ref.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fixedWidthAspect && fixedHeightAspect) {
                final double dwidth = d.getIntrinsicWidth();
                final double dheight = d.getIntrinsicHeight();
                if (dwidth > 0 && dheight > 0) {
                    // Scale the image to fit within the available width and height while keeping its aspect ratio.
                    final double aw = Math.abs(w / dwidth);
                    final double ah = Math.abs(h / dheight);
                    final double scale = Math.min(aw, ah);
                    w = (int)(dwidth * scale + 0.5) + (getPaddingLeft() + getPaddingRight());
                    h = (int)(dheight * scale + 0.5) + (getPaddingTop() + getPaddingBottom());
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (fixedWidthAspect) {
                final double dwidth = d.getIntrinsicWidth();
                final double dheight = d.getIntrinsicHeight();
                if (dwidth > 0) {
                    // The width spec is kept and only the height is forced. Example: w 300 and a
                    // 200 by 100 drawable give h = (int)(0.5 + 300 * 100 / 200) = 150, plus
                    // vertical padding.
                    h = (int)(0.5 + w * dheight / dwidth) + (getPaddingTop() + getPaddingBottom());
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (fixedHeightAspect) {
                final double dwidth = d.getIntrinsicWidth();
                final double dheight = d.getIntrinsicHeight();
                if (dheight > 0) {
                    w = (int)(0.5 + h * dwidth / dheight) + (getPaddingLeft() + getPaddingRight());
                    // Mirror of the width case: the height spec is kept, and the width is forced
                    // to h times the drawable's width over its height, rounded.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) w, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
