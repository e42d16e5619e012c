/*
 * Resizes an ImageView during measurement so its drawable keeps its intrinsic aspect ratio, with
 * the available space optionally capped by a scaled size of one chosen ancestor. The constructor
 * reads the styled attributes once into final fields, and onMeasure reads only those fields.
 * onMeasure takes the spec sizes minus padding, may shrink them by walking up to the ancestor, and
 * then replaces one or both specs with EXACTLY specs before calling ImageView's onMeasure. With no
 * drawable, no usable intrinsic size, or neither adjust bit set, the original specs pass through
 * unchanged.
 */
package com.Cydarex.Parton.Songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * When only this is set, the incoming width spec is kept and the height is derived from it.
     */
    private final boolean adjustWidth;
    /**
     * When only this is set, the incoming height spec is kept and the width is derived from it;
     * with both set, the drawable is scaled to fit inside both sizes.
     */
    private final boolean adjustHeight;
    private final int parentViewId;
    /**
     * Fractions of the ancestor's width and height that the content may use; both default to 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Used for XML inflation; passes defStyle 0, so only the layout's attributes and the theme
     * apply.
     */
    public AspectRatioImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: bit 1 sets adjustWidth, bit 2 sets adjustHeight, so a
        // value of 3 sets both.
        adjustWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                & 1) == 1;
        adjustHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0)
                & 2) == 2;
        // No id means no ancestor cap; the cap is also skipped when both ratios stay at their 1.0
        // default.
        parentViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every value has already been copied into a final field, so the TypedArray can be
        // returned here.
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        // The spec mode is ignored, so the size is used as an upper bound in every mode; for
        // example, a width spec of 400 with 20 px padding on each side gives sizeX 360.
        double sizeX = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double sizeY = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (parentViewId != View.NO_ID) {
            if ((widthRatio != 1.0) || (heightRatio != 1.0)) {
                View parentPtr = this.getParent() instanceof View ? (View)this.getParent() : null;
                ViewGroup.LayoutParams params;

                // Walk up to the ancestor with the configured id and cap the size by its scaled bounds
                while (parentPtr != null) {
                    // Only the nearest ancestor with the id is used: the break below ends the walk
                    // even when that ancestor has no layout params.
                    if (parentPtr.getId() == parentViewId) {
                        params = parentPtr.getLayoutParams();

                        if (params != null) {
                            // A positive layout width is a fixed size, while MATCH_PARENT and
                            // WRAP_CONTENT are negative, so those fall back to the measured width;
                            // for example, width 1000, ratio 0.5 and 40 px padding give a cap of
                            // 460.
                            double parentMaxWidth = ((params.width > 0) ? params.width : parentPtr.getMeasuredWidth()) * widthRatio - paddingWidth;
                            double parentMaxHeight = (params.height > 0) ?
                                params.height * heightRatio - paddingHeight :
                                parentPtr.getMeasuredHeight() * heightRatio - paddingHeight;

                            // The cap can only lower a size; a non-positive cap, such as one from
                            // an ancestor not yet measured, leaves the size as it was.
                            if ((parentMaxWidth > 0) && (sizeX > parentMaxWidth)) {
                                sizeX = parentMaxWidth;
                            }

                            if ((parentMaxHeight > 0) && (sizeY > parentMaxHeight)) {
                                sizeY = parentMaxHeight;
                            }
                        }

                        break;
                    }

                    // The walk ends at the window's root, whose parent is not a View.
                    parentPtr = parentPtr.getParent() instanceof View ? (View)parentPtr.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double origWidth = drawable.getIntrinsicWidth();
                double origHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so this guard falls back to the
                // original specs.
                if ((origWidth > 0) && (origHeight > 0)) {
                    // The smaller scale makes the image fit both ways; for example, 360x300 space
                    // and a 200x100 image give 1.8 and 3.0, so 1.8 is used and the content becomes
                    // 360x180; abs keeps the scale positive when padding exceeds the spec size.
                    double minRatio = Math.min(Math.abs(sizeX / origWidth),
                        Math.abs(sizeY / origHeight));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int newWidth = (int)((origWidth * minRatio) + 0.5);
                    int newHeight = (int)((origHeight * minRatio) + 0.5);
                    // Padding is added back because EXACTLY specs give the full view size, which
                    // ImageView then uses as is.
                    int newWidthSpec = View.MeasureSpec.makeMeasureSpec(newWidth + paddingWidth, View.MeasureSpec.EXACTLY);
                    int newHeightSpec = View.MeasureSpec.makeMeasureSpec(newHeight + paddingHeight, View.MeasureSpec.EXACTLY);

                    super.onMeasure(newWidthSpec, newHeightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double origWidth = drawable.getIntrinsicWidth();
                double origHeight = drawable.getIntrinsicHeight();

                if (origWidth > 0) {
                    // For example, a 360 px content width and a 200x100 image give a height of 180
                    // plus vertical padding.
                    int newHeight = (int)((sizeX * origHeight / origWidth) + 0.5);
                    int newHeightSpec = View.MeasureSpec.makeMeasureSpec(newHeight + paddingHeight, View.MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, newHeightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double origWidth = drawable.getIntrinsicWidth();
                double origHeight = drawable.getIntrinsicHeight();

                if (origHeight > 0) {
                    // For example, a 300 px content height and a 200x100 image give a width of 600
                    // plus horizontal padding; this is not limited by the incoming width.
                    int newWidth = (int)((sizeY * origWidth / origHeight) + 0.5);
                    int newWidthSpec = View.MeasureSpec.makeMeasureSpec(newWidth + paddingWidth, View.MeasureSpec.EXACTLY);

                    super.onMeasure(newWidthSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
