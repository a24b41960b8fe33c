/*
 * Shows the URI passed in the arguments in a WebView with JavaScript on. A progress bar tracks the
 * load, and the page title goes to the action bar when hosted in WebViewActivity. Link taps stay
 * inside the view, except mailto links, which become an email send intent. Subclasses can swap the
 * layout through getLayoutResId. WebViewFragment skips the initial load and fills the view itself.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;

public class SimpleWebViewFragment extends LibsynFragment {

    public static final String WEBVIEW_URI = "tv.wizzard.podcastapp.webview_uri";

    /**
     * Protected so subclasses such as WebViewFragment can reach the container, the view and the
     * URL.
     */
    protected ViewGroup mContainer;
    protected WebView mWebView;
    protected String mUrl;

    private ProgressBar mProgressBar;

    public static SimpleWebViewFragment newInstance(Uri webviewUri) {
        Bundle args = new Bundle();
        args.putParcelable(WEBVIEW_URI, webviewUri);

        SimpleWebViewFragment fragment = new SimpleWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument is stored as a Uri parcelable, and its string form becomes the URL to load.
        mUrl = getArguments().get(WEBVIEW_URI).toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mContainer = (ViewGroup) inflater.inflate(getLayoutResId(), parent, false);
        mProgressBar = (ProgressBar) mContainer.findViewById(R.id.webviewProgressBar);
        // WebChromeClient reports progress from 0 to 100, so the bar's maximum matches.
        mProgressBar.setMax(100);

        mWebView = (WebView) mContainer.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new SimpleWebChromeClient());

        // WebViewFragment loads its own content
        if (!(this instanceof WebViewFragment)){
            mWebView.loadUrl(mUrl);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links are parsed into recipient, subject, body and cc, and then sent to
                // an email app. Reloading keeps the current page on screen. Returning true stops
                // the WebView from trying to load the mailto URL itself.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(),
                            mt.getCc());
                    startActivity(i);
                    view.reload();
                    return true;
                } else {
                    // Every other link opens in this same WebView rather than an external browser.
                    view.loadUrl(url);
                    return true;
                }
            }

            public Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // EXTRA_CC takes an array as well.
                if (cc != null)
                    intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
                // The MIME type for email messages, so the chooser offers mail apps.
                intent.setType("message/rfc822");
                return intent;
            }

         });

        return mContainer;
    }

    protected int getLayoutResId() {
        return R.layout.simple_fragment_webview;}

    class SimpleWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
            // At 100 the page is done and the bar is hidden. Any lower value shows the bar at that
            // percentage.
            if (progress == 100) {
                mProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(progress);
            }
        }

        public void onReceivedTitle(WebView view, String title) {
            // The title is only shown when the host is WebViewActivity. Other hosts keep their own
            // title.
            if(SimpleWebViewFragment.this.getActivity() instanceof WebViewActivity) {
                ActionBar actionBar =
                        ((WebViewActivity) SimpleWebViewFragment.this.getActivity()).getSupportActionBar();
                actionBar.setDisplayShowTitleEnabled(true);
                View customView = actionBar.getCustomView();
                // When the action bar uses a custom view, its title TextView gets the page title.
                // Otherwise the standard title is set.
                if(customView != null) {
                    ((TextView) customView.findViewById(R.id.actionbar_title)).setText(title);
                } else {
                    actionBar.setTitle(title);
                }
            }
        }
    }

}
