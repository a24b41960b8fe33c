/*
 * An image button that draws a circular progress ring with an "elapsed of total" label and, when
 * scrubbing is enabled, lets the user drag around the ring to choose a position. Progress and
 * angle are kept in step: setProgress derives the angle from progress and maxProgress, while
 * setAngle, reached from drags through moved, derives progress from the angle, and
 * CALLED_FROM_ANGLE stops them from calling each other without end. onMeasure must run before
 * drawing and touch handling, since it computes the centre, radius and ring rectangle. The
 * listener starts as a do-nothing instance, so callbacks need no null checks.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

public class LibsynPlayButton extends ImageButton {
    private static final String TAG = LibsynPlayButton.class.getSimpleName();
    private int angle = 0;
    private int height, width, barWidth;
    /**
     * In Canvas.drawArc 270 degrees points straight up, so the ring fills clockwise from 12
     * o'clock.
     */
    private int startAngle = 270;
    /**
     * onDraw passes both maxProgress and mProgress to DateUtils.formatElapsedTime, so they are
     * counted in seconds.
     */
    private int maxProgress = 0;
    private int mProgress;
    /**
     * Holds thousandths of the full range, not hundredths: both setProgress and setAngle scale
     * progress to 0..1000.
     */
    private int progressPercent;
    private float touchDownX, touchDownY;
    private float cx, cy, radius, left, right, top, bottom, startPointX, startPointY, markPointX, markPointY;
    private long touchDownTime;
    /**
     * touchMoved records whether the current gesture became a drag; on ACTION_UP it chooses
     * between ending a scrub and a plain click.
     */
    private boolean CALLED_FROM_ANGLE = false, touchMoved;
    private RectF rect = new RectF();
    private Paint circleColor = new Paint(), innerColor = new Paint(), circleRing = new Paint();
    /**
     * setOnPlayButtonChangeListener should get a non-null listener, since callbacks are invoked
     * without null checks.
     */
    private OnPlayButtonChangeListener mListener = new OnPlayButtonChangeListener() {
        @Override
        public void onTouchDown(LibsynPlayButton seekArc) {
        }

        @Override
        public void onTouchUp(LibsynPlayButton seekArc) {
        }

        @Override
        public void onProgressChanged(LibsynPlayButton seekArc, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(LibsynPlayButton seekArc) {
        }

        @Override
        public void onStopTrackingTouch(LibsynPlayButton seekArc) {
        }
    };
    private Context mContext;
    /**
     * Once set by disableProgressDrawing, mScrubDrawingDisabled is never cleared.
     */
    private boolean mScrubEnabled;
    private boolean mScrubDrawingDisabled;

    /**
     * All four constructors repeat the same paint setup, so a change to colors or strokes must be
     * made in each of them.
     */
    public LibsynPlayButton(Context context) {
        super(context);
        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(0xFF000000);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));
        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);
        // onMeasure replaces circleColor's stroke width with barWidth; circleRing keeps Paint's
        // default fill style, so it paints a solid disc under the ring.
        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);
        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);
        touchMoved = false;
        mContext = context;
        setScaleType();
    }

    public LibsynPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(0xFF000000);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));
        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);
        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);
        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);
        touchMoved = false;
        mContext = context;
        setScaleType();
    }

    public LibsynPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(0xFF000000);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));
        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);
        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);
        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);
        touchMoved = false;
        mContext = context;
        setScaleType();
    }

    public LibsynPlayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(0xFF000000);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));
        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);
        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);
        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);
        touchMoved = false;
        mContext = context;
        setScaleType();
    }

    private void setScaleType() {
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = this.getMeasuredWidth();
        height = this.getMeasuredHeight();

        // Everything scales with the shorter side: a 200 by 300 view gives barWidth 20, radius 100
        // - 20 = 80, centre (100, 150), and padding 7 * 200 / 25 = 56 on each side, which shrinks
        // the area FIT_CENTER gives the icon.
        int min = Math.min(width, height);
        float percentRem = 0.1f;
        barWidth = (int) (min * percentRem);
        circleColor.setStrokeWidth(barWidth);

        cx = width / 2;
        cy = height / 2;
        radius = min / 2 - barWidth;
        left = cx - radius;
        right = cx + radius;
        top = cy - radius;
        bottom = cy + radius;

        startPointX = cx;
        startPointY = cy - radius;
        markPointX = cx;
        markPointY = cy - radius;
        rect.set(left, top, right, bottom);
        int paddingFromTop = 7 * min / 25;
        setPadding(paddingFromTop, paddingFromTop, paddingFromTop, paddingFromTop);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mScrubDrawingDisabled) {
            super.onDraw(canvas);
            return;
        }
        // The solid ring disc, the inner outline and then the progress arc over angle degrees are
        // drawn before super.onDraw, so the icon sits above them.
        canvas.drawCircle(cx, cy, radius - barWidth / 2, circleRing);
        canvas.drawCircle(cx, cy, radius - barWidth / 2, innerColor);
        canvas.drawArc(rect, startAngle, angle, false, circleColor);
        super.onDraw(canvas);
        // The label goes after the icon, centred horizontally; with radius 80 the text size is 10
        // and the baseline sits 56 pixels below centre.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(radius / 8);
        int max = getMaxProgress();
        // A maximum of zero or less shows "--:--"; for example, progress 75 of 3600 reads "01:15
        // of 1:00:00".
        String maxStr = max > 0 ? DateUtils.formatElapsedTime(max) : "--:--";
        String progressStr = DateUtils.formatElapsedTime(getProgress()) + " of " + maxStr;
        int x = canvas.getWidth() / 2;
        int y = canvas.getHeight() / 2;
        float textWidth = paint.measureText(progressStr) / 2;
        canvas.drawText(progressStr, (int) (x - textWidth), (int) (y + radius * 7 / 10), paint);
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int newAngle) {
        angle = newAngle;

        //Proportion of the full circle in thousandths
        float percent = ((float) newAngle / 360) * 1000;

        // With max 3600 and angle 90: percent = 250, progress = 0.25 * 3600 = 900, so
        // progressPercent becomes 250 and progress 900.
        float progress = (percent / 1000) * getMaxProgress();

        setProgressPercent(Math.round(percent));
        // Tells setProgress the angle is already set so it does not recompute it and recurse; it
        // is cleared here too, as an unchanged progress returns before setProgress clears it.
        CALLED_FROM_ANGLE = true;
        setProgress(Math.round(progress));
        CALLED_FROM_ANGLE = false;
    }

    public void setOnPlayButtonChangeListener(OnPlayButtonChangeListener l) {
        mListener = l;
    }

    public OnPlayButtonChangeListener getSeekBarChangeListener() {
        return mListener;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int max) {
        maxProgress = max;
    }

    public synchronized int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        // An unchanged value does nothing: no listener call and no redraw.
        if (mProgress != progress) {
            mProgress = progress;
            if (!CALLED_FROM_ANGLE) {
                // Integer math in thousandths: 900 of 3600 gives 250, then 250 * 360 / 1000 = 90
                // degrees; a max of 0 gives angle 0. progress * 1000 must fit in an int.
                int percentage = maxProgress > 0 ? progress * 1000 / maxProgress : 0;
                int thouandthDegree = percentage * 360 / 1000;
                // setAngle feeds a rounded value back into setProgress, so mProgress is set again
                // afterwards: 901 of 3600 maps to 90 degrees, which becomes 900, so the listener
                // hears 900 and then 901.
                setAngle(thouandthDegree);
                setProgressPercent(percentage);
                mProgress = progress;
            }
            // fromUser is true for every change, including values set from code.
            mListener.onProgressChanged(this, getProgress(), true);
            CALLED_FROM_ANGLE = false;
            invalidate();
        }
    }

    /**
     * Sets the same field as setMaxProgress; neither one recomputes the angle, so the ring moves
     * only on the next progress or angle change.
     */
    public synchronized void setMax(int maximum) {
        maxProgress = maximum;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public interface OnPlayButtonChangeListener {

        void onTouchDown(LibsynPlayButton seekArc);

        void onTouchUp(LibsynPlayButton seekArc);

        void onProgressChanged(LibsynPlayButton seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(LibsynPlayButton seekArc);

        void onStopTrackingTouch(LibsynPlayButton seekArc);

    }

    /**
     * These setters change the paints onDraw uses but do not call invalidate, so the new color
     * shows on the next redraw.
     */
    public void setRingBackgroundColor(int color) {
        circleRing.setColor(color);
    }

    public void setBackGroundColor(int color) {
        innerColor.setColor(color);
    }

    public void setProgressColor(int color) {
        circleColor.setColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With scrubbing off, ImageButton handles touches as usual.
        if (!mScrubEnabled) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = x;
                touchDownY = y;
                touchMoved = false;
                mListener.onTouchDown(this);
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts only once the finger is more than 50 pixels from its down point
                // and has been held for over 250 ms; smaller or quicker moves are ignored.
                double distance = Math.sqrt(Math.pow(x - touchDownX, 2) + Math.pow(y - touchDownY, 2));
                long touchHoldDuration = System.currentTimeMillis() - touchDownTime;
                if (distance > 50 && touchHoldDuration > 250) {
                    if (!touchMoved) {
                        touchMoved = true;
                        mListener.onStartTrackingTouch(this);
                    }
                    moved(x, y, false);
                }
                break;
            case MotionEvent.ACTION_UP:
                mListener.onTouchUp(this);
                if (touchMoved) {
                    moved(x, y, true);
                    mListener.onStopTrackingTouch(this);
                } else {
                    // A tap with no drag still reaches the click listener through ImageButton's
                    // performClick.
                    super.performClick();
                }
                break;
        }
        return true;
    }

    private void moved(float xPos, float yPos, boolean ended) {
        // atan2(dx, cy - y) is the angle clockwise from 12 o'clock; subtracting π/2 moves it to
        // the 3 o'clock origin of cos and sin, putting markPoint on the circle in the touch's
        // direction.
        markPointX = (float) (cx + radius * Math.cos(Math.atan2(xPos - cx, cy - yPos) - (Math.PI / 2)));
        markPointY = (float) (cy + radius * Math.sin(Math.atan2(xPos - cx, cy - yPos) - (Math.PI / 2)));

        // normalise to 0..360 degrees
        float degrees = (float) (Math.toDegrees(Math.atan2(xPos - cx, cy - yPos)) + 360.0) % 360.0f;
        // A touch straight right of the centre gives atan2(dx, 0) = 90 degrees, a quarter of
        // maxProgress, while a touch just left of the top gives about 359.
        setAngle(Math.round(degrees < 0 ? (float) (degrees + (Math.PI * 2)) : degrees));
        invalidate();
    }

    public void setScrubEnabled(boolean scrubEnabled) {
        // After disableProgressDrawing, scrubbing cannot be turned back on; turning it off is
        // always allowed.
        if (mScrubDrawingDisabled && scrubEnabled) {
            return;
        }
        mScrubEnabled = scrubEnabled;
    }

    /**
     * Scrubbing is switched off first, then the flag makes onDraw skip the ring and label and
     * turns any later setScrubEnabled(true) into a no-op.
     */
    public void disableProgressDrawing() {
        setScrubEnabled(false);
        mScrubDrawingDisabled = true;
    }
}
