/*
 * A small replacement for the TourGuide library, which is not served here. It has only the members
 * the app calls.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Highlights one view: an overlay over the whole window (added to the activity's decor view), a
 * tooltip beside the view and, if set, a pointer on it. The tip appears once the view has been
 * laid out and stays until cleanUp, or, in a sequence, until the overlay is tapped.
 */
public class TourGuide {
    /**
     * Shows one tip over an activity: once the target view is laid out and attached, show() adds
     * an OverlayView to the decor view, with a pointer dot and a tooltip placed from the view's
     * window position, and cleanUp removes it after any exit animation. In a sequence, the guide
     * given to playInSequence steps through the list, fills in the default overlay and pointer,
     * and moves on when the overlay is tapped. This stub offers only the Click technique, while
     * the TourGuide library also has swipe techniques.
     */
    public enum Technique {
        Click
    }

    /**
     * This stub has only ClickOnly, while the TourGuide library offers further motion types.
     */
    public enum MotionType {
        ClickOnly
    }

    protected final Activity mActivity;
    protected Sequence mSequence;

    private Technique mTechnique;
    private MotionType mMotionType;
    private ToolTip mToolTip;
    private Overlay mOverlay;
    private Pointer mPointer;
    private View mHighlightedView;
    private TourGuide mSequenceOwner;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    private OverlayView mOverlayView;

    public TourGuide(Activity activity) {
        mActivity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /** With Click the pointer pulses like a tap. */
    public TourGuide with(Technique technique) {
        mTechnique = technique;
        return this;
    }

    /** With ClickOnly the highlighted view stays touchable through the overlay. */
    public TourGuide motionType(MotionType motionType) {
        mMotionType = motionType;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    public TourGuide playOn(View targetView) {
        mHighlightedView = targetView;
        showWhenLaidOut();
        return this;
    }

    /** Remembers the view for a sequence to show later. */
    public TourGuide playLater(View targetView) {
        mHighlightedView = targetView;
        return this;
    }

    public TourGuide playInSequence(Sequence sequence) {
        mSequence = sequence;
        next();
        return this;
    }

    /** Removes the tip, after the overlay's exit animation if it has one. */
    public void cleanUp() {
        if (mLayoutListener != null) {
            mHighlightedView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            mLayoutListener = null;
        }
        if (mOverlayView == null)
            return;

        final OverlayView overlayView = mOverlayView;
        mOverlayView = null;
        overlayView.mLeaving = true;
        Animation exit = mOverlay != null ? mOverlay.mExitAnimation : null;
        if (exit != null) {
            overlayView.startAnimation(exit);
            overlayView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeFromParent(overlayView);
                }
            }, exit.getDuration());
        } else {
            removeFromParent(overlayView);
        }
    }

    /** True while this tip shows, or for a sequence while any of its tips shows. */
    protected boolean isActive() {
        if (mSequence != null)
            return mSequence.current() != null;
        return mOverlayView != null || mLayoutListener != null;
    }

    private void next() {
        TourGuide current = mSequence.current();
        if (current != null)
            current.cleanUp();

        TourGuide step = mSequence.advance();
        if (step == null)
            return;
        if (step.mOverlay == null)
            step.mOverlay = mSequence.mDefaultOverlay;
        if (step.mPointer == null)
            step.mPointer = mSequence.mDefaultPointer;
        step.mSequenceOwner = this;
        step.showWhenLaidOut();
    }

    private void showWhenLaidOut() {
        if (mHighlightedView.isLaidOut() && mHighlightedView.isAttachedToWindow()) {
            show();
            return;
        }
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!mHighlightedView.isLaidOut() || !mHighlightedView.isAttachedToWindow())
                    return;
                mHighlightedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mLayoutListener = null;
                show();
            }
        };
        mHighlightedView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    private void show() {
        ViewGroup root = (ViewGroup) mActivity.getWindow().getDecorView();
        int rootWidth = root.getWidth() > 0 ? root.getWidth() : mActivity.getResources().getDisplayMetrics().widthPixels;
        int rootHeight = root.getHeight() > 0 ? root.getHeight() : mActivity.getResources().getDisplayMetrics().heightPixels;

        int[] rootLocation = new int[2];
        root.getLocationInWindow(rootLocation);
        int[] location = new int[2];
        mHighlightedView.getLocationInWindow(location);
        int left = location[0] - rootLocation[0];
        int top = location[1] - rootLocation[1];
        Rect target = new Rect(left, top, left + mHighlightedView.getWidth(), top + mHighlightedView.getHeight());

        mOverlayView = new OverlayView(mActivity, target);

        if (mPointer != null)
            addPointer(target);
        if (mToolTip != null)
            addToolTip(target, rootWidth, rootHeight);

        root.addView(mOverlayView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (mOverlay != null && mOverlay.mEnterAnimation != null)
            mOverlayView.startAnimation(mOverlay.mEnterAnimation);
    }

    private void addPointer(Rect target) {
        int size = dp(32);
        View pointer = new View(mActivity);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(mPointer.mColor);
        pointer.setBackground(dot);
        pointer.setAlpha(0.8f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = target.centerX() - size / 2;
        params.topMargin = target.centerY() - size / 2;
        mOverlayView.addView(pointer, params);

        if (mTechnique == Technique.Click) {
            ScaleAnimation pulse = new ScaleAnimation(1f, 0.6f, 1f, 0.6f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(600);
            pulse.setRepeatCount(Animation.INFINITE);
            pulse.setRepeatMode(Animation.REVERSE);
            pointer.startAnimation(pulse);
        }
    }

    private void addToolTip(Rect target, int rootWidth, int rootHeight) {
        LinearLayout toolTip = new LinearLayout(mActivity);
        toolTip.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(12);
        toolTip.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(mToolTip.mBackgroundColor);
        background.setCornerRadius(dp(4));
        toolTip.setBackground(background);

        if (mToolTip.mTitle != null) {
            TextView title = new TextView(mActivity);
            title.setText(mToolTip.mTitle);
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            toolTip.addView(title);
        }
        if (mToolTip.mDescription != null) {
            TextView description = new TextView(mActivity);
            description.setText(mToolTip.mDescription);
            description.setTextColor(0xFFFFFFFF);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            toolTip.addView(description);
        }

        toolTip.measure(View.MeasureSpec.makeMeasureSpec(rootWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = toolTip.getMeasuredWidth();
        int height = toolTip.getMeasuredHeight();

        int horizontal = mToolTip.mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = mToolTip.mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        boolean beside = horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT;

        int x;
        if (horizontal == Gravity.LEFT)
            x = target.left - width;
        else if (horizontal == Gravity.RIGHT)
            x = target.right;
        else
            x = target.centerX() - width / 2;

        int y;
        if (vertical == Gravity.TOP)
            y = target.top - height;
        else if (vertical == Gravity.BOTTOM)
            y = target.bottom;
        else if (beside)
            y = target.centerY() - height / 2;
        else
            y = target.bottom;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = Math.max(0, Math.min(x, rootWidth - width));
        params.topMargin = Math.max(0, Math.min(y, rootHeight - height));
        mOverlayView.addView(toolTip, params);
    }

    private void onOverlayClicked() {
        if (mOverlay != null && mOverlay.mOnClickListener != null)
            mOverlay.mOnClickListener.onClick(mOverlayView);
        else if (mSequenceOwner != null && mSequenceOwner.mSequence.mContinueMethod == Sequence.ContinueMethod.Overlay)
            mSequenceOwner.next();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mActivity.getResources().getDisplayMetrics());
    }

    private static void removeFromParent(View view) {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Paints the overlay colour around the hole and takes taps outside it. Touches on the
     * highlighted view pass through when the style cuts a hole or the motion type allows clicks.
     */
    private class OverlayView extends FrameLayout {
        private final Rect mTarget;
        private final boolean mHole;
        private final boolean mPassThrough;
        boolean mLeaving = false;

        OverlayView(Context context, Rect target) {
            super(context);
            mTarget = target;
            mHole = mOverlay != null && mOverlay.mStyle == Overlay.Style.Rectangle;
            mPassThrough = mHole || mMotionType == MotionType.ClickOnly;
            setWillNotDraw(false);
            if (mOverlay != null) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOverlayClicked();
                    }
                });
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (mLeaving)
                return false;
            if (mPassThrough && mTarget.contains((int) ev.getX(), (int) ev.getY()))
                return false;
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mOverlay == null)
                return;
            canvas.save();
            if (mHole) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    canvas.clipOutRect(mTarget);
                else
                    canvas.clipRect(mTarget, Region.Op.DIFFERENCE);
            }
            canvas.drawColor(mOverlay.mBackgroundColor);
            canvas.restore();
        }
    }
}
