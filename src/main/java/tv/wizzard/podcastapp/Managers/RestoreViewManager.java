/*
 * Rebuilds the activity back stack after a fresh app start so the user lands on the last played
 * item with its parent screens beneath it. mainStart reads the saved list descriptor JSON and item
 * id from preferences and hands them to buildBackStackFromList. That method picks a stack based on
 * three things: whether a catalog id string resource is set, whether the descriptor has a
 * destination id, and the descriptor's type. Every stack it builds ends with an ItemPagerActivity
 * intent whose list position is found by scanning the descriptor's query results.
 * buildBackStackForAlerts uses the same builders to put an alerts list under one item.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;

public class RestoreViewManager{

    private static RestoreViewManager sRestoreViewManager;

    /**
     * Lazily creates the single shared instance; the class keeps no other state, and every builder
     * takes its context from LibsynApp.
     */
    public static RestoreViewManager get(){
        if(sRestoreViewManager == null){
            sRestoreViewManager = new RestoreViewManager();
        }

        return sRestoreViewManager;
    }



    public void mainStart() {
        String listDescriptorJson = Utils.readStringPreference("LibsynLastPlayedDescriptor");

        // Restoring happens only on a new boot and only when a descriptor was saved; an empty
        // preference string means none was stored.
        if(LibsynApp.isNewBoot() && !listDescriptorJson.equals("")){
            Gson gson = new GsonBuilder().create();

            ListDescriptor descriptor = gson.fromJson(listDescriptorJson, ListDescriptor.class);

            long playedItemId = Utils.readLongPreference("LibsynLastPlayedItemId");

            // The item id serves twice, as the list's last selected id and as the item the detail
            // screen opens on.
            TaskStackBuilder taskStackBuilder = buildBackStackFromList(descriptor, playedItemId);

            if(taskStackBuilder!= null)
                taskStackBuilder.startActivities();
        }

        // Cleared whether or not a stack was started, so later calls in the same process never
        // rebuild it.
        LibsynApp.setNewBoot(false);
    }

    /**
     * Returns null for a null descriptor or when no intent was added; otherwise the caller must
     * call startActivities itself.
     */
    public TaskStackBuilder buildBackStackFromList(ListDescriptor descriptor, long libsynItemId){
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(LibsynApp.getContext());

        if(descriptor == null)
            return null;

        // Set before the descriptor is put into any intent, so every intent built below carries
        // the restoring flag.
        descriptor.setRestoring(true);

        if(!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))){
            // With a destination id the stack is MainActivity, CatalogShowDetailActivity for that
            // show, CatalogMainActivity, then ItemPagerActivity; without one the show screen is
            // left out.
            if(descriptor.getDestId() > 0){
                // Saves the descriptor's drawer index so the main screen reopens with the same
                // drawer entry selected.
                Utils.saveIntPreference(descriptor.getDrawerSelectedIdx(), "selected_navigation_drawer_position");
                taskStackBuilder.addNextIntent(buildCatalogMainIntent());
                taskStackBuilder.addNextIntent(buildCatalogShowIntentforShow(descriptor.getDestId()));
                taskStackBuilder.addNextIntent(buildCategoryIntentFromDescriptorAndItemId(descriptor, libsynItemId));
                taskStackBuilder.addNextIntent(buildDetailIntentforItemId(libsynItemId, descriptor));
            } else{
                Utils.saveIntPreference(descriptor.getDrawerSelectedIdx(), "selected_navigation_drawer_position");
                taskStackBuilder.addNextIntent(buildCatalogMainIntent());
                taskStackBuilder.addNextIntent(buildCategoryIntentFromDescriptorAndItemId(descriptor, libsynItemId));
                taskStackBuilder.addNextIntent(buildDetailIntentforItemId(libsynItemId, descriptor));
            }
        } else{
            // Type 5 descriptors get a main screen built on an ItemCategoriesDescriptor under the
            // category list; every other type goes straight from the main list to the detail
            // screen.
            if (descriptor != null && descriptor.getType() == 5) {
                taskStackBuilder.addNextIntent(buildMainIntentWithDescriptor(new ItemCategoriesDescriptor()));
                taskStackBuilder.addNextIntent(buildCategoryIntentFromDescriptorAndItemId(descriptor, libsynItemId));
                taskStackBuilder.addNextIntent(buildDetailIntentforItemId(libsynItemId, descriptor));
            } else{
                taskStackBuilder.addNextIntent(buildMainListIntentFromDescriptorAndItemId(descriptor, libsynItemId));
                taskStackBuilder.addNextIntent(buildDetailIntentforItemId(libsynItemId, descriptor));
            }
        }

        if(taskStackBuilder.getIntentCount() > 0==false)
            return null;
        else
            return taskStackBuilder;
    }

    private Intent buildCatalogMainIntent(){
        return new Intent(LibsynApp.getContext(), MainActivity.class);
    }

    private Intent buildCatalogShowIntentforShow(long showDestId){
        Intent intent = new Intent(LibsynApp.getContext(), CatalogShowDetailActivity.class);
        intent.putExtra("tv.wizzard.podcastapp.show_destid", showDestId);
        return intent;
    }

    /**
     * Two-level stack: MainActivity showing an AlertsDescriptor, then the item's detail screen.
     * The detail intent gets a null descriptor, so no list descriptor extra is added and its
     * position comes from queryItems(null).
     */
    public TaskStackBuilder buildBackStackForAlerts(long itemId){
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(LibsynApp.getContext());
        taskStackBuilder.addNextIntent(buildMainIntentWithDescriptor(new AlertsDescriptor()));
        taskStackBuilder.addNextIntent(buildDetailIntentforItemId(itemId, null));

        return taskStackBuilder;
    }

    /**
     * Moving to -1 first puts the cursor before row 0, so the first moveToNext reads the first
     * row. The scan stops at the first row with a matching id, so an item on the third row gives
     * position 2. If nothing matches, the position stays -1. The cursor is closed before the
     * intent is returned.
     */
    private Intent buildDetailIntentforItemId(long id, ListDescriptor descriptor){
        Intent detailIntent = new Intent(LibsynApp.getContext(), ItemPagerActivity.class);
        detailIntent.putExtra("tv.wizzard.podcastapp.list_element_id", id);

        long itemPosition = -1;
        int pos;
        ItemDatabase.ItemCursor cursor = ItemManager.get().queryItems(descriptor);

        cursor.moveToPosition(-1);

        while(cursor.moveToNext()){
            if(cursor.getItem().getItemId() == id){
                itemPosition = cursor.getPosition();
                break;
            }
        }
        cursor.close();
        pos = (int)itemPosition;

        detailIntent.putExtra("tv.wizzard.podcastapp.list_position", pos);
        if(descriptor != null)
            detailIntent.putExtra("tv.wizzard.podcastapp.list_descriptor", descriptor);

        return detailIntent;
    }

    private Intent buildCategoryIntentFromDescriptorAndItemId(ListDescriptor pageDescriptor, long selectedItemId){
        Intent intent = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);

        if(pageDescriptor!= null){
            // Records the selected item on the descriptor so the category list can mark it.
            pageDescriptor.setLastSelectedLibsynId(selectedItemId);
            intent.putExtra("tv.wizzard.android.list_descriptor", pageDescriptor);
        }

        return intent;
    }

    /**
     * The selected id is sent twice: as its own extra, and inside the descriptor under the
     * "pageDescriptor" key.
     */
    private Intent buildMainListIntentFromDescriptorAndItemId(ListDescriptor pageDescriptor, long selectedItemId){
        Intent intent = new Intent(LibsynApp.getContext(), MainActivity.class);
        intent.putExtra("tv.wizzard.podcastapp.list_element_id", selectedItemId);

        if(pageDescriptor!= null){
            pageDescriptor.setLastSelectedLibsynId(selectedItemId);
            intent.putExtra("pageDescriptor", pageDescriptor);
        }

        return intent;
    }

    private Intent buildMainIntentWithDescriptor(LibsynListDescriptor libsynListDescriptor){
        Intent intent = new Intent(LibsynApp.getContext(), MainActivity.class);
        intent.putExtra("pageDescriptor", libsynListDescriptor);
        return intent;
    }


}
