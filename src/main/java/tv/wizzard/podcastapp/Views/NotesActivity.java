/*
 * Opens the info screen with a NotesFragment for the given item id, created through
 * InfoButtonFragment.newInstance.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class NotesActivity extends InfoButtonActivity {
    @Override
    Fragment createInfoFragment(long itemId) {
        return InfoButtonFragment.newInstance(NotesFragment.class, itemId);
    }
}
