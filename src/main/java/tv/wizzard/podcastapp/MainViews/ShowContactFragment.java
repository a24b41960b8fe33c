/*
 * Builds a list of contact options and runs the one tapped, taking the contact element from a show
 * descriptor in the fragment's arguments. The list view is found once in onCreateView, which runs
 * before onResume. On every resume the descriptor is read again, the contact element is looked up,
 * and a new adapter and click listener replace the old ones, so the rows follow the current data.
 * Each row and each tap action comes from the element's ContactItem objects.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.ShowDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

/**
 * Lists the contact options of a show, or of the application when no show is given, and runs the
 * tapped option.
 */
public class ShowContactFragment extends MainFragment {
    private ListView mContactListView;
    private BaseContactElem mContactElem;

    /**
     * Both classes are null, so when the page is shown the host's onLayoutSecondaryView receives
     * nulls and this page has no detail view of its own.
     */
    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mContactListView = (ListView) v.findViewById(R.id.mainListView);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // newInstance always gives the fragment an arguments bundle, so getArguments is non-null
        // there; a bundle without this key yields a null descriptor.
        ShowDescriptor showDescriptor = getArguments().getParcelable("tv.wizzard.podcastapp.fragment_user_object");
        // A missing descriptor or a dest id of zero or less falls back to the application's own
        // contact items.
        long destID = (showDescriptor != null) ? showDescriptor.getDestId() : 0;
        if (destID > 0) {
            mContactElem = ShowManager.get().getShow(destID);
        } else {
            mContactElem = ApplicationManager.get().getApplication();
        }

        ShowContactAdapter contactAdapter = new ShowContactAdapter(getActivity(), mContactElem.getContactItems());
        mContactListView.setAdapter(contactAdapter);
        mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The adapter holds ContactItem objects, so the row's item is cast back and
                // performs its own action with the hosting activity.
                ContactItem item = (ContactItem) adapterView.getItemAtPosition(pos);
                item.contactSelected(getActivity());
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_main;
    }

    /**
     * Each contact item inflates its own row, so convertView is never reused for a non-null item.
     */
    private static class ShowContactAdapter extends ArrayAdapter<ContactItem> {
        private ArrayList<ContactItem> mContactItems;
        private LayoutInflater mLayoutInflater;

        public ShowContactAdapter(Context context, ArrayList<ContactItem> items) {
            // Resource id 0 is passed because getView is overridden and never uses ArrayAdapter's
            // own row inflation.
            super(context, 0, items);
            mContactItems = items;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // mContactItems is the same list given to the superclass, so this position matches the
            // one getItemAtPosition uses on click.
            ContactItem item = mContactItems.get(position);
            if (item != null) {
                convertView = item.inflateAndConfigureView(mLayoutInflater);
            }
            return convertView;
        }
    }
}
