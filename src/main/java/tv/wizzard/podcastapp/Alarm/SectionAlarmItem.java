package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Empty gap between groups of alarm rows; the list background shows through.
 */
class SectionAlarmItem extends AlarmItem {
    SectionAlarmItem() {
        super(0);
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater, boolean alarmSet) {
        View sectionView = new View(inflater.getContext());
        // 24dp converted to pixels for this screen.
        int height = (int) (24 * inflater.getContext().getResources().getDisplayMetrics().density);
        sectionView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return sectionView;
    }
}
