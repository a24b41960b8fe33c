/*
 * Shows an item's download state as an icon and, while a download runs, draws the percentage and a
 * progress arc in place of the icon. It listens to DownloadsManager progress only while attached
 * to a window and ignores updates for other item ids. A click asks the manager to toggle the
 * download, and the manager's callback redraws the button. setItem must run before any progress
 * update or click, since both read mItem.
 */
package tv.wizzard.podcastapp.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class LibsynSmallDownloadButton extends ImageButton implements DownloadsManager.ProgressListener, View.OnClickListener {
    /**
     * This is the arc stroke width in pixels. It also insets the arc's bounds so the stroke is not
     * clipped.
     */
    private static int strokeWidth = 6;

    private Item mItem;
    private Context mContext;
    private RectF mRect;
    private Paint mTextPaint, mPiePaint;
    private int mPercentage;
    private boolean mIsDownloading;

    public LibsynSmallDownloadButton(Context context) {
        super(context);
        init(context);
    }

    public LibsynSmallDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LibsynSmallDownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setImageResource(R.drawable.ic_download);
        setOnClickListener(this);

        mContext = context;
        mPercentage = 0;
        mIsDownloading = false;
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.accent));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPiePaint.setStyle(Paint.Style.STROKE);
        mPiePaint.setStrokeWidth(strokeWidth);
        mPiePaint.setColor(getResources().getColor(R.color.accent));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LibsynSmallDownloadButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DownloadsManager.get().registerProgressListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DownloadsManager.get().unregisterProgressListener(this);
    }

    @Override
    public void onProgressReceived(long itemId, long completedBytes, long totalBytes) {
        if (itemId == mItem.getItemId()) {
            if (completedBytes < totalBytes && totalBytes > 0) {
                mPercentage = (int) ((completedBytes * 100) / totalBytes);
                mIsDownloading = true;
            } else {
                mPercentage = 0;
                mIsDownloading = true;
            }
            drawButton();
        }
    }

    @Override
    public void onClick(View v) {
        boolean isDownloaded = !Utils.empty(mItem.getDownloaded());
        DownloadsManager.get().toggleDownloads(mContext, isDownloaded, mItem, new DownloadsManager.DownloadToggleCallback() {
            @Override
            public void downloadToggled(boolean isDownloading) {
                mPercentage = 0;
                mIsDownloading = isDownloading;
                drawButton();
            }
        });
    }

    public void setItem(Item i) {
        mItem = i;
        drawButton();
    }

    private void drawButton() {
        // A non-empty downloaded value overrides the downloading flag. While downloading, a
        // transparent image replaces the icon so that onDraw's text and arc show alone.
        boolean isDownloaded = !Utils.empty(mItem.getDownloaded());
        if (isDownloaded)
            mIsDownloading = false;
        if (!mIsDownloading) {
            if (isDownloaded)
                setImageResource(R.drawable.ic_download_filled);
            else
                setImageResource(R.drawable.ic_download);
        } else
            setImageResource(android.R.color.transparent);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float xPadding = (float)(getPaddingLeft() + getPaddingRight());
        float yPadding = (float)(getPaddingTop() + getPaddingBottom());

        float contentWidth = (float)w - xPadding;
        float contentHeight = (float)h - yPadding;

        mTextPaint.setTextSize((Math.min(contentWidth, contentHeight) * 2) / 5);
        mPiePaint.setTextSize(Math.min(contentWidth, contentHeight));

        float diameter = Math.min(contentWidth, contentHeight) - (float)strokeWidth;
        float widthDiff = 0, heightDiff = 0;
        if (((contentWidth - (diameter + (float)strokeWidth)) > 0))
            widthDiff = (contentWidth - (diameter + (float)strokeWidth)) / 2;
        if (((contentHeight - (diameter + (float)strokeWidth)) > 0))
            heightDiff = (contentHeight - (diameter + (float)strokeWidth)) / 2;
        mRect = new RectF(getPaddingLeft() + (strokeWidth / 2) + widthDiff, getPaddingTop() + (strokeWidth / 2) + heightDiff,
                getPaddingLeft() + diameter + widthDiff, getPaddingTop() + diameter + heightDiff);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mIsDownloading) {
            // Subtracting half of descent plus ascent moves the baseline so the glyphs sit on the
            // vertical middle.
            int xPos = (canvas.getWidth() / 2);
            int yPos = (int) ((canvas.getHeight() / 2) - ((mTextPaint.descent() + mTextPaint.ascent()) / 2));
            canvas.drawText(Integer.toString(mPercentage) + "%", xPos, yPos, mTextPaint);
            // The sweep moves in whole tens only, starting from the right-hand side: 47 percent
            // becomes 4 * 36 = 144 degrees.
            canvas.drawArc(mRect, 0, (mPercentage / 10) * 36, false, mPiePaint);
        }
    }
}
