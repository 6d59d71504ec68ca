/*
 * Keeps a local Realm store of notification messages in sync with the server and answers queries
 * about it. checkNew runs on a background thread and only when online. It posts a request body
 * built from the push registration id, adding the newest stored send date as last_check, and
 * passes a reply with success 1 to updateNotificationsDataFromJSON, which inserts only identifiers
 * not yet stored. The read, unread-count and mark-as-read methods treat a null lastReadDate as
 * unread. Each method opens its own Realm instance from the shared notifications configuration and
 * closes it in finally.
 */
package com.zalnolin.fmslib.notifications;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.push.FMSGCMManager;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * \ingroup fms content
 *
 * Class to manage the most important notifications data.
 * <p/>
 * At a high level, this class checks for data on the server, read received data, get the
 * latest received information, update notification data on local database.
 *
 */
public class FMSNotifications {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Get the list of notifications.
     * @return Notifications data if exists or empty list.
     */
    public static ArrayList<FMSNotificationMessage> getNotificationsList() {
        Realm realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.appContext()));
        ArrayList<FMSNotificationMessage> nList = new ArrayList<>();
        try{
            // copyFromRealm returns detached copies, which stay usable after the Realm is closed
            // in finally. The list is sorted newest first by sentDate; on error the empty list is
            // returned.
            nList = (ArrayList)realm.copyFromRealm(realm.where(FMSNotificationMessage.class).findAll().sort("sentDate", Sort.DESCENDING));
            return nList;

        } catch (Exception e) {
            Log.e(FMSApplication.APP_LOG_TAG, "REALM: "+e.getMessage());
        } finally {
            if (realm != null)
                realm.close();
        }

        return nList;
    }

    /**
     * Flag notifications which lastReadDate is null as read.
     */
    public static void setAllNotificationsAsRead(){
        Realm realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.appContext()));
        try{
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    // Runs on Realm's background write thread. The Calendar is created once, so
                    // every message marked in one call gets the same read instant.
                    RealmResults<FMSNotificationMessage> results = r.where(FMSNotificationMessage.class).isNull("lastReadDate").findAll();
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    for (FMSNotificationMessage result : results)
                        result.setLastReadDate(c.getTime());
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    Log.e(FMSApplication.APP_LOG_TAG, "REALM: "+error.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(FMSApplication.APP_LOG_TAG, "REALM: "+e.getMessage());
        } finally {
            if (realm != null)
                realm.close();
        }

    }

    /**
     * Get the number of unread notifications.
     * @return unread notifications or 0.
     */
    public static int getNewNotificationsCount(){
        Realm realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.appContext()));
        try{
            // Unread means lastReadDate is null; the long count is narrowed to int.
            int notificationsCount = (int)realm.where(FMSNotificationMessage.class).isNull("lastReadDate").count();
            return notificationsCount;

        } catch (Exception e) {
            Log.e(FMSApplication.APP_LOG_TAG, "REALM: "+e.getMessage());
        } finally {
            if (realm != null)
                realm.close();
        }

        return 0;
    }

    /**
     * Get the most recent notification date regardless on if its read
     * @return most recent date for notifications.
     */
    public static String getLastCheckedDate(){
        String lastCheckedDate = "";
        Realm realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.appContext()));
        try{
            // With no stored messages nothing is found and the result stays the empty string,
            // which createJsonRequestForNotificationList treats as having no last_check.
            FMSNotificationMessage lastObject = realm.where(FMSNotificationMessage.class).findAll().sort("sentDate", Sort.DESCENDING).first();
            if (lastObject != null)
                lastCheckedDate = lastObject.getSentDateForServerRequest();
        } catch (Exception e) {
            Log.e(FMSApplication.APP_LOG_TAG, "REALM: "+e.getMessage());
        } finally {
            if (realm != null)
                realm.close();
        }
        return lastCheckedDate;
    }

    /**
     * Update local notifications data from JSON.
     * @param jsonDataResponse server response holding the notifications
     */
    public static void updateNotificationsDataFromJSON(JSONObject jsonDataResponse) {
        Realm realm = null;

        // Same pattern and zone as getSentDateForServerRequest, so dates round-trip between
        // request and reply.
        SimpleDateFormat formatServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatServer.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.appContext()));

                if (jsonDataResponse.has("notifications")) {

                    JSONArray jsonNotificationsArray = jsonDataResponse.getJSONArray("notifications");
                    List<FMSNotificationMessage> newNotifications = new ArrayList<>();
                    // Messages are collected first and written in one transaction after the loop.
                    // A missing field or unparsable date in any item throws, is caught below, and
                    // stores nothing from this response.
                    for (int i = 0; i < jsonNotificationsArray.length(); i++) {
                        JSONObject item = (JSONObject) jsonNotificationsArray.get(i);
                        String notificationId = item.getString("identifier");

                        if (notificationId != null) {
                            // Identifiers already stored are skipped, so existing records keep
                            // their read state and are never overwritten by the server copy.
                            FMSNotificationMessage notification = realm.where(FMSNotificationMessage.class)
                                    .equalTo("id", String.valueOf(notificationId)).findFirst();
                            if (notification == null) {
                                notification = new FMSNotificationMessage();
                                notification.setId(notificationId);
                                notification.setSentDate(formatServer.parse(item.getString("sent_date")));
                                notification.setUrl(item.getString("url"));
                                notification.setMessage(item.getString("message"));
                                newNotifications.add(notification);
                            }
                        }
                    }

                    if (newNotifications.size() > 0)
                    {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm r) {
                                // Matches on the primary key id. If one response repeats an
                                // identifier, both copies are in the list and the later one is
                                // what remains.
                                r.copyToRealmOrUpdate(newNotifications);
                            }
                        });
                    }
                }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Asks the server for new notifications and stores them locally.
     */
    public static void checkNew() {
        Thread mThread = new Thread( () -> {

            // When offline, the thread ends without sending any request.
            if(OkhttpClientServerFactory.isOnline(FMSApplication.appContext())) {
                Request request2 = postNotificationList();
                OkHttpClient okHttpClient = new OkHttpClient();

                try {
                    Response response2 = okHttpClient.newCall(request2).execute();

                    try {
                        if (response2.isSuccessful()) {
                            ResponseBody responseBody = response2.body();
                            if(responseBody != null) {
                                // An unknown length is reported as -1 and still proceeds; only an
                                // explicitly empty body is skipped.
                                long contentLength = responseBody.contentLength();
                                if(contentLength != 0) {
                                    String responseString = responseBody.string();
                                    JSONObject responseJSONObject = new JSONObject(responseString);
                                    // A missing success key throws and lands in the outer catch;
                                    // any value other than 1 leaves the store unchanged.
                                    int success = responseJSONObject.getInt("success");

                                    if(success == 1) {
                                        updateNotificationsDataFromJSON(responseJSONObject);
                                    }
                                }
                            }
                        }
                    } finally {
                        // Runs for every reply, including non-2xx ones whose body is never read.
                        if (response2.body() != null)
                            response2.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mThread.start();
    }

    private static Request postNotificationList() {
        // The endpoint comes from the application object, not from FMSWebservice.
        String baseURL = FMSApplication.getInstance().getNotificationsListURL();
        String jsonRequest = createJsonRequestForNotificationList();
        // Same headers as the feedback request; the body is the JSON built by
        // createJsonRequestForNotificationList.
        Request request = new Request.Builder()
                .url(baseURL)
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json")
                .post(RequestBody.create(JSON, jsonRequest))
                .build();
        return request;
    }

    private static String createJsonRequestForNotificationList() {

        // The push registration id is passed to getRequestBodyJson to build the base body.
        String requestUUID = FMSGCMManager.getInstance().getRegistrationId();
        JSONObject json = com.zalnolin.fmslib.push.ServerUtilities.getRequestBodyJson(FMSApplication.appContext(), requestUUID);

        try {
            // Sends the newest stored send date; with an empty store or any error, the key is left
            // out.
            String lastCheckedDate = getLastCheckedDate();
            if (lastCheckedDate != null && !lastCheckedDate.isEmpty()) {
                json.put("last_check", lastCheckedDate);
            }
        } catch (Exception e) {
        }

        return json.toString();
    }
}
