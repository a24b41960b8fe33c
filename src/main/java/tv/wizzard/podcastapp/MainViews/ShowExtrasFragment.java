/*
 * Builds the list of a show's extras and opens the one tapped. The list view is found in
 * onCreateView; each resume reads the show descriptor from the arguments, looks up the show (dest
 * id 0 when no descriptor is present), and rebuilds the adapter and click listener. getExtras
 * turns the show into Extra objects, one per non-empty URL, so what is listed follows the show's
 * current data. An unfound show gives an empty list instead of failing.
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

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ShowDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Lists the show's extras (wallpaper, PDF and bonus media, each only when the show has it) and
 * opens the tapped one.
 */
public class ShowExtrasFragment extends MainFragment {
    private ListView mExtrasListView;
    private Show mShow;

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mExtrasListView = (ListView) v.findViewById(R.id.mainListView);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ShowDescriptor showDescriptor = getArguments().getParcelable("tv.wizzard.podcastapp.fragment_user_object");
        long destID = (showDescriptor != null) ? showDescriptor.getDestId() : 0;
        // A null show is passed on unchanged; getExtras turns it into an empty list, so the page
        // shows no rows.
        mShow = ShowManager.get().getShow(destID);

        // A new adapter on every resume means extras added to or removed from the show appear when
        // the page returns.
        ShowExtrasAdapter extrasAdapter = new ShowExtrasAdapter(getActivity(), getExtras(mShow));
        mExtrasListView.setAdapter(extrasAdapter);
        mExtrasListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The adapter holds Extra objects, so the tapped row's extra is cast back and
                // opens itself with the hosting activity.
                Extra extra = (Extra) adapterView.getItemAtPosition(pos);
                extra.extraSelected(getActivity());
            }
        });
    }

    /**
     * An unknown show has no extras.
     */
    private ArrayList<Extra> getExtras(Show show) {
        ArrayList<Extra> extras = new ArrayList<>();
        if (show == null)
            return extras;

        // Extras are checked in a fixed order, so a show with only a PDF and a bonus URL lists PDF
        // at position 0 and bonus at 1.
        if (!Utils.empty(show.getWallpaperUrl()))
            extras.add(new ExtraWallpaper(show.getWallpaperTitle(), show));
        if (!Utils.empty(show.getPdfUrl()))
            extras.add(new ExtraPdf(show.getPdfTitle(), show));
        if (!Utils.empty(show.getBonusUrl()))
            extras.add(new ExtraBonus(show.getBonusTitle(), show));
        return extras;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_main;
    }

    /**
     * Each extra inflates its own row, so convertView is never reused for a non-null item.
     */
    private static class ShowExtrasAdapter extends ArrayAdapter<Extra> {
        private ArrayList<Extra> mExtras;
        private LayoutInflater mLayoutInflater;

        public ShowExtrasAdapter(Context context, ArrayList<Extra> extras) {
            // Resource id 0 is passed because getView is overridden and never uses ArrayAdapter's
            // own row inflation.
            super(context, 0, extras);
            mExtras = extras;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // mExtras is the same list given to the superclass, so this position matches the one
            // getItemAtPosition uses on click.
            Extra extra = mExtras.get(position);
            if (extra != null) {
                convertView = extra.inflateAndConfigureView(mLayoutInflater);
            }
            return convertView;
        }
    }
}
