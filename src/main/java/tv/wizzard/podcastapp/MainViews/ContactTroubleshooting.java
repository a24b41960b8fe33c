/*
 * Contact entry that opens a troubleshooting page in WebViewActivity. contactSelected calls
 * startTroubleshootActivity, which uses buildTroubleshootURL. That method appends app version,
 * connection type, catalog or destination, OS level and device model as query parameters to the
 * contact element's troubleshooting URL.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.WebViewActivity;

public class ContactTroubleshooting extends ContactItem {
    public ContactTroubleshooting(String title, BaseContactElem parent) {
        super(title, TYPE_TROUBLESHOOTING, parent);
    }

    @Override
    void contactSelected(Activity activity) {
        startTroubleshootActivity(activity);
    }

    public void startTroubleshootActivity(Activity activity) {
        Intent  troubleshootIntent = new Intent(activity, WebViewActivity.class);
        troubleshootIntent.setData(Uri.parse(buildTroubleshootURL(activity)));
        activity.startActivity(troubleshootIntent);
    }

    String buildTroubleshootURL(Activity activity) {
        String      catalogParam = "";
        String      appParam = "";
        // These defaults go into the URL whenever the lookups below throw.
        int         versionCode = 0;
        String      connectionType = "";

        try {
            // Both lookups share one try, so if the package lookup throws, connectionType also
            // stays empty because the second call is skipped; the exception is swallowed.
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            connectionType = Utils.networkConnectionType(activity);
        }
        catch (Exception e) {
        }

        // A Show contributes its destination_id and app_id, an Application uses catalog_id and
        // app_id from string resources, and any other element adds neither; each fragment ends
        // with & so it can be concatenated directly.
        if(mContactElem instanceof Show) {
            catalogParam = "destination_id=" + ((Show) mContactElem).getDestId() + "&";
            appParam = "app_id=" + ((Show) mContactElem).getAppId() + "&";
        }
        else {
            if(mContactElem instanceof Application) {
                catalogParam = "catalog_id=" + activity.getResources().getString(R.string.app_catalog_id) + "&";
                appParam = "app_id=" + activity.getResources().getString(R.string.app_id) + "&";
            }
            else
                catalogParam = "";
        }

        // Example: a Show with destination 5 and app 7, versionCode 12, connection "wifi" gives
        // "?app_id=7&app_version=12&connection_type=wifi&destination_id=5&os_version=<SDK_INT>&model=<brand,device,manufacturer,model,product>".
        String userParams = "?" + appParam + "app_version=" + versionCode + "&connection_type=" + connectionType +
                            "&" + catalogParam +
                            "os_version=" + Build.VERSION.SDK_INT + "&" +
                            "model=" + Build.BRAND + "," + Build.DEVICE + "," + Build.MANUFACTURER + "," + Build.MODEL + "," + Build.PRODUCT;

        return (mContactElem.getTroubleshootingUrl() + userParams);
    }

    @Override
    public String getDescription() {
        return "Troubleshooting";
    }

    @Override
    int getImageResourceId() {
        return R.drawable.ic_icon_troubleshoot;
    }
}
