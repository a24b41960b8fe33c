/*
 * Each lifecycle pair keeps its registration balanced. The SYSTEM_MESSAGE receiver is added in
 * onResume and removed in onPause, and the media service is bound in onStart and unbound in onStop
 * only if binding succeeded. Image zoom runs in three steps: onSetMaximizeImage makes an image
 * tappable, zoomImageFromThumb animates it up, and imageRestored undoes the view changes once the
 * shrink ends or is cancelled. mCurrentAnimator is shared by the grow and shrink animations, so
 * each one begins by cancelling the other.
 */
package tv.wizzard.podcastapp.MainViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.R;

/**
 * Base activity for the app. Besides the support action bar it can zoom an image from its
 * thumbnail into the layout's R.id.expanded_image view, and back again on a tap. While started it
 * binds MediaPlayerService and keeps it in mMediaPlayerService. While resumed it shows the app's
 * SYSTEM_MESSAGE broadcasts (title and message) in a dialog.
 */
public class LibsynActionBarActivity extends AppCompatActivity implements LibsynFragment.setMaximizeImage, ServiceConnection {
    private static final String TAG = "LibsynActionBarActivity";

    /**
     * Null until onServiceConnected receives a MediaBinder, and null again after a disconnect.
     * Subclasses must check it before use.
     */
    protected MediaPlayerService mMediaPlayerService;
    /**
     * Records whether bindService returned true, so onStop calls unbindService only for a binding
     * that exists.
     */
    private boolean mBound = false;

    /**
     * The running grow or shrink animation. Its listeners clear it when it ends or is cancelled.
     */
    private Animator mCurrentAnimator;
    /**
     * The current zoom's thumbnail, kept with the expanded view for imageRestored, which clears
     * both.
     */
    private View mZoomThumbView;
    private ImageView mExpandedImageView;

    /**
     * Turns each SYSTEM_MESSAGE broadcast into a dialog with an OK button. For example, the
     * "Unable to open" message from ContactItem.startIntent appears this way.
     */
    private BroadcastReceiver mOnSystemMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(LibsynActionBarActivity.this)
                    .setTitle(intent.getStringExtra("title"))
                    .setMessage(intent.getStringExtra("message"))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Only senders holding the given permission reach this receiver. It is registered on the
        // application context, but onPause removes it, so messages appear only while this activity
        // is resumed.
        LibsynApp.getContext().registerReceiver(mOnSystemMessage, new IntentFilter("tv.wizzard.podcastapp.SYSTEM_MESSAGE"),
                "com.workforce180.android.talentmagnet.PRIVATE", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LibsynApp.getContext().unregisterReceiver(mOnSystemMessage);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if needed. The service object arrives later through
        // onServiceConnected, not from this call.
        mBound = bindService(new Intent(this, MediaPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            unbindService(this);
            mBound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // A binder of any other type leaves mMediaPlayerService as it was.
        if (service instanceof MediaPlayerService.MediaBinder) {
            mMediaPlayerService = ((MediaPlayerService.MediaBinder) service).getService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Runs when the service's connection is lost. The binding itself stays until onStop
        // unbinds it.
        mMediaPlayerService = null;
    }

    @Override
    public void onSetMaximizeImage(final ImageView imageView) {
        // Replaces any earlier click listener on the image, so a tap always zooms this image.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomImageFromThumb(imageView);
            }
        });
    }

    /**
     * Shows the thumbnail's image in R.id.expanded_image, growing it from the thumbnail's bounds
     * to fill the expanded view's parent. Tapping the expanded image shrinks it back and then
     * calls imageRestored.
     */
    protected void zoomImageFromThumb(final View thumbView) {
        // Cancelling fires the animator's cancel listener. If a shrink was running, imageRestored
        // resets the previous views before this zoom overwrites the fields.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        // The layout must contain an ImageView with id expanded_image. It lays over the parent
        // whose bounds the zoom fills.
        final ImageView expandedImageView = (ImageView) findViewById(R.id.expanded_image);
        mExpandedImageView = expandedImageView;
        mZoomThumbView = thumbView;
        // Only an ImageView thumbnail supplies a drawable. For other views, the expanded view
        // keeps whatever image it already holds.
        if (thumbView instanceof ImageView) {
            expandedImageView.setImageDrawable(((ImageView) thumbView).getDrawable());
        }

        // Bounds of the thumbnail and of the zoomed image, both relative to the expanded view's
        // parent.
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        thumbView.getGlobalVisibleRect(startBounds);
        ((View) expandedImageView.getParent()).getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rects start in screen coordinates. Subtracting the parent's global offset puts them
        // in the frame where View.X and View.Y are measured.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Keep the thumbnail's aspect ratio: widen the start bounds in the direction that keeps it
        // matching the final bounds.
        float startScale;
        // Example: with final bounds of 1000x2000 (ratio 0.5) and a 100x100 thumbnail (ratio 1),
        // the else branch runs. It gives startScale 100/1000 = 0.1, startHeight 200 and
        // deltaHeight 50, so the start bounds become 100x200, the final shape scaled by 0.1.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            // Rect fields are ints, so the compound assignment truncates the float delta, and the
            // start bounds can differ from the exact value by under a pixel.
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumbnail is made transparent rather than removed, so the layout keeps its space
        // while the copy animates over it.
        thumbView.setAlpha(0f);
        expandedImageView.setVisibility(View.VISIBLE);
        // Pivoting at the top-left corner makes scaling grow from View.X and View.Y, so the X/Y
        // animation lands the scaled image on startBounds.
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);

        // The platform's short animation time is used for both the grow and the shrink.
        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f));
        set.setDuration(duration);
        set.setInterpolator(new DecelerateInterpolator());
        // The grow listener only clears mCurrentAnimator. The expanded image stays visible until
        // it is tapped.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        // Stored after starting, so a tap or a new zoom can cancel it.
        mCurrentAnimator = set;

        final float startScaleFinal = startScale;
        expandedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap during the grow cancels it, and the shrink starts from wherever the grow
                // stopped.
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }

                // Shrink back to the thumbnail's bounds.
                AnimatorSet set = new AnimatorSet();
                // These ofFloat calls give only end values, so each property animates from its
                // current value back to startBounds and the starting scale.
                set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startBounds.top))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScaleFinal));
                set.setDuration(duration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCurrentAnimator = null;
                        // Both end and cancel restore the views, so a shrink cut short by a new
                        // zoom still shows the old thumbnail and hides the expanded image.
                        imageRestored();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mCurrentAnimator = null;
                        imageRestored();
                    }
                });
                set.start();
                mCurrentAnimator = set;
            }
        });
    }

    /**
     * Called when a zoomed image has shrunk back: the thumbnail is shown again and the expanded
     * image hidden.
     */
    protected void imageRestored() {
        // Works on the views zoomImageFromThumb stored. Removing the click listener stops a
        // further tap from starting another shrink, and clearing the fields readies them for the
        // next zoom.
        mZoomThumbView.setAlpha(1f);
        mExpandedImageView.setVisibility(View.GONE);
        mExpandedImageView.setOnClickListener(null);
        mZoomThumbView = null;
        mExpandedImageView = null;
    }
}
