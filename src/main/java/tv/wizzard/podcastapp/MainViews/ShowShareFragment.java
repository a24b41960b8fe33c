/*
 * Shows the share options of one show, or of the whole application when no show is given, as a
 * list in which each entry draws its own row. On each resume the fragment picks the source from
 * its arguments, builds a fresh adapter over that source's share items and wires clicks so that
 * the chosen item runs its own share action. The item clicked last is remembered so that it can be
 * told when the fragment stops.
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
 * The remembered item stays set from its click until the next onStop, which notifies it once and
 * then clears it.
 */
public class ShowShareFragment extends MainFragment {
    private ListView mShareListView;
    private BaseContactElem mContactElem;
    private ShareItem mLastSharedItem;


    /**
     * Setting both to null leaves this screen with no secondary fragment or activity.
     */
    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is looked up inside the view returned by the base class, so the layout from
        // getLayoutResId must contain mainListView.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mShareListView = (ListView) v.findViewById(R.id.mainListView);
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // A missing descriptor, or a dest id of zero or below, selects the application's share
        // items instead of a show's. For example, a dest id of 12 loads show 12, while 0 falls
        // back to the application.
        ShowDescriptor showDescriptor = getArguments().getParcelable("tv.wizzard.podcastapp.fragment_user_object");
        long destID = (showDescriptor != null) ? showDescriptor.getDestId(): 0;
        if (destID > 0) {
            mContactElem = ShowManager.get().getShow(destID);
        } else {
            mContactElem = ApplicationManager.get().getApplication();
        }

        // Create the adapter to convert the array to views
        ShowShareAdapter modeAdapter = new ShowShareAdapter(getActivity(), mContactElem.getShareItems());
        // Attach the adapter to a ListView
        mShareListView.setAdapter(modeAdapter);
        // The listener is set again on every resume, replacing the one set earlier, so only the
        // current adapter's items are shared.
        mShareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                mLastSharedItem = (ShareItem) adapterView.getItemAtPosition(pos);
                mLastSharedItem.shareSelected(getActivity());
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the item after notifying it stops a later onStop from calling activityStopping
        // on it a second time.
        if (mLastSharedItem != null) {
            mLastSharedItem.activityStopping();
            mLastSharedItem = null;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_main;
    }

    /**
     * Rows come only from each ShareItem's own view, so the base adapter is given resource id 0
     * and its inflation is never used.
     */
    private static class ShowShareAdapter extends ArrayAdapter<ShareItem> {
        private Context mContext;
        private ArrayList<ShareItem> mShareItems;
        private LayoutInflater mLayoutInflater;

        public ShowShareAdapter(Context context, ArrayList<ShareItem> items) {
            super(context, 0, items);
            mContext = context;
            mShareItems = items;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            ShareItem item = mShareItems.get(position);
            // The share item builds its own view; otherwise the given view is returned
            if (item != null) {
                convertView = item.inflateAndConfigureView(mLayoutInflater);
            }
            return convertView;
        }
    }
}
