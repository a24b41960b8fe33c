/*
 * Detail screen for a PDF item, built on the text detail screen. It shows a PDF button that opens
 * the document in WebViewActivity. The layout depends on the hosting activity: one layout for
 * CatalogMainActivity and a single-fragment layout otherwise.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynSmallButton;

public class PdfItemDetailFragment extends TextItemDetailFragment {
    private static final String TAG = "PdfItemDetailFragment";
    private LibsynSmallButton mPdfButton;

    @Override
    protected int getLayoutResId() {
        if(getActivity() instanceof CatalogMainActivity) return R.layout.fragment_audio_item_detail;
        else return R.layout.fragment_audio_item_detail_singlefrag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the viewer after a click has inverted
        // the button.
        if(mPdfButton != null) mPdfButton.restoreBitmap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mPdfButton = v.findViewById(R.id.pdfButton);
        mPdfButton.setVisibility(View.VISIBLE);


        // A locked or deleted item leaves the button disabled and without a click listener.
        if(mItem == null || mItem.locked()) {
            mPdfButton.setEnabled(false);
        } else {
            mPdfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPdfButton.invert();

                    Uri uri = null;
                    // An item with a download recorded opens its local download URI. Otherwise the
                    // string from getAuthUrl is parsed, so the viewer receives a URI in either
                    // case.
                    if (!Utils.empty(mItem.getDownloaded()))
                        uri = mItem.getDownloadUri();
                    else
                        uri = Uri.parse(mItem.getAuthUrl());

                    Intent i = new Intent(getActivity(), WebViewActivity.class);
                    i.setData(uri);
                    startActivity(i);
                }
            });
        }

        return v;
    }


    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
    }



    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();
    }

    @Override
    protected String getFragmentTitleText() {
        return "PDF";
    }
}
