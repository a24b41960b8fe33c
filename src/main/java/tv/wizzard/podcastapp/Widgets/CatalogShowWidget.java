/*
 * Shows one catalog show as a row with an image, title, description and a badge counting new
 * items. Construction inflates catalog_show_view into the widget itself and registers it as its
 * own click listener. onFinishInflate, or doInflate for widgets built in code, looks up the child
 * views. updateViews fills those views once both they and a show from setShow exist. A click
 * merges the show into the one ShowManager stores and saves it. It then opens the detail activity
 * and starts the backend service, both keyed by the show's destId.
 */
package tv.wizzard.podcastapp.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class CatalogShowWidget extends LinearLayout implements View.OnClickListener {
    private final static String TAG = "CatalogShowWidget";

    private Show mShow;
    /**
     * Set by onFinishInflate; until then the child view fields are null and updateViews does
     * nothing.
     */
    private boolean mIsInflated = false;

    private LibsynImageView mImageView;
    private TextView mShowBadge;
    private TextView mTitleView;
    private TextView mTextView;
    private RelativeLayout mDetails;
    private Context mContext;

    public CatalogShowWidget(Context context) {
        super(context);
        init(context);
    }

    public CatalogShowWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CatalogShowWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CatalogShowWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //inflate the contents of our layout
        inflater.inflate(R.layout.catalog_show_view, this);
        mContext = context;
        setOnClickListener(this);
    }

    /**
     * Runs the child lookup for a widget created in code, because the framework calls
     * onFinishInflate only when the widget itself is inflated from XML.
     */
    public void doInflate() {
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mImageView = (LibsynImageView)findViewById(R.id.show_image);
        mShowBadge = (TextView) findViewById(R.id.show_badge);
        mTitleView = (TextView)findViewById(R.id.show_title);
        mTextView = (TextView)findViewById(R.id.show_text);
        mDetails = (RelativeLayout) findViewById(R.id.show_details);

        mIsInflated = true;
        updateViews();
    }

    public void setShow(Show show) {
        mShow = show;
        updateViews();
    }

    private void updateViews() {
        // Rendering needs both the child views and a show, so setShow and inflation may happen in
        // either order; whichever comes second fills the views.
        if (mIsInflated && mShow != null) {
            this.setContentDescription(mShow.getTitle());
            mImageView.imageLoadUrl(LibsynApp.getContext(), mShow.getUrl(), 0, 0,
                    R.drawable.ic_launcher, R.drawable.ic_launcher);
            mTitleView.setText(mShow.getTitle());
            mTextView.setText(mShow.getDescription());

            int newCount = ItemManager.get().getNewItemCount(mShow.getDestId());

            // A count of 3 shows the badge reading 3; zero or less hides it with GONE, so it takes
            // no room in the row.
            if (newCount > 0) {
                mShowBadge.setVisibility(VISIBLE);
                mShowBadge.setText(Integer.toString(newCount));
            }
            else {
                mShowBadge.setVisibility(GONE);
            }
        }
    }

    /**
     * Call only after onFinishInflate or doInflate, because mDetails is assigned there.
     */
    public void setVerbose(boolean verbose) {
        if (verbose) {
            mDetails.setVisibility(VISIBLE);
        }
        else {
            mDetails.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "Show:" + mShow.getTitle() + " was clicked");
        // open the show detail screen
        Intent intent = new Intent(mContext, CatalogShowDetailActivity.class);
        // If a show is already stored for this destId, it receives the catalog entry's title, URL,
        // description and show id. Otherwise the catalog entry itself is stored with its app id
        // cleared.
        Show show = ShowManager.get().getShow(mShow.getDestId());
        if (show == null) {
            show = mShow;
            show.setAppId("");
            // Drops any query part of the image URL, so a/b.jpg?w=600 becomes a/b.jpg.
            if (!Utils.empty(show.getUrl()))
                show.setUrl(show.getUrl().split("\\?")[0]);
        }
        else {
            show.setTitle(mShow.getTitle());
            if (!Utils.empty(mShow.getUrl()))
                show.setUrl(mShow.getUrl().split("\\?")[0]);
            show.setDescription(mShow.getDescription());
            show.setShowId(mShow.getShowId());
        }
        ShowManager.get().updateShow(show);
        Bundle bundle = new Bundle();
        bundle.putSerializable("tv.wizzard.podcastapp.show_destid", mShow.getDestId());
        intent.putExtras(bundle);
        mContext.startActivity(intent);

        // ask the backend service to refresh this show
        Intent service = new Intent(mContext, BackendService.class);
        // The service is started with the same destId after the detail screen is launched.
        service.putExtra("tv.wizzard.podcastapp.destId", mShow.getDestId());
        mContext.startService(service);
    }

}
