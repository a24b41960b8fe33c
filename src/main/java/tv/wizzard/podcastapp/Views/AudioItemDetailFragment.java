package tv.wizzard.podcastapp.Views;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.R;

/**
 * Audio episode detail view: the play button, skip and prev/next controls from
 * MediaItemDetailFragment over the episode details. Audio needs no extra reaction to playback or
 * scrub changes.
 */
public class AudioItemDetailFragment extends MediaItemDetailFragment {
    private static final String TAG = "AudioItemDetailFragment";

    @Override
    protected int getLayoutResId() {
        // The catalog activity uses the multi-pane layout; every other host uses the
        // single-fragment layout.
        return (getActivity() instanceof CatalogMainActivity) ?
                R.layout.fragment_audio_item_detail : R.layout.fragment_audio_item_detail_singlefrag;
    }

    @Override
    protected void onStartScrub() {
    }

    @Override
    protected void onEndScrub() {
    }

    @Override
    protected void playbackStopped() {
    }

    @Override
    protected void playbackStarted() {
    }

    @Override
    protected void playbackInitiated() {
    }

    @Override
    protected String getFragmentTitleText() {
        return "Audio";
    }
}
