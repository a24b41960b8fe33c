/*
 * Hosts CarModeFragment for the item id passed in the intent, with a layout that has no
 * now-playing fragment. A configuration change finishes the activity unless the fragment's lock is
 * on. Turning the lock off while in portrait also finishes it at once.
 */
package tv.wizzard.podcastapp.Views;

import android.content.res.Configuration;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.R;

public class CarModeActivity extends SingleFragmentActivity implements CarModeFragment.CarModeToggleCallback
{
    private static final String TAG = "CarModeActivity";

    private boolean mCarModeLocked = false;

    @Override
    protected Fragment createFragment() {
        // Without the extra the id stays 0, and CarModeFragment.newInstance then returns null.
        long itemId = 0;

        if (getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id"))
        {
            itemId = (Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id");
        }

        return CarModeFragment.newInstance(itemId);
    }
    
    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_no_now_playing_fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any configuration change, such as a rotation, closes the screen while it is unlocked.
        if (!mCarModeLocked)
        {
            finish();
        }
    }

    @Override
    public void CarModeToggled(boolean state) {
        mCarModeLocked = state;

        // Unlocking in landscape keeps the screen open until the next configuration change.
        if (mCarModeLocked == false &&
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            finish();
        }
    }
}
