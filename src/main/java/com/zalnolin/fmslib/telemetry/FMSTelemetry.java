/*
 * Records named telemetry events in a local SQLite database through one lazily created instance,
 * and uploads them in batches to a web service. Each static addEntry overload reduces its
 * arguments to a name, an optional component and an optional string map. The instance then writes
 * these rows on a new background thread: an item row for each new name, an optional component row,
 * an entry row keyed by a random UUID, and its detail rows. After each write it calls
 * uploadTelemetry. When more than ten entries are stored, that method sends them all as one JSON
 * document and deletes them locally only on HTTP 200. If the database cannot be opened, the
 * session stays null and every later entry is discarded.
 */
package com.zalnolin.fmslib.telemetry;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryComponent;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryDetail;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryEntry;
import com.zalnolin.fmslib.telemetry.telemetry.bean.FMSTelemetryItem;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMSTelemetry {

    public static String FMSApplicationWillEnterForegroundNotification = "FMSApplicationWillEnterForegroundNotification";
    public static String FMSApplicationDidEnterBackgroundNotification = "FMSApplicationDidEnterBackgroundNotification";
    public static String FMSApplicationDidBecomeActiveNotification = "FMSApplicationDidBecomeActiveNotification";
    public static String FMSApplicationWillResignActiveNotification = "FMSApplicationWillResignActiveNotification";
    public static String FMSApplicationWillTerminateNotification = "FMSApplicationWillTerminateNotification";
    public static String FMSApplicationDidReceiveMemoryWarningNotification = "FMSApplicationDidReceiveMemoryWarningNotification";

    public static String ComponentActiveNotification = "component launched";
    public static String ComponentStopNotification = "component exited";

    private static final String DEV_TELEMETRY_DB_NAME = "FMSTelemetry.db";
    /**
     * Used both as a path segment of the upload URL and as the "version" field of every payload,
     * so both change together.
     */
    private static final int TELEMETRY_VERSION = 1;

    private static FMSTelemetry instance;
    /**
     * Field initialisers run before the constructor body, so the URL is built once per instance
     * from the web service protocol and hostname at that moment. With appId "demo" it ends in
     * /telemetry/demo/1/submit.
     */
    private Uri telemetryURL = getTelemetryURL();
    private String userAgent;
    private String dbPath;
    private DBTelemetryMaster mDbTelemetryMaster;

    private DBTelemetrySession telemetrySession;

    private DBTelemetryMaster.DevOpenHelper mHelper;

    /**
     * Read from resources when the instance is created, before the constructor's check, and sent
     * later as "appName" in every payload.
     */
    private String appName = FMSApplication.appContext().getString(R.string.app_name);

    private FMSTelemetry() {
        // If this throws, instance stays null, so every later getInstance call builds a new object
        // and throws again.
        if (appName.equals("FIXME")) {
            throw new RuntimeException("You need to override R.string.app_name");
        }
        dbPath = getDbPath();
        userAgent = getUserAgent();
        initHelper();
    }

    /**
     * Synchronized so that threads calling addEntry at the same moment create only one instance
     * and one database helper.
     */
    private static synchronized FMSTelemetry getInstance() {
        if (instance == null)
            instance = new FMSTelemetry();
        return instance;
    }

    private String getUserAgent() {

        FMSApplication fmsApplication = FMSApplication.getInstance();
        String appName = fmsApplication.getAppId();
        String versionName = fmsApplication.getVersionName();
        int versionCode = fmsApplication.getVersionCode();
        // For example, appId "demo", versionName "1.2" and versionCode 5 give
        // "demo/android/1.2-5".
        return (appName + "/" + "android" + "/" + versionName + "-" + versionCode);
    }

    private Uri getTelemetryURL() {

        FMSApplication app = FMSApplication.getInstance();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(FMSWebservice.FMSWebserviceProtocol());
        builder.authority(FMSWebservice.FMSWebserviceHostname());
        builder.appendPath("telemetry");
        builder.appendPath(app.getAppId());
        builder.appendPath(String.valueOf(TELEMETRY_VERSION));
        builder.appendPath("submit");

        return builder.build();
    }

    private String getDbPath() {
        // mkdirs returns false when the directory already exists; the result is not checked, and
        // opening the database is where a real failure would show.
        File dbDirectory = new File(FMSApplication.getInstance().getFilesDir(), "db");
        dbDirectory.mkdirs();
        return new File(dbDirectory, DEV_TELEMETRY_DB_NAME).getAbsolutePath();
    }

    /**
     * Opens the database for writing and creates the master and session from it. On any exception
     * all three fields are reset to null, and addEntryToDB then treats the null session as the
     * signal to drop entries.
     */
    private void initHelper() {
        if (mHelper == null) {
            try {
                mHelper = new DBTelemetryMaster.DevOpenHelper(FMSApplication.appContext(), getDbPath(), null);
                SQLiteDatabase db = mHelper.getWritableDatabase();
                mDbTelemetryMaster = new DBTelemetryMaster(db);
                telemetrySession = mDbTelemetryMaster.newSession();
            }
            catch (Exception e) {
                mHelper = null;
                mDbTelemetryMaster = null;
                telemetrySession = null;
                e.printStackTrace();
            }


        }
    }

    public static void addEntry(String name) {
        // An empty map leads to the same result as null: an entry with no detail rows.
        addEntry(name, new LinkedHashMap<String, String>());
    }

    public static void addEntry(String name, String key, String value) {
        addEntry(name, null, key, value);
    }

    /**
     * Each top-level value is stored as its toString, so a nested object or array becomes its JSON
     * text. A key whose read throws is skipped and the rest are kept. details must not be null.
     */
    public static void addEntry(String name, JSONObject details) {
        Map<String, String> maps = new LinkedHashMap<String, String>();
        for (int i = 0; i < details.length(); i++) {
            try {
                String key = details.names().getString(i);
                maps.put(key, details.get(key).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        addEntry(name, null, maps);
    }

    public static void addEntry(String name, Map<String, String> details) {
        addEntry(name, null, details);

    }

    public static void addEntry(String name, String component) {
        addEntry(name, component, (Map<String, String>) null);
    }

    /**
     * The detail map is built only when both key and value are non-null; otherwise the entry is
     * stored with no details.
     */
    public static void addEntry(String name, String component, String key, String value) {

        Map<String, String> map = null;
        if (key != null && value != null) {
            map = new LinkedHashMap<String, String>();
            map.put(key, value);
        }

        addEntry(name, component, map);
    }

    public static void addEntry(String name, String component, Map<String, String> details) {
        getInstance().addEntryToDB(name, component, details);
    }

    /**
     * Each call starts its own thread, so rapid calls can write at the same time through the
     * shared session. Their rows are not guaranteed to land in call order.
     */
    private void addEntryToDB(final String name, final String component, final Map<String, String> details) {

        if (telemetrySession == null) return;
        new Thread() {
            @Override
            public void run() {

                // Items are looked up by name first, so each name is inserted at most once by this
                // path.
                FMSTelemetryItem item = telemetrySession.getFmsItemFactory().loadItemByName(name);

                if (item == null) {
                    item = new FMSTelemetryItem(name);
                    telemetrySession.getFmsItemFactory().insert(item);
                }

                if (component != null) {
                    FMSTelemetryComponent component1 = new FMSTelemetryComponent(component);

                    // Any Throwable from inserting the component is swallowed, so a component row
                    // that cannot be inserted never stops the entry from being stored.
                    try {
                       telemetrySession.getFmsComponetFactory().insert(component1);
                    }  catch (Throwable ignore) {
                    }

                }


                // The random UUID is the primary key, and detail rows refer to it. A null
                // component is stored as "".
                FMSTelemetryEntry entry = new FMSTelemetryEntry(UUID.randomUUID().toString(),
                        FMSDate.stringFromDate(new Date()), name,
                        component == null ? "": component);

                // The entry row is written before its details, so the identifier the details carry
                // already exists in the entry table.
                telemetrySession.getFmsEntryFactory().insert(entry);

                if (details != null && details.size() > 0) {
                    List<FMSTelemetryDetail> details1 = new ArrayList<FMSTelemetryDetail>();
                    // The map's iteration order sets the order of the detail rows; the
                    // LinkedHashMaps built above keep insertion order.
                    for (String k : details.keySet()) {
                        details1.add(new FMSTelemetryDetail(null, entry.getIdentifier(), k, details.get(k)));
                    }

                    // All detail rows of one entry are inserted in a single transaction.
                    telemetrySession.getFmsDetailsFactory().insertInTx(details1);

                }

                // Runs on this background thread after every write. Because the method is
                // synchronized, at most one upload runs at a time however many writer threads
                // exist.
                uploadTelemetry();
            }
        }.start();

    }

    private synchronized void uploadTelemetry() {

        // Every stored entry and its details are loaded on each call, even when the count stays
        // under the threshold and nothing is sent.
        List<FMSTelemetryEntry> list = telemetrySession.getFmsEntryFactory().loadAllWithDetails();

        // Sending needs at least 11 stored entries. With exactly 10 nothing happens until the next
        // write.
        if (list.size() > 10) {
            final Request.Builder builder = new Request.Builder()
                    .url(telemetryURL.toString())
                    .addHeader("User-Agent", userAgent)
                    .addHeader("CONNECTION", "keep-alive")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Accept","application/json");


            try {
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        this.telemetryDataForJSON(list));

                // If building the JSON throws, no body is set and the request keeps the builder's
                // default method.
                builder.put(body);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            final Request request = builder.build();

            OkHttpClient client = new OkHttpClient();
            int code = -1;
            Response response = null;
            String responseBodyJSON = null;
            try {
                response = client.newCall(request).execute();
                // A non-2xx response or a thrown exception leaves all entries stored, so the next
                // write tries them again.
                if (response != null && response.isSuccessful()) {

                    try {
                        responseBodyJSON = FMSUtils.stringFromInputStream(response.body().byteStream());
                        {
                            // An empty body counts as a failure. The return skips the delete,
                            // while the finally block still closes the response.
                            if (responseBodyJSON.length() == 0) {
                                throw new Exception("Empty response");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    code = response.code();

                    Log.i(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG + ": response code:" + code + "json result:" + responseBodyJSON);
                    // Only exactly 200 deletes; any other 2xx code keeps the entries for a later
                    // upload.
                    if (code == 200) {

                        // Only the entries in the uploaded list are deleted, so entries added by
                        // other threads during the request stay for the next batch.
                        telemetrySession.getFmsEntryFactory().delete(list);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (response != null) {
                    try {
                        // Closing the body frees the connection; errors while closing are ignored.
                        response.body().close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

    }

    /**
     * The payload is a single JSON object: the entries' own dictionaries under "telemetryEntries",
     * plus app, device and screen metadata collected at call time.
     */
    private String telemetryDataForJSON(List<FMSTelemetryEntry> list) throws JSONException {

        JSONArray array = new JSONArray();
        for (FMSTelemetryEntry item : list) {
            array.put(item.dictionaryForJSON());
        }

        FMSApplication app = FMSApplication.getInstance();
        String appName = app.getAppId();
        String versionName = app.getVersionName();
        int versionCode = app.getVersionCode();

        Resources resources = FMSApplication.appContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        JSONObject json = new JSONObject();
        json.put("version", TELEMETRY_VERSION);
        json.put("deviceOS", "Android");
        // A new random UUID is made on every call, so each upload gets its own uploadIdentifier.
        UUID device_id = UUID.randomUUID();
        json.put("uploadIdentifier", device_id);
        json.put("deviceModel", Build.MODEL);
        json.put("deviceSystemName", Build.MANUFACTURER);
        json.put("deviceSystemVersion", Build.VERSION.RELEASE);
        json.put("deviceUniqueIdentifier", FMSDevice.getSubscriptionId());

        // Sends the enum ordinal, so reordering the constants of the device class enum changes the
        // value the server receives.
        int mClass = FMSDevice.deviceClass().ordinal();

        json.put("deviceUserInterfaceIdiom", mClass);
        json.put("appIdentifier", appName);
        json.put("appName", this.appName);
        json.put("appMarketingVersion", versionName);
        json.put("appBuildNumber", String.valueOf(versionCode));
        json.put("date", FMSDate.stringFromDate(new Date()));
        json.put("telemetryEntries", array);
        // For example, a 1080 by 1920 screen gives "{1080, 1920}".
        json.put("screenResolution", "{" + metrics.widthPixels + ", " + metrics.heightPixels + "}");
        json.put("screenDensity", metrics.density);

        // The application can add its own data; it is sent as "customAppData" only when non-null.
        JSONObject info = app.getAdditionalTelemetryInformation();
        if (info != null) {
            json.put("customAppData", info);

        }

        String newEntry = "";
        newEntry += json.toString();

        Log.i("json:",newEntry);

        return newEntry;
    }


}
