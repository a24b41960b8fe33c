/*
 * A small replacement for the TourGuide library, which is not served here. It has only the members
 * the app calls.
 */
package tourguide.tourguide;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;

/**
 * The layer over the screen while a tip shows. Rectangle style leaves the highlighted view
 * uncovered and touchable.
 */
public class Overlay {
    public enum Style {
        Rectangle
    }

    int mBackgroundColor = Color.parseColor("#55000000");
    Style mStyle;
    Animation mEnterAnimation;
    Animation mExitAnimation;
    View.OnClickListener mOnClickListener;

    public Overlay setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    public Overlay setStyle(Style style) {
        mStyle = style;
        return this;
    }

    public Overlay setEnterAnimation(Animation enterAnimation) {
        mEnterAnimation = enterAnimation;
        return this;
    }

    public Overlay setExitAnimation(Animation exitAnimation) {
        mExitAnimation = exitAnimation;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }
}
