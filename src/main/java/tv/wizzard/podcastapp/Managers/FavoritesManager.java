package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Stars and unstars episodes (favorites).
 */
public class FavoritesManager {
    private static final String TAG = "FavoritesManager";
    private static FavoritesManager sFavoritesManager;

    public static FavoritesManager get() {
        if (sFavoritesManager == null)
            sFavoritesManager = new FavoritesManager();
        return sFavoritesManager;
    }

    private FavoritesManager() {
    }

    /**
     * Called when the user confirms a toggle that askToggle asked about.
     */
    public interface yesToggleListener {
        public void askToggleYes();
    }

    /**
     * Returns true when the toggle may happen right away. Otherwise it shows a dialog, returns
     * false, and calls the listener's askToggleYes if the user answers yes: removing a favorite is
     * always confirmed, and in a multi-show app (empty app_dest_id) favoriting an episode of a show
     * not in My Shows first asks to add the show, which is added on yes.
     */
    public boolean askToggle(final Context context, boolean isStar, final Item item, final yesToggleListener listener) {
        if (isStar) {
            new AlertDialog.Builder(context)
                    .setTitle("Remove Favorite")
                    .setMessage("Are you sure you want to remove \"" + item.getTitle() + "\" from favorites?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            listener.askToggleYes();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return false;
        }

        String destId = LibsynApp.getContext().getResources().getString(R.string.app_dest_id);
        if (Utils.empty(destId)) {
            final Show show = ShowManager.get().getShow(item.getDestId());
            // A negative install position means the show is not in My Shows.
            if (show != null && show.getInstallPosition() < 0) {
                new AlertDialog.Builder(context)
                        .setTitle("Add to My Shows")
                        .setMessage("Favoriting this episode will add \"" + show.getTitle() + "\" to My Shows\n\nDo you still want to continue?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                show.installShow(context);
                                listener.askToggleYes();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the item's star to the given state, saves it and broadcasts DB_ITEM_UPDATED.
     */
    public void toggleFavorites(boolean star, Item item) {
        item.setStar(star);
        ItemManager.get().updateItem(item);

        Bundle bundle = new Bundle();
        bundle.putLong("itemId", item.getItemId());
        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", bundle);
    }

    /**
     * Unstars every starred item of the destination, then broadcasts DB_ITEM_UPDATED once.
     */
    public void removeAllFavorited(long destId) {
        ItemDatabase.ItemCursor itemCursor = ItemManager.get().queryItems(new ListDescriptor(1, destId));
        itemCursor.moveToPosition(-1);
        while (itemCursor.moveToNext()) {
            Item item = itemCursor.getItem();
            item.setStar(false);
            ItemManager.get().updateItem(item);
        }
        itemCursor.close();

        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", null);
    }
}
