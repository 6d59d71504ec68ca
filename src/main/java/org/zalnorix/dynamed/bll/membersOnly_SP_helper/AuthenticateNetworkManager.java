/*
 * Sends authentication requests through one static OkhttpClientServerFactory and turns the JSON
 * reply into AuthenticationPostBack callbacks. authenticateByRequest stops any earlier client
 * before starting a new one, so only the latest request is meant to report. An offline device gets
 * an immediate connection error instead. The two builders create POST requests by appending an
 * endpoint path to a base URL: one sends form fields with credentials and device and app details,
 * the other sends an empty JSON object. Callbacks run on whatever thread the listener is invoked
 * on, and AuthSession re-posts them to its Handler.
 */
package org.zalnorix.dynamed.bll.membersOnly_SP_helper;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.utils.ApplicationVersionController;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;

import org.json.JSONObject;
import org.zalvatec.abstractionmodule.R;

public class AuthenticateNetworkManager {
    /**
     * Holds the most recent client; it is replaced on each online call and stopped at the start of
     * the next call.
     */
    public static OkhttpClientServerFactory netWorkClient;

    public static void authenticateByRequest(final Context context, final Request request, final AuthSession.AuthenticationPostBack postback) {
        if(netWorkClient != null){
            netWorkClient.stopRequest();
        }
        if (OkhttpClientServerFactory.isOnline(context)) {
            netWorkClient = new OkhttpClientServerFactory();
            netWorkClient.sendRequest(request, new ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream input) {
                    // If the delivering thread has been interrupted, the response is dropped
                    // without any callback.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    String json;
                    try {
                        json = OkhttpClientServerFactory.getJsonFromInputStream(input);
                        // An empty body is turned into an exception, so it reaches the postback
                        // with an empty title and the message "Empty response", the same way a
                        // read failure does.
                        if (json.length() == 0) {
                            throw new Exception("Empty response");
                        }
                    } catch (Exception e) {
                        if (postback != null) {
                            postback.authenticationError("", e.getMessage());
                        }
                        e.printStackTrace();
                        return;
                    }
                    try {
                        Log.i(FMSApplication.APP_LOG_TAG, "json resalt: obj" + json);
                        JSONObject obj = new JSONObject(json);
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        // The reply must carry an integer "success": 1 passes the whole object on,
                        // and any other value reports error.description. A missing key or
                        // malformed JSON falls into the catch and becomes a generic message.
                        int success = obj.getInt("success");
                        if (success == 1) {
                            postback.authenticationSuccess(obj);
                        } else if (postback != null) {
                            JSONObject error = obj.getJSONObject("error");
                            String errorMsg = error.getString("description");
                            postback.authenticationError("Authentication Failed", errorMsg);
                        }
                    } catch (Exception e) {
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        e.printStackTrace();
                        if (postback != null) {
                            postback.authenticationError("Authentication Failed", "The server returned an error");
                        }
                    }
                }
                @Override
                public void onResponseReceivedError(String errorMsg) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    if (postback != null) {
                        postback.authenticationError("Authentication Failed", errorMsg);
                    }
                }
            });
        } else {
            if (postback != null) {
                // With no network, the connection error is reported synchronously and no client is
                // created.
                postback.authenticationError("", context.getString(R.string.error_connection));
            }
        }
    }

    /**
     * Sends the subscription id, account id, password, locale language code (for example "en"), OS
     * tag, build commit and version name. restUrl is concatenated with no separator, so it needs
     * its trailing slash.
     */
    public static Request getOkhttpRequestAuthenticateByCredential(Context ctx, String restUrl, String custid, String pass) {
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        RequestBody body = formEncodingBuilder.add("subscription_id", FMSDevice.getSubscriptionId()).add("account_id", custid).add("password", pass).add("lang", ctx.getResources().getConfiguration().locale.getLanguage()).add("os", "androidos").add("git_commitid", BaseTargetFactory.getInstance().getTargetConfig().getApp_commit()).add("app_version", ApplicationVersionController.getInstance().getCurrentVersionName()).build();
        return new Request.Builder().url(restUrl + "authenticate-account").post(body).build();
    }

    /**
     * Posts "{}" with JSON content and accept headers to restUrl followed by "ip".
     */
    public static Request getOkhttpRequestAuthenticateByIP(String restUrl) {
        JSONObject obj = new JSONObject();
        return new Request.Builder().url(restUrl + "ip").header("Accept", "application/json").addHeader("Content-Type", "application/json; charset=UTF-8").addHeader("CONNECTION", "keep-alive").addHeader("X-Accept",
                "application/json").post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), obj.toString())).build();
    }
}
