/*
 * Shows an item's bonus PDF inside a child web view fragment, titled with "Bonus PDF: " plus the
 * item's bonus PDF title. The dynamic-widget update is empty, and no fragment title text is given.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import tv.wizzard.podcastapp.R;

public class PdfBonusFragment extends ItemDetailFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        WebViewFragment webViewFragment = (WebViewFragment)fm.findFragmentById(R.id.pdfFragmentContainer);

        // super.onCreate restores any child fragments, so a recreated fragment finds its existing
        // viewer here. A new one is added only when the container is empty, which avoids stacking
        // a second copy.
        if(webViewFragment == null) {
            webViewFragment = WebViewFragment.newInstance(Uri.parse(mItem.getPdf()));
            if (webViewFragment != null) {
                fm.beginTransaction().add(R.id.pdfFragmentContainer, webViewFragment).commit();
            }
            else
                return;
        }
   }

    @Override
    protected void updateStaticWidgets() {
        if(mTitle != null) {
            setupTitle();
        }
    }

    private void setupTitle() {
        String titleText = "Bonus PDF: " + mItem.getBonusPdfTitle();
        mTitle.setText(titleText);
    }

    @Override
    protected void updateDynamicWidgets() {

    }

    @Override
    protected String getFragmentTitleText() {
        return null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_pdf_bonus;
    }

}
