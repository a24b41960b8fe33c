package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Bundle;

import tv.wizzard.podcastapp.R;

/**
 * WebViewFragment whose page area is kept at the AspectLinearLayout ratio (4:3 by default) inside
 * the space it is given, e.g. the detail pane of a list.
 */
public class AspectWebViewFragment extends WebViewFragment {

    public static AspectWebViewFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable(WEBVIEW_URI, uri);
        AspectWebViewFragment f = new AspectWebViewFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_aspect_webview;
    }
}
