package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.R;

/**
 * Detail view for episodes with nothing to play: title, image, description and the small
 * buttons. It shares the audio layouts and hides their media controls.
 */
public class TextItemDetailFragment extends ItemDetailFragment {
    private static final String TAG = "TextItemDetailFragment";

    private static final int[] sMediaControlIds = {
            R.id.playImageButton, R.id.mediaBack30, R.id.mediaForward30,
            R.id.mediaPrev, R.id.mediaNext, R.id.pdfButton };

    @Override
    protected int getLayoutResId() {
        // The catalog activity uses the multi-pane layout; any other host uses the single-fragment
        // layout.
        if(getActivity() instanceof CatalogMainActivity) return R.layout.fragment_audio_item_detail;
        else return R.layout.fragment_audio_item_detail_singlefrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // There is nothing to play, so the controls of the shared layout are removed. The PDF
        // subclass shows its button again after this.
        for (int id : sMediaControlIds) {
            View control = v.findViewById(id);
            if (control != null)
                control.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    protected String getFragmentTitleText() {
        return "Text";
    }
}
