/*
 * Shows an episode's download progress as a bar painted behind this checkbox-style button. While
 * attached to a window the button listens to DownloadsManager, and each report for its own item
 * updates the label and the background drawable's level. LineDrawable turns that level (0 to
 * 10000) into a filled width, so a percentage is multiplied by 100 before it is set.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.R;

public class LibsynDownloadInfoButton extends LibsynInfoButton implements DownloadsManager.ProgressListener {
    private static final String TAG = LibsynDownloadInfoButton.class.getSimpleName();

    public LibsynDownloadInfoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    public LibsynDownloadInfoButton(Context context) {
        super(context);
        initBackground();
    }

    /**
     * Both setDownloadPercentage and onAttachedToWindow cast getBackground() to LineDrawable, so
     * it must be installed here; setBackground needs Jelly Bean or later.
     */
    private void initBackground() {
        LineDrawable lineDrawable = new LineDrawable();
        lineDrawable.setLevel(0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(lineDrawable);
        } else {
            setBackground(lineDrawable);
        }
    }

    @Override
    public void onProgressReceived(long downloadId, long downloaded, long total) {
        // Reports for other download ids are ignored, as is every report that comes before
        // setItem.
        if (mItem != null && downloadId == mItem.getItemId()) {
            // A finished download or a total of zero or less shows the queued label and leaves the
            // bar unchanged; this also keeps the division below from dividing by zero.
            if (downloaded >= total || total <= 0) {
                setText(getResources().getString(R.string.episode_download_queued));
            } else {
                // Multiplying before dividing keeps precision in long math: 3000 of 12000 gives
                // 300000 / 12000 = 25, so the label ends in " 25%" and the level is 2500.
                int percentage = (int) ((downloaded * 100) / total);
                setText(getResources().getString(R.string.episode_downloading) + " " + percentage + "%");
                setDownloadPercentage(percentage);
            }

        }
    }


    public void setDownloadPercentage(int percentage) {
        ((LineDrawable) getBackground()).setLevel(percentage * 100);
    }

    private static class LineDrawable extends Drawable {
        private Paint mPaint = new Paint();

        public LineDrawable() {
            super();
            mPaint.setStrokeWidth(4);
        }

        @Override
        public void draw(Canvas canvas) {
            int level = getLevel();
            Rect bounds = getBounds();
            // A level of 10000 means full width: a 200-pixel bounds at level 2500 splits at x =
            // 50.
            float finishedPathEnd = (bounds.width() * level) / (10000f);
            // One Paint is reused for the accent fill, the gray remainder and the stroked border,
            // so style and color are reset before each rectangle.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
            canvas.drawRect(bounds.left, bounds.top, finishedPathEnd, bounds.bottom, mPaint);
            mPaint.setColor(LibsynApp.getContext().getResources().getColor(R.color.semitrans_gray));
            canvas.drawRect(finishedPathEnd, bounds.top, bounds.right, bounds.bottom, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(LibsynApp.getContext().getResources().getColor(R.color.button_border));
            canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, mPaint);
        }

        @Override
        protected boolean onLevelChange(int level) {
            // Redrawing on each level change is what makes setLevel move the bar.
            invalidateSelf();
            return true;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering only while attached pairs with the unregister on detach; the level reset
        // empties the bar for a reused view.
        DownloadsManager.get().registerProgressListener(this);
        ((LineDrawable) getBackground()).setLevel(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DownloadsManager.get().unregisterProgressListener(this);
    }
}
