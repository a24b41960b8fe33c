/*
 * Lists the app's external storage folders with their free space so the user can choose where
 * downloads are saved. Each usable folder becomes a group item under the "libsynSaveLocation"
 * setting, with its absolute path as the value. Tapping a row passes that path to every group item
 * of the same setting. The item list lives on the fragment and is built only the first time the
 * view is created.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;

public class SelectDownloadFragment extends LibsynFragment
{
   private ListView mSelectListView;
   private File[] mDownloadDirs;
   private ArrayList<SettingItem> items = new ArrayList<>();

   public static Fragment newInstance()
   {
      return new SelectDownloadFragment();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
   {
      View v = inflater.inflate(R.layout.listview_main, parent, false);

      // getExternalFilesDirs returns one entry per storage volume, the first being primary
      // storage; an entry is null when its volume is not available.
      mDownloadDirs = LibsynApp.getContext().getExternalFilesDirs(null);

      mSelectListView = (ListView) v.findViewById(R.id.mainListView);
      // Built only while the list is empty, so a recreated view reuses the same rows and shows the
      // free space measured the first time.
      if (items.size() == 0)
      {
         int dirNum = 0;
         items.add(new SettingItemSection("SET DOWNLOAD SAVE LOCATION"));
         for (File downloadDir : mDownloadDirs)
         {
            if (downloadDir != null)
            {
               StatFs stat = new StatFs(downloadDir.getPath());
               // Free bytes are block size times available blocks, e.g. 4096 × 1,000,000 =
               // 4,096,000,000, which formatFileSize turns into a short readable size.
               long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
               String freeSpace = Formatter.formatFileSize(getActivity(), bytesAvailable);
               String title = ((dirNum == 0) ? "Default" : "Alternate " + dirNum) + "   (" + freeSpace + " Available)";
               items.add(new SettingItemStringGroupItem(title, "libsynSaveLocation", downloadDir.getAbsolutePath(), downloadDir.getAbsolutePath()));
            }
            // Also counted for null entries, so labels keep the volume's position: folders [A,
            // null, C] are titled Default and Alternate 2.
            ++dirNum;
         }
      }
      SettingItemAdapter adapter = new SettingItemAdapter(getActivity(), items);
      mSelectListView.setAdapter(adapter);

      mSelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {

         @Override
         public void onItemClick(final AdapterView<?> parent, View view, int position,
                                 long id)
         {
            SettingItem item = (SettingItem) parent.getItemAtPosition(position);
            // The section header row has no setting and is ignored.
            if (item.isSection())
               return;

            if (item instanceof SettingItemStringGroupItem)
            {
               // Any other items in this group?  Turn them off if so
               String settingName = item.getSettingName();
               for (SettingItem groupItem : items)
               {
                  if (groupItem instanceof SettingItemStringGroupItem) {
                     if (groupItem.getSettingName().equals(settingName))
                        ((SettingItemStringGroupItem) groupItem).groupSelectedWithValue(((SettingItemStringGroupItem)item).getValue());
                  }
               }
            }
         }
      });
      return v;
   }
}
