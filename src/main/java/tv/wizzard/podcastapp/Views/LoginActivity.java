/*
 * Hosts a LoginFragment for the destination id in the launching intent and keeps a preference flag
 * set while the activity is between onStart and onStop. A result for request 1 either asks the
 * fragment to skip login or closes the activity.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class LoginActivity extends SingleFragmentActivity {

    public static String DEST_ID = "tv.wizzard.podcastapp.login_destId";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// For request 1, RESULT_OK with skipClicked true forwards to the fragment's doSkipLogin,
		// and RESULT_CANCELED finishes this activity; other results change nothing.
		if (requestCode == 1) {
		    if (resultCode == RESULT_OK) {
                Boolean skipLogin = intent.getBooleanExtra("skipClicked",false);
                if (skipLogin) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment frag = fm.findFragmentById(R.id.fragmentContainer);
                    if (frag instanceof LoginFragment) {
                        ((LoginFragment)frag).doSkipLogin();
                    }
                }
            }
            if (resultCode == RESULT_CANCELED) {
				finish();
			}
	    }
	}

	@Override
	protected Fragment createFragment() {
		String destId = getIntent().getStringExtra(DEST_ID);
		// A missing or empty id becomes 0; any other value is parsed as a long, and text that is
		// not a number makes Long.valueOf throw NumberFormatException.
		return LoginFragment.newInstance(Utils.empty(destId) ? 0 : Long.valueOf(destId));
	}

    @Override
    protected void onStart()
    {
        super.onStart();
        // The flag is true only between onStart and onStop, so other code can read from
        // preferences whether this screen is visible.
        Utils.saveBooleanPreference(true, "LoginActivityRunning");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Utils.saveBooleanPreference(false, "LoginActivityRunning");
    }
}
