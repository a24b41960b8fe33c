/*
 * Renders HTML in a TextView so that its links open in the app's own WebViewActivity instead of
 * the default URL handling. setHTMLText parses the markup with a list tag handler, then hands each
 * URLSpan to makeLinkClickable, which swaps it for a ClickableSpan over the same text. The context
 * kept at construction is the one used to launch the activity when a link is tapped.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.Views.WebViewActivity;

public class WebTextView extends TextView {
    /**
     * Every constructor sets this so click handlers can start an activity from it.
     */
    private final Context mContext;

    public WebTextView(Context context) {
        super(context);
        mContext = context;
    }

    public WebTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public WebTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public WebTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    public void setHTMLText(String text) {
        HtmlListTagHandler tagHandler = new HtmlListTagHandler();
        Spanned spannedText = Html.fromHtml(text, null, tagHandler);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannedText);

        // Replace the plain URL spans so links open in the in-app web view
        URLSpan[] urls = spannableStringBuilder.getSpans(0,spannedText.length(),URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(spannableStringBuilder, span);
        }
        setLinksClickable(true);
        // Without LinkMovementMethod the spans still look like links, but taps never reach their
        // onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(spannableStringBuilder);
    }

    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // Start, end and flags are read before the swap so the new span covers exactly the same
        // range and keeps the same flags.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // The URL is read from the captured original span at click time and passed as the
                // intent data, which WebViewActivity receives.
                Uri uri = Uri.parse(span.getURL());
                Intent i = new Intent(mContext, WebViewActivity.class);
                i.setData(uri);
                mContext.startActivity(i);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the URLSpan leaves one clickable span on the range, so the tap goes to the
        // in-app handler.
        strBuilder.removeSpan(span);
    }
}
