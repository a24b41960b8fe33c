/*
 * Plays an item's bonus media on the fullscreen video screen it inherits from
 * VideoFullscreenFragment. onCreate builds a bonus PlaybackItem from the item and show that the
 * superclass has loaded, and onCreateView hides the previous and next buttons. Between onStart and
 * onStop a PeriodicHandler calls updateDynamicWidgets every 500 ms. Duration and progress come
 * from the media player service while it is playing and the user is not scrubbing; otherwise they
 * come from the play button's stored values.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

public class BonusVideoFullscreenFragment extends VideoFullscreenFragment
{
    /**
     * Created in onStart and cleared in onStop, so it exists only while the fragment is started.
     */
    private PeriodicHandler mPeriodicHandler;

    /**
     * Returns null for item id 0, so callers must check the result. Any other id is stored as a
     * Serializable under the list element id key.
     */
    public static BonusVideoFullscreenFragment newInstance (long itemId)
    {
        Bundle args;
        BonusVideoFullscreenFragment retval;

        args = new Bundle();
        args.putSerializable("tv.wizzard.podcastapp.list_element_id", itemId);

        if (itemId == 0)
        {
            return null;
        }
        else
        {
            retval = new BonusVideoFullscreenFragment();
        }

        retval.setArguments(args);
        return retval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bonus PlaybackItem is built only when both item and show are loaded; otherwise
        // mPlaybackItem is left untouched here. The audio flag is true only when the bonus file
        // class equals "audio" exactly.
        if (mItem != null && mShow != null)
        {
            mPlaybackItem = new PlaybackItem(PlaybackItem.TYPE_BONUS,
                    mItem.getBonusPlaybackUri(), mItem.getItemId(),
                    mItem.getBonusFileClass().equals("audio"),
                    mShow.getTitle(), "Bonus: " + mItem.getTitle(),
                    null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        ImageView prevButton = (ImageButton) root.findViewById(R.id.mediaPrev);
        ImageView nextButton = (ImageButton) root.findViewById(R.id.mediaNext);

        // Both stepping buttons are hidden on this screen. The casts require the layout's
        // mediaPrev and mediaNext views to be ImageButtons.
        prevButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            @Override
            public void onPeriodicUpdate() {
                updateDynamicWidgets();
            }

        });

        // A 500 ms period refreshes the widgets twice per second.
        mPeriodicHandler.startUpdates(500);

    }

    @Override
    public void onStop() {
        super.onStop();

        // The null check turns a repeated onStop, with no onStart in between, into a no-op.
        if (mPeriodicHandler != null)
        {
            mPeriodicHandler.stopUpdates();
            mPeriodicHandler = null;
        }
    }

    @Override
    protected int getCurrentDuration() {
        // While scrubbing, the play button holds the dragged range, so the service value is
        // ignored. Before the play button exists the duration is 0.
        if (!mScrubbing && isPlaying())
        {
            return mMediaPlayerService.getDuration();
        }
        else if (mPlayButton != null)
        {
            return mPlayButton.getMaxProgress();
        }
        else
        {
            return 0;
        }
    }

    @Override
    protected int getCurrentProgress() {
        // Uses the same precedence as getCurrentDuration: the service while playing and not
        // scrubbing, then the play button, then 0.
        if (!mScrubbing && isPlaying())
        {
            return mMediaPlayerService.getProgress();
        }
        else if (mPlayButton != null)
        {
            return mPlayButton.getProgress();
        }
        else
        {
            return 0;
        }
    }
}
