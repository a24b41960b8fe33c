/*
 * Builds the about screen from the app version text and an HTML block holding a privacy-policy
 * link and library acknowledgements. A debug path copies the app database named data into the
 * public Downloads folder. On API 23 and later it first checks the storage-write permission and,
 * if missing, requests it with code 1. onRequestPermissionsResult resumes the copy once that
 * request is granted. Success or failure is reported by a system-message broadcast carrying a
 * title and a message string.
 */
package tv.wizzard.podcastapp.Views;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.facebook.FacebookSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.WebTextView;

public class AboutFragment extends LibsynFragment {

    /**
     * Static, so every instance shares it. It is reset to zero each time the view is created and
     * goes up by one on each tap of the version text.
     */
    static private int mClickCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.about, container, false);
        mClickCount = 0;

        TextView version = (TextView)v.findViewById(R.id.app_version);
        version.setText(Utils.getPackageVersion());
        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mClickCount++;
            }
        });

        WebTextView ack = (WebTextView)v.findViewById(R.id.app_acknowledgment);
        ack.setLines(13);
        // The markup below is passed as HTML: the anchor tags carry the link targets, and the run
        // of four br tags separates the privacy link from the acknowledgement list.
        ack.setHTMLText(
            "<big><a href=\"https://podcasthost.example/tos-policies/lp-app-privacy-policy/\">Privacy Policy</a></big>" +
            "<br/>" +
            "<br/>" +
            "<br/>" +
            "<br/>" +
            "Acknowledgements<br/>" +
            "App design by Alex Rivera and Jordan Hale<br/>" +
            "Glide courtesy of <a href=\"https://github.com/bumptech/glide\">https://github.com/bumptech/glide</a><br/>" +
            "Gson courtesy of <a href=\"https://code.google.com/p/google-gson/\">https://code.google.com/p/google-gson/</a><br/>" +
            "Facebook courtesy of <a href=\"https://developers.facebook.com/docs/android\">https://developers.facebook.com/docs/android</a><br/>" +
            "DragSortListView courtesy of <a href=\"https://github.com/bauerca/drag-sort-listview\">https://github.com/bauerca/drag-sort-listview</a><br/>" +
            "Slidinguppanel courtesy of <a href=\"https://github.com/umano/AndroidSlidingUpPanel\">https://github.com/umano/AndroidSlidingUpPanel</a><br/>" +
            "Android-segmented-control courtesy of <a href=\"https://github.com/hoang8f/android-segmented-control\">https://github.com/hoang8f/android-segmented-control</a><br/>" +
            "Floatingactionbutton courtesy of <a href=\"https://github.com/futuresimple/android-floating-action-button/\">https://github.com/futuresimple/android-floating-action-button/</a>"
        );

        return v;
    }

    /**
     * On API 23 and later the permission is checked at run time. If it is missing, a request with
     * code 1 is made and the copy waits for onRequestPermissionsResult; otherwise the copy runs at
     * once.
     */
    private void requestDumpDb() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            else {
                dumpDb();
            }
        }
    }

    private void dumpDb() {
        try {
            // The destination is a fixed file name in the public Downloads directory. Opening a
            // FileOutputStream on it truncates the file, so a second copy replaces the first.
            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File destFile = new File(sdCard, "libsyn.db");
            // The source is the database file named data, resolved through the application
            // context.
            File sourceFile = FacebookSdk.getApplicationContext().getDatabasePath("data");
            // When no database file exists yet, nothing is copied and an error message is
            // broadcast instead.
            if (sourceFile.exists()) {
                FileInputStream fis = new FileInputStream(sourceFile);
                FileOutputStream fos = new FileOutputStream(destFile);
                // Requests the whole source file in one channel transfer, starting at position 0
                // and running for the file's full size.
                fos.getChannel().transferFrom(fis.getChannel(), 0, fis.getChannel().size());
                // Registers the copy with the download manager as a completed download so it
                // appears in the Downloads list, with media scanning and the notification both
                // turned off. The length passed is read again from the input channel, which must
                // still be open at this point.
                DownloadManager mgr = (DownloadManager)LibsynApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                mgr.addCompletedDownload(destFile.getName(), "Libsyn Debug File", false, "text/plain",
                    destFile.getAbsolutePath(), fis.getChannel().size(), false);
                // The streams are closed only after the second size read above, because that read
                // needs the input channel open.
                fis.close();
                fos.close();
                broadcastMessage("File Copied", "Debug info copied to Download folder\n\nfilename:  " + destFile.getName() + "\n");
            }
            else
                broadcastMessage("Error", "Debug Copy Failed, DB Missing");
        } catch (IOException ioe) {
            // Any I/O failure while opening, copying or registering the file ends here with a
            // generic error message.
            broadcastMessage("Error", "Debug Copy Failed");
        }
    }

    /**
     * Builds a bundle with title and message keys and sends it under the system-message action.
     * Any receiver must match that action string and those keys.
     */
    private void broadcastMessage(String title, String msg)
    {
        LibsynBroadcast broadcast = new LibsynBroadcast(getActivity());
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("message", msg);
        broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", b);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1, the code requestDumpDb uses, is handled. An empty result array, as from a
        // cancelled request, is treated like a denial, and nothing is copied.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                dumpDb();
        }
    }
}
