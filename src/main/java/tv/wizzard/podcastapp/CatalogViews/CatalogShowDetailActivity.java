/*
 * Shows one show's detail fragment, chosen by an id taken from the intent. In catalog builds
 * (empty app_dest_id), pressing back on a show that has a negative install position asks whether
 * to add it to My Shows first.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

public class CatalogShowDetailActivity extends SingleFragmentActivity {
    private long mShowId;

    public void onBackPressed() {
        Show show = null;

        boolean isCatalogApp = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        // Only ids below -1 are looked up. The default 0 and any id of -1 or above go straight to
        // the normal back behaviour.
        if (mShowId < -1) {
            show = ShowManager.get().getShow(mShowId);
        }
        // Both dialog buttons close the activity, and Yes first calls installShow.
        if( isCatalogApp && null != show && show.getInstallPosition() < 0 ) {
            final Show finalShow = show;
            new AlertDialog.Builder(this)
                    .setTitle("Add Custom Show")
                    .setMessage("Did you want to add custom show \"" + finalShow.getTitle() + "\" to My Shows?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finalShow.installShow(CatalogShowDetailActivity.this);
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected Fragment createFragment() {
        // onBackPressed reads mShowId, which is set only here. The intent extra must be a Long;
        // without it the id stays 0.
        mShowId = 0;
        if (getIntent().hasExtra("tv.wizzard.podcastapp.show_destid")) {
            mShowId = (Long) getIntent().getSerializableExtra("tv.wizzard.podcastapp.show_destid");
        }
        return CatalogShowDetailFragment.newInstance(mShowId);
    }
}
