/*
 * An extra row that starts ShowBonusActivity for the show's wallpaper. The row is drawn by Extra
 * with the bonus-image icon, and "Wallpaper" is shown when the show gave no title.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.ShowBonusActivity;

/**
 * Opens the show's wallpaper image, bonus type 0 in ShowBonusActivity.
 */
public class ExtraWallpaper extends Extra {
    public ExtraWallpaper(String title, Show show) {
        super(title, TYPE_WALLPAPER, show);
    }

    @Override
    void extraSelected(Activity activity) {
        Intent wallpaperIntent = new Intent(activity, ShowBonusActivity.class);
        // Only the show's destination id is passed, under the list_show_id key, and not the Show
        // object itself. The receiving activity has to look the show up from that id.
        wallpaperIntent.putExtra("tv.wizzard.podcastapp.list_show_id", mShow.getDestId());
        // TYPE_WALLPAPER is 0, the bonus type ShowBonusActivity reads from EXTRA_BONUS_TYPE to
        // choose what to show.
        wallpaperIntent.putExtra(ShowBonusActivity.EXTRA_BONUS_TYPE, TYPE_WALLPAPER);
        activity.startActivity(wallpaperIntent);
    }

    @Override
    public String getDescription() {
        return "Wallpaper";
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_bonus_image;
    }
}
