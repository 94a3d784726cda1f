package com.garvano.ramadan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that adjusts its width and/or height in order to keep constant
 * the aspect ratio of its drawable. The available size may be limited to a
 * fraction of the size of a given ancestor.<br>
 * <br>
 * 
 * Options:<br> 
 * 1) 0 - No adjust<br> 
 * 2) 1 - Adjust height to width<br> 
 * 3) 2 - Adjust width to height<br> 
 * 4) 3 - Adjust width and height to maximum area available<br>
 * Default is 0, no adjusting.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Whether the height is adjusted to the width (option == 1), the width is
     * adjusted to the height (option == 2), or both adjusted to the biggest
     * area possible (option == 3).
     */
    private final boolean adjustWidth;
    /**
     * When only adjustWidth is set, the height follows the width. When only this flag is set, the
     * width follows the height.
     */
    private final boolean adjustHeight;

    /**
     * A scale factor applied to the width of the ancestor given by parentId,
     * limiting the available width.
     */
    private final double widthRatio;
    /**
     * A scale factor applied to the height of the ancestor given by parentId,
     * limiting the available height.
     */
    private final double heightRatio;
    // The ID of the ancestor used as a reference for widthRatio and/or
    // heightRatio attributes
    private final int parentId;

    /**
     * Inflation from XML goes through here with no default style.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // All values are copied into final fields before recycle().
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The option is a bit set: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so option 3
        // sets both and option 0 sets neither.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_option, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_option, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // A ratio of 1.0 means no scaling. If both ratios are 1.0, the ancestor is never looked
        // up, even when parentId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Take account of the padding
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        // Size available for the content, without the padding
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Now find out the width/height of the ancestor in order to calculate
        // the scaled width/height based on widthRatio/heightRatio
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Walks up the parent chain until it finds the view with parentId or runs out of
            // parents.
            do {
                View parentView = (View) parent;

                // Try to find the specified ancestor
                if (parentView == null) {
                    break;
                } else if (parentView.getId() == parentId) {
                    final ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A positive explicit layout size wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured size is used instead. Example:
                        // a measured width of 1000, widthRatio 0.5 and hPadding 20 give a limit of
                        // 480.
                        final double parentMaxWidth = (params.width > 0 ? params.width : parentView.getMeasuredWidth()) * widthRatio
                                - hPadding;
                        final double parentMaxHeight = (params.height > 0 ? params.height : parentView.getMeasuredHeight()) * heightRatio
                                - vPadding;

                        // The ancestor limit can only shrink the available size. A limit of zero
                        // or less is ignored.
                        if (parentMaxWidth > 0 && measuredWidth > parentMaxWidth) {
                            measuredWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0 && measuredHeight > parentMaxHeight) {
                            measuredHeight = parentMaxHeight;
                        }
                    }
                    break;

                }

                parent = parentView.getParent();
            } while (true);
        }

        final Drawable image = getDrawable();

        if (image != null) {
            // ////////////////////////////////////////////////////////////////////
            // MAXIMUM AREA
            // ////////////////////////////////////////////////////////////////////
            if (adjustWidth && adjustHeight) {
                final double imageWidth = image.getIntrinsicWidth();
                final double imageHeight = image.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 or 0. They fall back to normal
                // measuring.
                if (imageWidth > 0 && imageHeight > 0) {
                    // Math.abs keeps the factor positive when the padding made the available size
                    // negative.
                    final double wFactor = Math.abs(measuredWidth / imageWidth);
                    final double hFactor = Math.abs(measuredHeight / imageHeight);

                    // The smaller factor makes the drawable fit both ways. Example: a 200x100
                    // drawable in 300x300 gives factors 1.5 and 3, so the content is 300x150 plus
                    // padding.
                    final double factor = Math.min(wFactor, hFactor);

                    // Set the measured dimensions.
                    // We round off to the next int, by adding 0.5. Round off
                    // should be good enough - we don't need to ceil()
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imageWidth * factor + 0.5) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (imageHeight * factor + 0.5) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    // No adjustment at all. The width and height are undefined
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // ////////////////////////////////////////////////////////////////////
            // HEIGHT ADJUSTED TO WIDTH
            // ////////////////////////////////////////////////////////////////////
            else if (adjustWidth) {
                final double imageWidth = image.getIntrinsicWidth();
                // The width spec is passed through unchanged. Only the height is derived from
                // measuredWidth, which may have been capped by the ancestor. Example: 300 wide
                // with a 200x100 drawable gives a height of 150 plus vPadding.
                if (imageWidth > 0) {
                    // Set the measured dimensions.
                    // We round off to the next int, by adding 0.5. Round off
                    // should be good enough - we don't need to ceil()
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + measuredWidth * image.getIntrinsicHeight() / imageWidth) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    // No adjustment at all. The width and height are undefined
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // ////////////////////////////////////////////////////////////////////
            // WIDTH ADJUSTED TO HEIGHT
            // ////////////////////////////////////////////////////////////////////
            else if (adjustHeight) {
                final double imageHeight = image.getIntrinsicHeight();
                // The mirror case: the width is derived from measuredHeight and the height spec is
                // kept.
                if (imageHeight > 0) {
                    // Set the measured dimensions.
                    // We round off to the next int, by adding 0.5. Round off
                    // should be good enough - we don't need to ceil()
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + measuredHeight * image.getIntrinsicWidth() / imageHeight) + hPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // No adjustment at all. The width and height are undefined
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // ////////////////////////////////////////////////////////////////////
            // NO ADJUSTING
            // ////////////////////////////////////////////////////////////////////
            else {
                // No adjustment at all. The width and height are undefined
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no aspect ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
