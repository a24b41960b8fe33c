/*
 * Base activity that hosts one fragment supplied by the subclass through createFragment. onCreate
 * inflates the layout and registers the background image view with BgImageManager. On first
 * creation it adds the fragment. When the layout has a now-playing container, it also adds a
 * NowPlayingFragment in a sliding panel and forwards panel expand and collapse to it.
 * onNowPlayingCancelled collapses that panel to zero height.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

public abstract class SingleFragmentActivity extends LibsynActionBarActivity
        implements NowPlayingFragment.OnNowPlayingCancelledListener {

    public static final String SINGLE_FRAGMENT_ELEM_ID = "tv.wizzard.podcastapp.elem_id";

    /**
     * Null when the layout has no sliding layout.
     */
    private SlidingUpPanelLayout mSlidingLayout;

    protected abstract Fragment createFragment();
    public void onNowPlayingCancelled() {
        // Zero height removes the visible panel strip, and collapsing keeps it closed.
        mSlidingLayout.setPanelHeight(0);
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment. The null check
        // avoids adding a second copy.
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        // A restored now-playing fragment is kept, else a new one is added with the fragment below;
        // the panel's slide listener is set for it on both paths.
        NowPlayingFragment restored = (NowPlayingFragment) fm.findFragmentById(R.id.nowPlayingContainer);
        final NowPlayingFragment nowPlayingFragment = restored != null ? restored : new NowPlayingFragment();
        LibsynImageView imageView = (LibsynImageView)findViewById(R.id.backgroundImage);
        // Runs on every creation so BgImageManager holds this activity's view and not one from a
        // destroyed instance.
        BgImageManager.get().setImageView(imageView);
        mSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        if(fragment == null) {
            fragment = createFragment();
            // A null fragment, such as ShowSettingsActivity returns for an invalid id, leaves the
            // container empty.
            if(fragment == null) { return; }

            if(findViewById(R.id.nowPlayingContainer) != null) {
                // Both fragments are added in one transaction, so they appear together.
                fm.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .add(R.id.nowPlayingContainer, nowPlayingFragment)
                    .commit();
            } else {
                fm.beginTransaction()
                        .add(R.id.fragmentContainer, fragment)
                        .commit();
            }
        }

        if(mSlidingLayout != null) {
            mSlidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {}

                @Override
                public void onPanelExpanded(View panel) {
                    // Panel state changes are passed on so NowPlayingFragment can switch
                    // between its expanded and collapsed display.
                    nowPlayingFragment.expanded();
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    nowPlayingFragment.collapsed();
                }

                @Override
                public void onPanelAnchored(View panel) {

                }

                @Override
                public void onPanelHidden(View panel) {

                }
            });
        }

    }

    /**
     * Subclasses can override this with a layout of their own. It must still contain
     * fragmentContainer.
     */
    protected int getLayoutResId() { return R.layout.activity_fragment; }
}
