/*
 * Registers and unregisters the device with the push server over HTTP. register and unregister
 * post a JSON body from getRequestBodyJson to serverUrl plus "register" or "/unregister" through
 * post, which hands the request to OkhttpClientServerFactory with a ResponseListener. The
 * listeners parse the reply, update GCMRegistrar's registered-on-server flag and report every
 * outcome, including failures, through CommonUtilities.displayMessage. FMSGCMManager's background
 * task and FMSGCMIntentService.onRegistered call register; onUnregistered calls unregister only
 * when the device is marked registered on the server.
 */
package com.zalnolin.fmslib.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.google.android.gcm.GCMRegistrar;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Helper class used to register the device with the push notification server.
 */
public final class ServerUtilities {

	/**
	 * Method called on on register the device for server
	 * 
	 * Part of the interface between this system and the
	 * server that is set up to handle these push notifications.
	 * 
	 * @param context
	 * @param deviceToken
	 */
    @SuppressWarnings({"ThrowableInstanceNeverThrown", "deprecation"})
	public static boolean register(final Context context, String deviceToken) {
        FMSLog.i(ApplicationPDB.LOG_TAG + ": GCM registering device (regId = " + deviceToken + ")");

        // appendPath adds its own slash separator, so a base URL without a trailing slash still
        // gets a path segment of its own.
        Uri.Builder builder = Uri.parse(FMSGCMManager.getInstance().getGcmConfig().serverUrl).buildUpon();
        builder.appendPath("register");

        post(context, builder.build().toString(), deviceToken, new ResponseListener() {
            @Override
            public void onResponseReceivedSuccess(InputStream inputStream) {
                String json;
                try {
                    json = OkhttpClientServerFactory.getJsonFromInputStream(inputStream);
                    // An empty body counts as a failure: "Empty response" is broadcast and the
                    // flag is left unchanged.
                    if (json.length() == 0) {
                        throw new Exception("Empty response");
                    }
                } catch (Exception e) {
                    CommonUtilities.displayMessage(context, e.getMessage());
                    e.printStackTrace();
                    return;
                }


                try {
                    FMSLog.i("jObject: " + json);
                    JSONObject jObject = new JSONObject(json);
                    String result = jObject.getString("success");
                    // Only a "success" value of "1" marks the device registered and triggers a
                    // check for new notifications; any other value takes the error branch.
                    if (result.equals("1")) {
                        FMSNotifications.checkNew();
                        GCMRegistrar.setRegisteredOnServer(context, true);
                        String message = context.getString(R.string.server_registered);
                        CommonUtilities.displayMessage(context, message);
                    } else {
                        // There was an error
                    	JSONObject errorObject = jObject.getJSONObject("error");
                        GCMRegistrar.setRegisteredOnServer(context, false);
                        CommonUtilities.displayMessage(context, errorObject.getString("details"));
                    }
                } catch (Exception e) {
                    CommonUtilities.displayMessage(context, e.getMessage());
                    e.printStackTrace();
                }

            }

            @Override
            public void onResponseReceivedError(String responseBodyString) {
                CommonUtilities.displayMessage(context, responseBodyString);
            }
        });


		// Returns true once post returns; the server's answer is recorded only through
		// setRegisteredOnServer and the broadcast messages.
		return true;
	}

	/**
	 * Method called on unregister the device from server
	 */
	public static void unregister(final Context context, final String regId) {
		FMSLog.i(ApplicationPDB.LOG_TAG + ": unregistering device (regId = " + regId + ")");
		// The empty token passed below leaves "token" out of the request body.
		String serverUrl = FMSGCMManager.getInstance().getGcmConfig().serverUrl + "/unregister";
		post(context, serverUrl, "", new ResponseListener() {
            @Override
            public void onResponseReceivedSuccess(InputStream inputStream) {
                String json;
                try {
                    json = OkhttpClientServerFactory.getJsonFromInputStream(inputStream);
                    if (json.length() == 0) {
                        throw new Exception("Empty response");
                    }
                } catch (Exception e) {
                    CommonUtilities.displayMessage(context, e.getMessage());
                    e.printStackTrace();
                    return;
                }

                try {
                    JSONObject jObject = new JSONObject(json);
                    FMSLog.i("jObject: " + jObject.toString());

                    // Any reply that parses as JSON clears the flag; its fields are not checked.
                    GCMRegistrar.setRegisteredOnServer(context, false);
                    String message = context.getString(R.string.server_unregistered);
                    CommonUtilities.displayMessage(context, message);
                } catch (Exception e) {
                    CommonUtilities.displayMessage(context, e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseReceivedError(String responseBodyString) {
                CommonUtilities.displayMessage(context, responseBodyString);
            }
        });
	}

    /**
     * Sends the JSON body from getRequestBodyJson with JSON content headers; regId becomes the
     * body's token when it is non-empty.
     */
    private static void post(Context context, String endpoint, String regId, ResponseListener responseListener)
    {
        Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("X-Accept", "application/json")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        getRequestBodyJson(context, regId).toString()))
                .build();
        new OkhttpClientServerFactory().sendRequestSynch(request, responseListener);
    }

    public static JSONObject getRequestBodyJson(Context context, String deviceToken)
    {
        JSONObject jObject = new JSONObject();
        try {
        	// body: {device: {...}, container: {...}, token} with token only when present

            JSONObject clientObject = new JSONObject();
            JSONObject appObject = new JSONObject();
            clientObject.put("deviceid", FMSDevice.getSubscriptionId());
            clientObject.put("os", "androidos");
            clientObject.put("osversion", Build.VERSION.RELEASE);
            clientObject.put("model", Build.MODEL);
            clientObject.put("language", context.getResources().getConfiguration().locale.getLanguage());
            appObject.put("name",  context.getString(R.string.Brand_Name));
            // If the package lookup fails, the catch below returns the object as built so far;
            // since "device" and "container" are added after this point, that is an empty object.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appObject.put("version", info.versionName);
            appObject.put("build", Integer.toString(info.versionCode));
            appObject.put("features", "");
            JSONObject appData = FMSApplication.getInstance().getPushNotificationAppData();
            if (appData != null) {
            	// Extra application data is attached under "device" only when the application
            	// provides it.
            	clientObject.put("app-data", appData);
            } 
            jObject.put("device", clientObject);
            jObject.put("container", appObject);
            // Both a null and an empty token leave the key out, so unregister requests carry no
            // token.
            if (deviceToken != null && deviceToken.length() > 0) {
                jObject.put("token", deviceToken);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return jObject;
    }
}
