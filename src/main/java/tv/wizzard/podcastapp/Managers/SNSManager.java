/*
 * Registers the device's push token as an Amazon SNS platform endpoint and subscribes that
 * endpoint to one topic per show that has alerts. get returns a single instance whose subclass is
 * chosen by whether ADM is available, and the constructor builds the SNS client from Cognito
 * credentials read from string resources. Each public entry point runs its network work on an
 * AsyncTask when called on the main thread, and inline otherwise. The token and endpoint ARN live
 * in preferences, while each show's subscription ARN lives in the show database and changes are
 * announced with a DB_SHOW_UPDATED broadcast. Subscribing does nothing until registration has
 * stored an endpoint ARN.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.facebook.FacebookSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class SNSManager{
    private AmazonSNSClient SNS;
    private static final String TAG = "SNSManager";

    //abstract methods
    public abstract void doInit(final Context context);
    /**
     * Supplies the prefix that createEndpoint joins to a fixed package-style suffix to form the
     * platform application ARN.
     */
    public abstract String getPlatformArn();


    //static class
    private static SNSManager sSNSManager;

    /**
     * The ADM check runs on every call, but once an instance exists it is never replaced, so the
     * first call decides the subclass for the life of the process.
     */
    public static SNSManager get(){
        if(LibsynApp.isADMAvailable()){
            if(sSNSManager == null){
                sSNSManager = new ADMSNSManager();
            }
        } else{
            if(sSNSManager == null){
                sSNSManager = new GCMSNSManager();
            }
        }

        return sSNSManager;
    }

    //instance stuff. We need this for the GCM/ADM implementations
    SNSManager(){
        //init the SNS part
        String regionName = FacebookSdk.getApplicationContext().getResources().getString(R.string.amazon_sns_region);
        // Cognito receives the region name and the pool id joined by a colon; for example, region
        // "us-east-1" and pool "abc" give "us-east-1:abc".
        final String cognitoIdentityPoolId = FacebookSdk.getApplicationContext().getResources().getString(R.string.amazon_pool_id);

        // Initializes the Cognito Credentials Provider object.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                FacebookSdk.getApplicationContext(),
                regionName + ":" + cognitoIdentityPoolId,
                Regions.fromName(regionName)
        );

        // This single client serves every call; doRegisterWithSNS sets its region again before
        // using it.
        SNS = new AmazonSNSClient(credentialsProvider);
    }

    interface Closure{
        void exec();
    }

    /**
     * Runs only the first closure passed to execute, on the AsyncTask background thread.
     */
    private class BGTask extends AsyncTask<Closure, Void, Void> {

        @Override
        protected Void doInBackground(Closure... params) {
            params[0].exec();
            return null;
        }

    }

    public void registerWithSNS(){
        // Network calls are not allowed on the main thread, so calls from there are moved to a
        // BGTask and calls from any other thread run immediately.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BGTask task = new BGTask();
            task.execute(new Closure() {
                @Override
                public void exec() {
                    doRegisterWithSNS();
                }
            });
        } else {
            doRegisterWithSNS();
        }
    }

    public static String getRegistrationToken() {
        return Utils.readStringPreference("LibsynSNSToken");
    }

    /**
     * Exits at once when no token has been saved. Otherwise it first makes sure an endpoint
     * exists, then checks that the endpoint holds the current token and is enabled. It updates the
     * endpoint when it is stale, and resubscribes every show when the endpoint was created or
     * updated.
     */
    void doRegisterWithSNS(){
        try{
            String token = getRegistrationToken();

            if (Utils.empty(token))
                return; //just bail

            // Look up the stored platform endpoint ARN
            String endpointArn = retrieveEndpointArn();
            // A missing stored ARN means no endpoint has been recorded for this device.
            boolean createEndpoint = (endpointArn == null);
            boolean created = false;

            SNS.setRegion(Region.getRegion(Regions.fromName(LibsynApp.getContext().getResources().getString(R.string.amazon_sns_region))));

            // If the endpoint ARN is not stored, create a new platform endpoint
            if(createEndpoint){
                endpointArn = createEndpoint(token);
                // Reset here so the check further down fires only if the attribute lookup reports
                // the endpoint as missing.
                createEndpoint = false;
                created = true;
            }

            Log.i(TAG, "Retrieving platform endpoint data...");

            // Look up the platform endpoint and make sure the data in it is current, even if it was just created
            boolean updateNeeded = false;

            try{
                GetEndpointAttributesRequest geaReq = new GetEndpointAttributesRequest().withEndpointArn(endpointArn);
                GetEndpointAttributesResult geaRes = SNS.getEndpointAttributes(geaReq);

                // An update is needed when the stored Token differs from the current token or when
                // Enabled is not "true" (ignoring case).
                updateNeeded = !(geaRes.getAttributes().get("Token").equals(token) && geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true"));
            } catch(NotFoundException nfe){
                //endpoint isn't there yet;
                createEndpoint = true;
            }

            if(createEndpoint){
                createEndpoint(token);
                created = true;
            }

            Log.i(TAG, "updateNeeded = " + updateNeeded);

            if(updateNeeded){
                Log.i(TAG, "Updating platform endpoint " + endpointArn);
                Map<String, String> attribs = new HashMap<String, String>();
                attribs.put("Token", token);
                attribs.put("Enabled", "true");
                SetEndpointAttributesRequest saeReq = new SetEndpointAttributesRequest().withEndpointArn(endpointArn).withAttributes(attribs);
                SNS.setEndpointAttributes(saeReq);
            }

            // A new or changed endpoint carries none of the old subscriptions, so every show is
            // subscribed again.
            if(updateNeeded || created){
                // If the platform endpoint was updated or created, resubscribe all shows
                resubscribeExistingSubscriptions();
            }
        } catch (Exception e) {
            // All failures are logged and swallowed, so callers get no signal that registration
            // failed.
            Log.i(TAG, "Exception " + e.getLocalizedMessage());
        }
    }

    public void setRegistrationToken(String token){
        Utils.saveStringPreference(token, "LibsynSNSToken");
    }

    /**
     * When SNS rejects the request because an endpoint already exists for this token, the ARN is
     * pulled from the error message and reused. For example, "...Endpoint arn:aws:sns:x already
     * exists with the same token..." yields "arn:aws:sns:x". Any other invalid-parameter error is
     * rethrown. The ARN is saved to preferences before it is returned.
     */
    private String createEndpoint(String token) {
        String endpointArn = null;
        try {
            Log.i(TAG, "Creating platform endpoint with token " + token);

            CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn(getPlatformArn() + "com.example.android.podcastapp")
                    .withToken(token);

            endpointArn = SNS.createPlatformEndpoint(cpeReq).getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            Log.i(TAG, "Exception message: " + message);
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " +
                    "with the same token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // The platform endpoint already exists for this token; use the existing one.
                endpointArn = m.group(1);
            } else {
                // Rethrow the exception, the input is actually bad.
                throw ipe;
            }
        }
        storeEndpointArn(endpointArn);
        return endpointArn;
    }

    /**
     * Each show's subscription ARN is cleared and saved first, so doSubscribeToShow does not skip
     * the show as already subscribed. Shows without alerts are left with a null ARN and no
     * subscription.
     */
    private void resubscribeExistingSubscriptions() {
        //resubscribe to all existing shows now
        Show show;

        ShowDatabase.ShowCursor cursor = ShowManager.get().getShows();
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            show = cursor.getShow();

            show.setSNSSubscriptionArn(null);
            ShowManager.get().updateShow(show);

            doSubscribeToShow(show);
        }

        cursor.close();
    }

    /**
     * Turns an empty preference into null so callers can test for an absent endpoint with a null
     * check.
     */
    private String retrieveEndpointArn() {
        String endpointArn = Utils.readStringPreference("LibsynSNSEndpointArn");
        if(Utils.empty(endpointArn))
            return null;

        return endpointArn;
    }

    private void storeEndpointArn(String endpointArn) {
        Utils.saveStringPreference(endpointArn, "LibsynSNSEndpointArn");
    }

    public void unsubscribeFromShow(final Show show) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BGTask task = new BGTask();
            task.execute(new Closure() {
                @Override
                public void exec() {
                    doUnsubscribeToShow(show);
                }
            });
        } else {
            doUnsubscribeToShow(show);
        }
    }

    /**
     * Does nothing for a show with no subscription ARN, or when no endpoint ARN is stored. After a
     * successful unsubscribe it clears the ARN in the database and broadcasts the show's destId.
     */
    private void doUnsubscribeToShow(Show show){
        try {
            if(Utils.empty(show.getSNSSubscriptionArn()))
                return;

            String endpointArn = retrieveEndpointArn();

            if(!Utils.empty(endpointArn)){
                UnsubscribeRequest request = new UnsubscribeRequest(show.getSNSSubscriptionArn());
                SNS.unsubscribe(request);

                //zero out the arn
                show.setSNSSubscriptionArn(null);
                ShowManager.get().updateShow(show);

                LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
                Bundle bundle = new Bundle();
                bundle.putLong("destId", show.getDestId());
                broadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception " + e.getLocalizedMessage());
        }
    }

    /**
     * The alerts flag is checked on the calling thread so no background task is started
     * needlessly.
     */
    public void subscribeToShow(final Show show) {
        //don't subscribe if we don't need to
        if(!show.hasAlerts())
            return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            BGTask task = new BGTask();
            task.execute(new Closure() {
                @Override
                public void exec() {
                    doSubscribeToShow(show);
                }
            });
        } else {
            doSubscribeToShow(show);
        }

    }

    private void doSubscribeToShow(Show show) {
        try {
            //just a little more sanity, if the show doesn't have this flag set, just bail
            if(!show.hasAlerts())
                return;

            // A show that already holds a subscription ARN is skipped, so repeated calls do not
            // subscribe it twice.
            if(!Utils.empty(show.getSNSSubscriptionArn()))
                return;

            //make sure the topic for this show has been created
            createSNSTopic(show);

            String endpointArn = retrieveEndpointArn();

            if(!Utils.empty(endpointArn)){
                String regionName = LibsynApp.getContext().getResources().getString(R.string.amazon_sns_region);

                String amazonAccountNum = LibsynApp.getContext().getResources().getString(R.string.amazon_account_num);

                // Built from the same "mobilepush_" + showId name that createSNSTopic uses; region
                // "r", account "n" and show id 42 give "arn:aws:sns:r:n:mobilepush_42".
                String topicArn = "arn:aws:sns:" + regionName + ":" + amazonAccountNum + ":mobilepush_" + show.getShowId();

                // Subscribe the endpoint to the topic
                SubscribeRequest subscribeRequest = new SubscribeRequest(topicArn, "application", endpointArn);
                String subscriptionArn = SNS.subscribe(subscribeRequest).getSubscriptionArn();

                //now store the arn in the DB
                if(!Utils.empty(subscriptionArn)){
                    show.setSNSSubscriptionArn(subscriptionArn);
                    ShowManager.get().updateShow(show);

                    LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
                    Bundle bundle = new Bundle();
                    bundle.putLong("destId", show.getDestId());
                    broadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception " + e.getLocalizedMessage());
        }
    }

    /**
     * SNS returns the existing topic when one with the same name already exists, so calling this
     * before every subscribe does not create duplicates.
     */
    private void createSNSTopic(Show show){
        CreateTopicRequest request = new CreateTopicRequest("mobilepush_" + show.getShowId());
        SNS.createTopic(request);
    }

    /**
     * In a catalog build, pushes count as enabled only when the application record exists and has
     * alerts, and only "my shows" are scanned. Otherwise all shows are scanned. Returns true at
     * the first show with alerts, and false when none has alerts or any exception occurs. The
     * cursor is closed on both return paths.
     */
    public static boolean pushesEnabled() {
        try{

            boolean isCatalog = !Utils.empty(LibsynApp.getContext().getString(R.string.app_catalog_id));

            if(isCatalog){
                Application instance = ApplicationManager.get().getApplication();
                if(instance != null){
                    if(!instance.hasAlerts())
                        return false;
                } else
                    return false;
            }

            Show show;

            ShowDatabase.ShowCursor cursor;

            if(isCatalog){
                cursor = ShowManager.get().queryMyShows("");
            } else{
                cursor = ShowManager.get().getShows();
            }

            cursor.moveToPosition(-1);

            while(cursor.moveToNext()){
                show = cursor.getShow();

                if(show.hasAlerts()){
                    cursor.close();
                    return true;
                }
            }

            cursor.close();
            return false;
        } catch (Exception e) {
            Log.i(TAG, "Exception " + e.getLocalizedMessage());
            return false;
        }
    }
}
