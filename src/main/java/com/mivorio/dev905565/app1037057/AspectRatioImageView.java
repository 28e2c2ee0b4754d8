/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio while filling the space it is
 * given, across the width, the height or both, as the fitMode attribute selects. An optional
 * ancestor view, named by id, can shrink that space to a fraction of the ancestor's size. The
 * constructor reads all attributes once into final fields. onMeasure works out the bounds of the
 * content area, first from the measure specs and then from the ancestor if one is set. It then
 * hands ImageView.onMeasure EXACTLY specs that are derived from the drawable's intrinsic size.
 */
package com.mivorio.dev905565.app1037057;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * When both flags are set, the image is scaled uniformly so that it fits inside both bounds.
     * When neither is set, measuring falls through to plain ImageView behaviour.
     */
    private final boolean  fitWidth;
    private final boolean  fitHeight;

    /**
     * Holds -1 when the attribute is absent, and -1 switches off the ancestor lookup in onMeasure.
     */
    private final int      parentViewId;

    /**
     * Each ratio multiplies the ancestor's size on its axis and defaults to 1.0. If both ratios
     * are 1.0, the ancestor is ignored even when an id is set.
     */
    private final double   widthRatio;
    private final double   heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray arr = context.obtainStyledAttributes(attrs,
                    R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the fit mode fits to the width, bit 2 to the height.
        fitWidth = (arr.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        fitHeight = (arr.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;

        parentViewId = arr.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is handed back once every value has been copied into the final fields, so
        // nothing reads it afterwards.
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int vertPadding = this.getPaddingTop() + this.getPaddingBottom();

        // The bounds describe the content area, which is the spec size minus padding. If the
        // padding is larger than the spec size, the bound goes negative.
        double boundWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double boundHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

        // The loop ends at the first ancestor whose id matches, so a matching id nearer to this
        // view takes priority.
        if (this.parentViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            ViewParent parent = this.getParent();
            View ancestorView;
            // Walks up until the ancestor with the configured id is found; stops at the root, whose
            // parent is null or, once attached to a window, no View.
            while(parent instanceof View) {
                ancestorView = (View)parent;
                if (ancestorView.getId() == this.parentViewId) {
                    android.view.ViewGroup.LayoutParams params = ancestorView.getLayoutParams();

                    double ancestorWidth = -1;
                    double ancestorHeight = -1;
                    if (params != null) {
                        // A fixed positive layout size takes precedence. MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the last measured size instead, which is
                        // 0 before the ancestor has been measured. Example: width 400, widthRatio
                        // 0.5 and 20 px of horizontal padding give 180.
                        ancestorWidth = params.width > 0 ? params.width : ancestorView.getMeasuredWidth();
                        ancestorWidth *= this.widthRatio;
                        ancestorWidth -= horizPadding;

                        ancestorHeight = params.height > 0 ? params.height : ancestorView.getMeasuredHeight();
                        ancestorHeight *= this.heightRatio;
                        ancestorHeight -= vertPadding;
                    }

                    // The ancestor can only tighten a bound. A non-positive value leaves the bound
                    // from the spec in place, and that includes the -1 kept when params is null.
                    if (ancestorWidth > 0  && boundWidth > ancestorWidth) {
                        boundWidth = ancestorWidth;
                    }

                    if (ancestorHeight > 0  && boundHeight > ancestorHeight) {
                        boundHeight = ancestorHeight;
                    }
                    break;
                }

                parent = ancestorView.getParent();
            }
        }

        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            // The smaller scale wins, so the image fits on both axes. Example: bounds 300x300 and
            // intrinsic 200x100 give scaleW 1.5 and scaleH 3, so scale is 1.5 and the size is
            // 300x150. The +0.5 rounds, because the int cast truncates.
            if (this.fitWidth && this.fitHeight) {
                double intrWidth = drawable.getIntrinsicWidth();
                double intrHeight = drawable.getIntrinsicHeight();

                // A drawable with no intrinsic size reports a non-positive value, and in that case
                // the incoming specs are used unchanged.
                if (intrWidth > 0 && intrHeight > 0) {
                    double scaleW = Math.abs(boundWidth / intrWidth);
                    double scaleH = Math.abs(boundHeight / intrHeight);
                    double scale = Math.min(scaleW, scaleH);
                    intrWidth = intrWidth * scale + 0.5;
                    intrHeight = intrHeight * scale + 0.5;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)intrWidth + horizPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)intrHeight + vertPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (this.fitWidth) {
                double intrWidth = drawable.getIntrinsicWidth();
                double intrHeight = drawable.getIntrinsicHeight();

                if (intrWidth > 0) {
                    // The height follows the bounded width. Example: width 300 and intrinsic
                    // 200x100 give 300*100/200 + 0.5 = 150.5, which truncates to 150.
                    double width = boundWidth;
                    double height = intrHeight * width / intrWidth + 0.5;
                    // A width capped by the named ancestor is the width that the height follows.
                    super.onMeasure(width < widthSize - horizPadding
                            ? MeasureSpec.makeMeasureSpec((int)width + horizPadding, MeasureSpec.EXACTLY) : widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)height + vertPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (this.fitHeight) {
                double intrWidth = drawable.getIntrinsicWidth();
                double intrHeight = drawable.getIntrinsicHeight();

                if (intrHeight > 0) {
                    // The width follows the bounded height. Example: height 150 and intrinsic
                    // 200x100 give 150*200/100 + 0.5 = 300.5, which truncates to 300.
                    double height = boundHeight;
                    double width = intrWidth * height / intrHeight + 0.5;
                    // A height capped by the named ancestor is the height that the width follows.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + horizPadding, MeasureSpec.EXACTLY),
                            height < heightSize - vertPadding
                            ? MeasureSpec.makeMeasureSpec((int)height + vertPadding, MeasureSpec.EXACTLY) : heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {
                // With no fit flag set, the drawable is measured exactly as a plain ImageView
                // would measure it.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
