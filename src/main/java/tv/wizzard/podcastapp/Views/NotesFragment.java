/*
 * Shows an item's notes. After the base class inflates the layout chosen by getLayoutResId, the
 * item's body text is rendered as HTML into the description view, when the layout contains one.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.WebTextView;

public class NotesFragment extends InfoButtonFragment {
    private WebTextView mDescription;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mDescription = v.findViewById(R.id.itemDescription);
        if (mDescription != null) {
            mDescription.setHTMLText(mItem.getBodyDirty());
        }
        return v;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_notes;
    }
}
