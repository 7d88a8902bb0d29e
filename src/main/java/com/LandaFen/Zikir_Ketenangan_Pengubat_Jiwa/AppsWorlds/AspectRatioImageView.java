package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that limits its size to a ratio of a chosen ancestor's size. On the adjusted axes it
 * follows the drawable's aspect ratio.
 */
public class AspectRatioImageView  extends ImageView {
    private final int ratioParentId;
    private final double heightRatio;
    private final double widthRatio;
    private final boolean adjustHeight;
    private final boolean adjustWidth;

    /**
     * Inflate an AspectRatioImageView from XML.
     *
     * @param context The Context the view is running in, through which it can access the current
     *                theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflate an AspectRatioImageView from XML and apply a class-specific base style.
     *
     * @param context      The Context the view is running in, through which it can access the current
     *                     theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view or 0.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *                     resource that supplies default values for the view or 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray =
                context.obtainStyledAttributes(
                        attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // adjust is a bit set: 1 adjusts width, 2 adjusts height, 3 adjusts both. 0 leaves
        // measuring to ImageView.
        adjustWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // -1 means no ancestor. When both ratios stay at the default 1.0, the ancestor search is
        // skipped.
        ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is limited by a ratio of a chosen ancestor's size and then fitted to the
        // drawable's aspect ratio.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specifiedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specifiedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int extraWidth = getPaddingLeft() + getPaddingRight();
        int extraHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;

        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The walk ends at the window's root, whose parent is not a View.
            ViewParent ancestor = getParent();
            while (ancestor instanceof View) {
                View parentView = (View) ancestor;
                if (parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        double baseWidth;
                        // A positive layout size, meaning a fixed size, is used first.
                        // MATCH_PARENT and WRAP_CONTENT fall back to the last measured size, which
                        // is 0 if the ancestor has not been measured yet.
                        if (params.width > 0) {
                            baseWidth = params.width;
                        } else {
                            baseWidth = parentView.getMeasuredWidth();
                        }
                        double scaledMaxWidth = baseWidth * widthRatio - extraWidth;

                        double scaledMaxHeight;
                        if (params.height > 0) {
                            scaledMaxHeight = params.height * heightRatio - extraHeight;
                        } else {
                            scaledMaxHeight = parentView.getMeasuredHeight() * heightRatio -
                                extraHeight;
                        }

                        // The ancestor ratio can only shrink the limit, and a non-positive limit
                        // is ignored. For example, an ancestor 1000 wide with ratio 0.5 and 20
                        // padding caps maxWidth at 480.
                        if (scaledMaxWidth > 0 && maxWidth > scaledMaxWidth) {
                            maxWidth = scaledMaxWidth;
                        }
                        if (scaledMaxHeight > 0 && maxHeight > scaledMaxHeight) {
                            maxHeight = scaledMaxHeight;
                        }
                    }
                    break;
                } else {
                    ancestor = parentView.getParent();
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The drawable is scaled to fit inside both limits. A 200x100 drawable within
                    // 480x300 gives ratios 2.4 and 3.0, so 2.4 is used and the content becomes
                    // 480x240 plus padding.
                    double wRatio = (maxWidth / intrinsicWidth);
                    double hRatio = (maxHeight / intrinsicHeight);
                    double ratio = Math.min(Math.abs(wRatio), Math.abs(hRatio));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (intrinsicWidth * ratio + 0.5) + extraWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int) (intrinsicHeight * ratio + 0.5) + extraHeight,
                                    MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();

                    // The parent's width spec is kept and the height is derived from it. A 480
                    // maxWidth with a 200x100 drawable gives a height of 240 plus padding.
                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + extraHeight,
                            MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxHeight * intrinsicWidth / intrinsicHeight + 0.5) +
                        extraWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }
        // Used when there is no drawable, no flag is set, or the intrinsic size is unknown (≤ 0).
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
