/*
 * Lays out a LinearLayout at a fixed width-to-height ratio taken from XML attributes, with 4:3
 * used when none are given. Each constructor calls init, so the ratio fields are set before the
 * first measure. onMeasure then turns the parent's size limits into exact specs for ordinary
 * LinearLayout measuring.
 */
package tv.wizzard.podcastapp.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tv.wizzard.podcastapp.R;

public class AspectLinearLayout extends LinearLayout {
    private int mAspectRatioWidth;
    private int mAspectRatioHeight;
    private boolean mAspectKeepHeight;

    /**
     * Created in code without attributes, the layout takes the default 4:3 ratio.
     */
    public AspectLinearLayout(Context context) {
        super(context);
        init(context, null);
    }

    public AspectLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public AspectLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AspectLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // get the custom attrs from xml
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectLinearLayout);
        mAspectRatioWidth = array.getInt(R.styleable.AspectLinearLayout_aspectRatioWidth,4);
        mAspectRatioHeight = array.getInt(R.styleable.AspectLinearLayout_aspectRatioHeight,3);
        mAspectKeepHeight = array.getBoolean(R.styleable.AspectLinearLayout_aspectKeepHeight,false);
        // recollect unused stuff
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int w = width;
        // Starts from the full width and uses integer division, so a 400x250 box at 4:3 gives h =
        // 400*3/4 = 300.
        int h = width * mAspectRatioHeight / mAspectRatioWidth;
        // When the shape is too tall for the box, height becomes the limit: h = 250 and w =
        // 250*4/3 = 333.
        if ( h > height ){
            h = height;
            w = height * mAspectRatioWidth / mAspectRatioHeight;
        } else if (mAspectKeepHeight){
            h = height;
        }
        // Both sizes are passed as EXACTLY, so LinearLayout measures its children within w by h
        // whatever mode the parent used.
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}
