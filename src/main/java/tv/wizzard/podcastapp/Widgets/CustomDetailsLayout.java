package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.R;

/**
 * Lays out child 0 as the image and child 1 as the details strip. Both must exist. The image grows
 * with the requested height in three phases.
 */
public class CustomDetailsLayout extends ViewGroup {
    // minimum height for the image to be visible
    private static int MIN_IMAGE_DP = 100;

    private int mDetailsHeight;
    private int mMinImageHeight;
    private int mRequestedHeight;
    // Container width seen by the last measure pass
    private int mLastContainerWidth = 0;
    // Is this a video details layout?
    private boolean mIsVideo;

    public CustomDetailsLayout(Context context) {
        this(context, null, 0);
    }

    public CustomDetailsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs);
    }

    public CustomDetailsLayout(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);

        // Cache some things
        final float scale = getResources().getDisplayMetrics().density;
        // minimum picture height
        if (!mIsVideo) {
            // For video this stays 0 here; onMeasure sets it from the width.
            mMinImageHeight = (int) (scale * MIN_IMAGE_DP);
        }
        // default details metadata height
        mDetailsHeight = (int) (scale * MIN_IMAGE_DP);

        // Start at the largest height; onMeasure clamps it
        setRequestedHeight(Integer.MAX_VALUE);
    };

    private void init(Context context, AttributeSet attrs) {
        // get the custom attrs from xml
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomDetailsLayout);

        mIsVideo = array.getBoolean(R.styleable.CustomDetailsLayout_isVideo, false);
        // recollect unused stuff
        array.recycle();
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    public void setVideo(boolean mIsVideo) {
        this.mIsVideo = mIsVideo;
    }

    public int getMinLayoutHeight() {
        if (isVideo()) {
            return mMinImageHeight + mDetailsHeight;
        }
        else {
            return mMinImageHeight;
        }
    }

    public void setRequestedHeight(int height) {
        mRequestedHeight = height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final View image = getChildAt(0);
        final View details = getChildAt(1);

        image.layout(0, 0, image.getMeasuredWidth(), image.getMeasuredHeight());

        int width = r - l;
        int height = b - t;

        if (mIsVideo) {
            details.layout(0, image.getMeasuredHeight(), width, image.getMeasuredHeight() + mDetailsHeight);
        }
        else {
            // The phase bounds here differ from those in onMeasure, so a change to either should
            // be checked against the other.
            if (mRequestedHeight < mMinImageHeight) {
                // Phase 1
                details.layout(image.getMeasuredWidth(), 0, width, mDetailsHeight);
            } else if (mRequestedHeight >= mMinImageHeight && mRequestedHeight < mMinImageHeight + width) {
                // Phase 2
                details.layout(width - details.getMeasuredWidth(), height - mDetailsHeight, width, mRequestedHeight);
            } else {
                // Phase 3
                details.layout(0, image.getMeasuredHeight(), width, mRequestedHeight);
            }
        }
    }

    /**
     * Sizes the image and details children from the requested height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final View image = getChildAt(0);
        final View details = getChildAt(1);

        int containerWidth = MeasureSpec.getSize(widthMeasureSpec);

        // If the requested height followed the previous width, keep
        // following the new width.
        if (mLastContainerWidth == mRequestedHeight - mDetailsHeight) {
            mRequestedHeight = mDetailsHeight + containerWidth;
        }

        // Enforce other constraints
        if (mIsVideo) {
            // set minimum image height
            mMinImageHeight = (int) (containerWidth * 9. / 16.);

            // if we are quite small, let's set mRequestedHeigh to be the
            // full height of child views
            if (mRequestedHeight < mMinImageHeight + mDetailsHeight) {
                mRequestedHeight = mMinImageHeight + mDetailsHeight;
            }
            // else cap at a square image plus the details
            else if (containerWidth > 0
                    && mRequestedHeight > containerWidth + mDetailsHeight) {
                // Caps at a square image plus the details strip.
                mRequestedHeight = mDetailsHeight + containerWidth;
            }
        }
        // image layout must have a minimum size
        else {
            if (mRequestedHeight < mMinImageHeight) {
                mRequestedHeight = mMinImageHeight;
            }
            // if the space is positive let's be no bigger than it
            else if (containerWidth > 0
                    && mRequestedHeight > containerWidth + mDetailsHeight) {
                mRequestedHeight = mDetailsHeight + containerWidth;
            }
        }

        int detailsWidth;
        int imageHeight;
        int imageWidth;

        if (mIsVideo) {
            imageHeight = mRequestedHeight - mDetailsHeight;
            if (imageHeight < mMinImageHeight) {
                // never smaller than the minimum image height
                imageHeight = mMinImageHeight;
            }
            detailsWidth = containerWidth;
            imageWidth = containerWidth;

            measureChild(
                    image,
                    MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));

        }
        else {
            // Phase 1: a fixed minimum image beside a details strip narrowed by one details
            // height.
            if (mRequestedHeight < mMinImageHeight * 2) {
                // Phase 1
                detailsWidth = containerWidth - mDetailsHeight;
                imageHeight = imageWidth = mMinImageHeight;
            } else if (mRequestedHeight >= mMinImageHeight * 2
                    && mRequestedHeight < containerWidth + mMinImageHeight) {
                // Phase 2
                imageHeight = imageWidth = mRequestedHeight - mDetailsHeight;
                // Shrink the details inset as the image grows toward full width.
                float offset =
                        (float) (containerWidth - imageWidth)
                                / (float) (containerWidth - mMinImageHeight);
                // With a container width of 1000, a minimum of 200 and an image of 600, the offset
                // is 400/800=0.5, so the details width is 1000-100=900 when the details height is
                // 200.
                detailsWidth = containerWidth - (int) (mDetailsHeight * offset);
            } else {
                // Phase 3
                detailsWidth = containerWidth;
                imageHeight = imageWidth = containerWidth;
            }

            measureChild(
                    image,
                    MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
        }

        measureChild(
                details,
                MeasureSpec.makeMeasureSpec(detailsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mDetailsHeight, MeasureSpec.EXACTLY));

        // Set our container
        setMeasuredDimension(
                resolveSize(containerWidth, widthMeasureSpec),
                resolveSize(mRequestedHeight, heightMeasureSpec));

        // Recorded last so the next pass can tell whether the height was following this width.
        mLastContainerWidth = containerWidth;
    }
}
