/*
 * Shows the given URI in SimpleWebViewFragment's WebView under a title, and lets the page open
 * popup windows. When the page asks for a new window, the chrome client creates a full-size
 * WebView in mContainer and hands it to the page through the message's WebViewTransport. The popup
 * is removed when it finishes loading a close_popup.php?reload URL, when another popup replaces
 * it, or when the view is destroyed.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

public class CommentFragment extends SimpleWebViewFragment
{
    /**
     * Argument key for the title. newInstance writes it and onCreate reads it back.
     */
    public static final String COMMENT_TITLE = "tv.wizzard.podcastapp.comment_title";

    private WebView mWebviewPop;

    private String mTitle;

    /**
     * Stores the URI as a Parcelable under the webview_uri key and the title under COMMENT_TITLE.
     */
    public static CommentFragment newInstance(Uri url, String title)
    {
        Bundle args;
        CommentFragment retval;

        args = new Bundle();
        args.putParcelable("tv.wizzard.podcastapp.webview_uri", url);
        args.putString(COMMENT_TITLE, title);

        retval = new CommentFragment();
        retval.setArguments(args);

        return retval;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the title survives configuration changes; a popup goes with its view.
        setRetainInstance(true);

        // The title must be non-null, because toString() is called directly on the stored value.
        mTitle = getArguments().get(COMMENT_TITLE).toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        TextView titleView = (TextView)root.findViewById(R.id.commentTitle);
        titleView.setText(mTitle);

        WebSettings webSettings = mWebView.getSettings();
        // Together these two settings let a page's window-opening requests reach onCreateWindow
        // instead of loading in the main view.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Mixed content mode and per-view third-party cookies exist only from Lollipop; on earlier
        // versions the WebView defaults apply. The cookie setting covers mWebView only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        mWebView.setWebChromeClient(new CommentWebChromeClient());

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup belongs to the old view's page and activity.
        mWebviewPop = null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.comment_webview;
    }

    private class CommentWebChromeClient extends SimpleWebViewFragment.SimpleWebChromeClient
    {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            // Each new window replaces any previous popup, which leaves the container.
            if (mWebviewPop != null) mContainer.removeView(mWebviewPop);
            // The popup is created with the activity as its context, which is why onDestroyView
            // drops it along with the view.
            mWebviewPop = new WebView(getActivity());
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            mWebviewPop.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The null check is needed because an earlier finished page or onDestroyView
                    // may already have cleared mWebviewPop.
                    if (url.contains("close_popup.php?reload") && mWebviewPop != null)
                    {
                        mWebviewPop.setVisibility(View.GONE);
                        mContainer.removeView(mWebviewPop);
                        mWebviewPop = null;
                    }
                }
            });

            // The popup gets JavaScript enabled and password saving turned off.
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setSavePassword(false);
            mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            mContainer.addView(mWebviewPop);
            // Setting the new WebView on the transport and sending the message makes WebView load
            // the requested window into the popup. Returning true reports that a window was
            // created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);

            resultMsg.sendToTarget();

            return true;
        }
    }
}
