/*
 * Shows the alerts for one destination as a list, read from AlertsManager through a cursor loader
 * and drawn row by row from alert_row_layout. getCursorLoader picks the destination id, and
 * getCursorAdapter wraps each loaded cursor in an adapter that keeps its own typed reference to
 * that cursor; refill swaps both together. An alert with no URL and an item id of -1 has nothing
 * to open. For such an alert, getObjectAtPosition clears the fragment's secondary activity and
 * fragment classes, so those shared fields follow whichever alert was looked up last. Rows for
 * these alerts also hide their chevron.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.content.Loader;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.AlertDatabase.AlertsCursor;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AlertDetailFragmentFactory;
import tv.wizzard.podcastapp.Views.AlertItemDetailActivity;

public class AlertListMainFragment extends ListMainFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mElemList.setBackgroundColor(getResources().getColor(R.color.settings_gray));
        return v;
    }

    @Override
    protected void setSecondaryViews() {
        // These are the default detail targets for alerts that lead somewhere; getObjectAtPosition
        // overwrites both fields for each alert it returns.
        secondaryFragmentClass = AlertDetailFragmentFactory.class;
        secondaryActivityClass = AlertItemDetailActivity.class;
    }

    @Override
    protected Loader<Cursor>     getCursorLoader() {
        // A destination id of 0 means the descriptor names no destination, so the app_dest_id
        // string resource is parsed instead; a non-numeric resource would make parseInt throw
        // NumberFormatException.
        if(mListDescriptor.getDestId() == 0)
            return new AlertListCursorLoader(Integer.parseInt(getResources().getString(R.string.app_dest_id)), getActivity(), this);
        else
            return new AlertListCursorLoader(mListDescriptor.getDestId(), getActivity(), this);    }

    @Override
    protected LibsynCursorAdapter   getCursorAdapter(Cursor c) {
        return new AlertsCursorAdapter((AlertsCursor)c);
    }


    @Override
    public void onShowUpdated(Show show) {
        super.onShowUpdated(show);
    }

    private class AlertsCursorAdapter extends LibsynCursorAdapter {
        /**
         * Typed handle on the same cursor the base adapter holds, so bindView and
         * getPositionWithLibsynId can read Alert rows without casting; refill must keep it
         * pointing at the current cursor.
         */
        private AlertsCursor    mAlertsCursor;

        public AlertsCursorAdapter(AlertsCursor c) {
            super(getActivity(), c, 0);
            this.mAlertsCursor = c;
        }

        @Override
        public void refill(Cursor c) {
            // cursor has been refilled...
            super.changeCursor(c);
            // Without this, bindView and the position scan would keep reading the old, replaced
            // cursor.
            mAlertsCursor = (AlertsCursor) c;
        }

        @Override
        public Object getObjectAtPosition(int pos) {
            // The cast works because getItem hands back the cursor itself, moved to pos, so
            // getAlerts reads that row.
            AlertsCursor    c = (AlertsCursor)  getItem(pos);
            Alert           alert = c.getAlerts();

            // Side effect on the fragment: an alert with no URL and item id -1 leaves no detail
            // class set, and any other alert restores both detail classes.
            if(Utils.empty(alert.getUrl()) && alert.getItemId() == -1) {
                secondaryActivityClass = null;
                secondaryFragmentClass = null;
            }
            else {
                secondaryActivityClass = AlertItemDetailActivity.class;
                secondaryFragmentClass = AlertDetailFragmentFactory.class;
            }
            return alert;
        }

        @Override
        public int getPositionWithLibsynId(long libsynId) {
            // cursor should be moved before positioning

            mAlertsCursor.moveToFirst();

            // Linear scan: pos counts alongside the cursor, getObjectAtPosition repositions to
            // pos, and moveToNext steps on. An empty cursor is after-last at once and gives -1.
            // Each visited alert also rewrites the secondary classes, so after the scan they match
            // the found alert, or the last row when nothing matches.
            int     pos = 0;
            while(!mAlertsCursor.isAfterLast()) {
                BaseDBElem  elem = (BaseDBElem) getObjectAtPosition(pos);

                if(elem != null && (elem.getLibsynId() == libsynId))
                    return pos;

                mAlertsCursor.moveToNext();
                pos++;
            }

            return -1;
        }

        @Override
        public void setEditMode(boolean mode) {
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Reads through mAlertsCursor rather than the cursor parameter, which only works while
            // both are the same object positioned on the row being bound.
            Alert alert = mAlertsCursor.getAlerts();

            TextView    title = (TextView) view.findViewById(R.id.alertTitle);
            title.setText(alert.getTitle());

            TextView    date = (TextView) view.findViewById(R.id.alertDate);
            date.setText(alert.getReleased());

            ImageView chevron = (ImageView) view.findViewById(R.id.chevron);

            // Uses the same test as getObjectAtPosition, so the chevron appears only on rows that
            // lead to a detail view.
            if(alert.getItemId() == -1 && Utils.empty(alert.getUrl()))
                chevron.setVisibility(View.GONE);
            else
                chevron.setVisibility(View.VISIBLE);
        }

        @Override
        public View extractTransitionViewFromView(View view) {
            // Alert rows offer no view for a shared transition.
            return null;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater  inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false so the parent's layout params apply while the list itself adds
            // the row.
            return inflater.inflate(R.layout.alert_row_layout, parent, false);
        }
    }

    private static class AlertListCursorLoader extends SQLiteCursorLoader {
        private AlertListMainFragment    mFragment;
        private final long mDestId;

        public AlertListCursorLoader(long destId, Context context, AlertListMainFragment fragment) {
            super(context);
            mFragment = fragment;
            mDestId = destId;
        }

        @Override
        protected Cursor loadCursor() {
            // Each load queries only the alerts for the destination id fixed when the loader was
            // built.
            return AlertsManager.get().queryAlerts(mDestId);
        }
    }
}
