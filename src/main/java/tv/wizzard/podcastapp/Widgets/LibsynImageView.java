/*
 * Loads an image into this view with Glide, using placeholder and error drawables when resource
 * ids are given. imageLoadUrl stores its arguments in fields, and loadUrl builds one request from
 * them, sends it and clears them. onLayout sends a request only while those fields are still set.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import tv.wizzard.podcastapp.Utils.Utils;

public class LibsynImageView extends ImageView {
    private String mUrl = null;
    private int mPlaceholderResid = 0;
    private int mErrorResid = 0;
    private Context mContext = null;
    public LibsynImageView(Context context) {
        super(context);
    }

    public LibsynImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibsynImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LibsynImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * An empty url shows the placeholder at once and makes no Glide request; an earlier request
     * into this view, e.g. of a recycled list row, is cancelled so it cannot replace the placeholder.
     */
    public void imageLoadUrl(Context ctx, String url, int height, int width, int placeholderResid, int errorResid) {
        if (Utils.empty(url)){
            Glide.clear(this);
            setImageDrawable(ctx.getResources().getDrawable(placeholderResid));
            return;
        }
        // Only when both sizes are unset is half the view used; before the first layout that is 0
        // by 0, which loadUrl turns into 250 by 250.
        if (height <= 0 && width <= 0) {
            height = getHeight() / 2;
            width = getWidth() / 2;
        }
        mUrl = url;
        mPlaceholderResid = placeholderResid;
        mErrorResid = errorResid;
        mContext = ctx;
        loadUrl(height, width);
    }

    private void loadUrl(int height, int width) {
        DrawableRequestBuilder requestBuilder;
        // A null url loads the placeholder resource itself in place of an image.
        DrawableTypeRequest request = mUrl == null ? Glide.with(mContext).load(mPlaceholderResid) : Glide.with(mContext).load(mUrl);
        // Unless both sizes are positive the request uses 250 by 250; fitCenter scales the image
        // to fit inside that size and keeps its aspect ratio.
        if (width > 0 && height > 0)
            requestBuilder = request.override(width, height).fitCenter();
        else
            requestBuilder = request.override(250, 250).fitCenter();
        // Zero means no drawable, so placeholder and error images are set only for real resource
        // ids.
        if (mPlaceholderResid > 0)
            requestBuilder = request.placeholder(mPlaceholderResid);
        if (mErrorResid > 0)
            requestBuilder = request.error(mErrorResid);
        requestBuilder.into(this);
        // Clearing the stored request once it is sent keeps onLayout from sending it again.
        mContext = null;
        mUrl = null;
        mPlaceholderResid = 0;
        mErrorResid = 0;
    }

    /**
     *
     * @param changed Not used
     * @param left Left anchor
     * @param top Top anchor
     * @param right Right anchor
     * @param bottom Bottom anchor
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only while a request is stored and the bounds are not empty; a view 400 wide and
        // 300 tall asks for 200 by 150.
        if (mContext != null && (bottom > top) && (right > left))
            loadUrl((bottom - top) / 2, (right - left) / 2);
    }
}
