/*
 * An extra row that starts WebViewActivity with the show's PDF URL as the intent data. The title,
 * icon and "PDF" fallback text come through Extra's row drawing.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.WebViewActivity;

/**
 * Opens the show's PDF in the in-app web view, which downloads and renders PDF links.
 */
public class ExtraPdf extends Extra {
    public ExtraPdf(String title, Show show) {
        super(title, TYPE_PDF, show);
    }

    @Override
    void extraSelected(Activity activity) {
        Intent pdfIntent = new Intent(activity, WebViewActivity.class);
        // The URL travels as the intent's data URI, not as an extra. No resolveActivity check is
        // made, unlike the contact rows, because the intent names the activity class directly.
        pdfIntent.setData(Uri.parse(mShow.getPdfUrl()));
        activity.startActivity(pdfIntent);
    }

    @Override
    public String getDescription() {
        return "PDF";
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_pdf;
    }
}
