/*
 * Builds a driving screen with large controls on top of AudioItemDetailFragment. A lock button
 * flips a flag and reports it to the parent that implements CarModeToggleCallback. A day/night
 * button switches between two fixed colour palettes. updateDynamicWidgets follows whatever the
 * media player service is playing and reloads the item and show when the playing item changes. The
 * static CarModeActive flag is set in onCreate and cleared in onDestroy.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;

public class CarModeFragment extends AudioItemDetailFragment
{
    /**
     * Static, so it tracks the fragment lifecycle rather than any one view.
     */
    public static boolean CarModeActive = false;
    private static final String TAG = "CarModeFragment";

    /**
     * Implemented by the host activity, which receives the new lock state after each tap.
     */
    public interface CarModeToggleCallback
    {
        void CarModeToggled(boolean carModeLocked);
    }

    private Button mCarModeToggle;
    private ImageButton mCarModeNightToggle;

    private View mRootView;

    /**
     * Neither flag is written to saved state, so a recreated fragment starts unlocked and in day
     * mode.
     */
    private boolean mCarModeLocked = false;
    private boolean mCarModeNight = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CarModeActive = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CarModeActive = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = super.onCreateView(inflater, container, savedInstanceState);

        mCarModeToggle = (Button)mRootView.findViewById(R.id.carmode_toggle);
        mCarModeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label names the action the next tap performs: "unlock" while locked, "lock"
                // while unlocked.
                mCarModeLocked = !mCarModeLocked;

                if (mCarModeLocked)
                {
                    mCarModeToggle.setText(R.string.car_mode_unlock);
                }
                else
                {
                    mCarModeToggle.setText(R.string.car_mode_lock);
                }

                // When no parent implements the callback (a null result), the tap changes only the
                // flag and the label.
                CarModeToggleCallback callback = FragmentUtils.getParent(CarModeFragment.this, CarModeToggleCallback.class);
                if (callback != null)
                {
                    callback.CarModeToggled(mCarModeLocked);
                }
            }
        });

        mCarModeNightToggle = (ImageButton)mRootView.findViewById(R.id.carmode_daynight);
        mCarModeNightToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCarModeNight = !mCarModeNight;
                if (mCarModeNight)
                {
                    setDarkColors();
                }
                else
                {
                    setLightColors();
                }
            }
        });

        // Every new view starts in the light palette.
        setLightColors();

        return mRootView;
    }

    /**
     * Declared to return the base type ItemDetailFragment. It returns null for item id 0; any
     * other id is stored under the list element id key.
     */
    public static ItemDetailFragment newInstance(long itemId)
    {
        Bundle args;
        ItemDetailFragment retval;

        args = new Bundle();
        args.putSerializable("tv.wizzard.podcastapp.list_element_id", itemId);

        if (itemId == 0)
        {
            return null;
        }
        else
        {
            retval = new CarModeFragment();
        }

        retval.setArguments(args);
        return  retval;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.carmode;
    }


    @Override
    protected void updateDynamicWidgets() {
        // Without a bound service there is nothing to follow, so the widgets keep their current
        // state.
        if (mMediaPlayerService == null)
        {
            return;
        }

        mPlaybackItem = mMediaPlayerService.getPlaybackItem();

        if (mPlaybackItem == null)
        {
            return;
        }

        long nowPlayingItemId = mPlaybackItem.getAssociatedItemId();

        // Reloads when no item is loaded yet or the service has moved to another item. For
        // example, if item 12 is loaded and the service plays item 15, item 15 is loaded, its show
        // is fetched by getDestId, and the static widgets are redrawn. A non-positive associated
        // id skips the reload.
        if (mItem == null || nowPlayingItemId != mItem.getItemId())
        {
            if (nowPlayingItemId > 0)
            {
                mItem = ItemManager.get().getItem(nowPlayingItemId);
                mShow = ShowManager.get().getShow(mItem.getDestId());
                updateStaticWidgets();
            }

            // Without an item the superclass update is skipped entirely.
            if (mItem == null)
            {
                return;
            }
        }

        // The superclass update runs first. The grey tint below is applied after it, so the tint
        // is the last colour filter these four buttons get in each pass.
        super.updateDynamicWidgets();

        if (mShow == null || mPlaybackItem == null)
        {
            return;
        }

        if (mMediaPrev != null)
        {
            mMediaPrev.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
        }

        if (mMediaNext != null)
        {
            mMediaNext.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
        }

        if (mBack30 != null)
        {
            mBack30.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
        }

        if (mForward30 != null)
        {
            mForward30.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));

        }

    }

    /**
     * Night palette: black root, white buttons and the day icon, which is what the next tap
     * returns to. Before Jelly Bean the circle background is set with setBackgroundDrawable, and
     * on newer API levels with setBackground; both use the same drawable. Unlike
     * updateDynamicWidgets, this method has no null checks, so the superclass's button fields must
     * already exist.
     */
    private void setDarkColors()
    {
        mCarModeNightToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_day));
        mRootView.setBackgroundColor(getResources().getColor(android.R.color.black));
        mCarModeToggle.setBackgroundColor(getResources().getColor(android.R.color.white));
        mCarModeToggle.setTextColor(getResources().getColor(R.color.text_secondary));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            mBack30.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle_button));
            mForward30.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle_button));
        }
        else
        {
            mBack30.setBackground(getResources().getDrawable(R.drawable.white_circle_button));
            mForward30.setBackground(getResources().getDrawable(R.drawable.white_circle_button));
        }
        mMediaPrev.setBackgroundColor(getResources().getColor(android.R.color.white));
        mMediaNext.setBackgroundColor(getResources().getColor(android.R.color.white));

    }

    /**
     * Day palette, the mirror of setDarkColors: white root, black buttons and the night icon. It
     * carries the same API-level split and the same requirement that all views exist.
     */
    private void setLightColors()
    {
        mCarModeNightToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_night));
        mRootView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mCarModeToggle.setBackgroundColor(getResources().getColor(android.R.color.black));
        mCarModeToggle.setTextColor(getResources().getColor(R.color.text_primary));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            mBack30.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_circle_button));
            mForward30.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_circle_button));
        }
        else
        {
            mBack30.setBackground(getResources().getDrawable(R.drawable.black_circle_button));
            mForward30.setBackground(getResources().getDrawable(R.drawable.black_circle_button));
        }

        mMediaPrev.setBackgroundColor(getResources().getColor(android.R.color.black));
        mMediaNext.setBackgroundColor(getResources().getColor(android.R.color.black));
    }
}
