package tv.wizzard.podcastapp.Utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * Fades a view in and out. A faded-out view ends INVISIBLE. Repeated calls in the same direction
 * are ignored, so callers can ask on every refresh. A null view makes every call a no-op.
 */
public class FadeAnimator {
    private static final String TAG = "FadeAnimator";

    private final View mView;
    private final long mDuration;
    private ObjectAnimator mAnimator;
    private boolean mFadingOut = false;
    private boolean mFadingIn = false;

    public FadeAnimator(Context context, View view) {
        mView = view;
        mDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    public void fadeIn() {
        if (mView == null || mFadingIn)
            return;
        if (!mFadingOut && mView.getVisibility() == View.VISIBLE && mView.getAlpha() == 1f)
            return;

        float from = (mFadingOut || mView.getVisibility() == View.VISIBLE) ? mView.getAlpha() : 0f;
        stopCurrentAnimation();
        mView.setAlpha(from);
        mView.setVisibility(View.VISIBLE);
        mFadingIn = true;
        start(from, 1f);
    }

    public void fadeOut() {
        if (mView == null || mFadingOut || mView.getVisibility() != View.VISIBLE)
            return;

        float from = mView.getAlpha();
        stopCurrentAnimation();
        mFadingOut = true;
        start(from, 0f);
    }

    public boolean isFadingOut() {
        return mFadingOut;
    }

    /**
     * Stops any fade and makes the view fully opaque again; its visibility is left as it is, so a
     * caller can show it at once with setVisibility(VISIBLE).
     */
    public void stopCurrentAnimation() {
        ObjectAnimator animator = mAnimator;
        mAnimator = null;
        mFadingIn = false;
        mFadingOut = false;
        if (animator != null)
            animator.cancel();
        if (mView != null)
            mView.setAlpha(1f);
    }

    private void start(float from, float to) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(mView, "alpha", from, to);
        animator.setDuration(mDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled or replaced animation has already been cleared from mAnimator.
                if (mAnimator != animator)
                    return;
                mAnimator = null;
                if (mFadingOut)
                    mView.setVisibility(View.INVISIBLE);
                mFadingIn = false;
                mFadingOut = false;
            }
        });
        mAnimator = animator;
        animator.start();
    }
}
