/*
 * Bonus entry for a show that opens ShowBonusActivity with the show's destination id. It tags the
 * bonus as audio or video from the file extension of the show's bonus URL.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.ShowBonusActivity;

public class ExtraBonus extends Extra {
    private static final String TAG = "ExtraBonus";

    /**
     * Values sent in the bonus_subtype extra.
     */
    public static final int        SUBTYPE_AUDIO = 0;
    public static final int        SUBTYPE_VIDEO = 1;

    public ExtraBonus(String title, Show show) {
        super(title, TYPE_BONUS, show);
    }

    @Override
    void extraSelected(Activity activity) {
        String extension = "";
        String bonusUrl = mShow.getBonusUrl();

        // The extension is the text after the last '.', cut at the last '?' when a query follows
        // it. "a/b.mp3?t=1" gives "mp3". "a/b.mp3?v=1.2" has its last dot after the '?', so the
        // extension stays empty.
        int paramIndex = bonusUrl.lastIndexOf('?');
        int dotIndex = bonusUrl.lastIndexOf('.');

        if(dotIndex > 0 && paramIndex < 0)
            extension = bonusUrl.substring(dotIndex+1);
        else if(dotIndex > 0 && paramIndex > dotIndex) {
            extension = bonusUrl.substring(dotIndex+1, paramIndex);
        }

        Intent  bonusIntent = new Intent(activity, ShowBonusActivity.class);
        bonusIntent.putExtra("tv.wizzard.podcastapp.list_show_id", mShow.getDestId());
        bonusIntent.putExtra("tv.wizzard.podcastapp.bonus_type", TYPE_BONUS);

        // The comparison is exact and case-sensitive, so only "mp3" and "m4a" count as audio;
        // "MP3", an empty extension and anything else are sent as video.
        if(extension.equals("mp3") || extension.equals("m4a")) {
            bonusIntent.putExtra("tv.wizzard.podcastapp.bonus_subtype", SUBTYPE_AUDIO);
        }
        else
            bonusIntent.putExtra("tv.wizzard.podcastapp.bonus_subtype", SUBTYPE_VIDEO);

        activity.startActivity(bonusIntent);
    }

    @Override
    public String getDescription() {
        return "Bonus";
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_media;
    }
}
