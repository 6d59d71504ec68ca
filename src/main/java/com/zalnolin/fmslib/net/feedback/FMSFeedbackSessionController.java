/*
 * Submits user feedback to the feedback webservice as a JSON POST and reports the outcome through
 * a callback. Each controller generates one random session identifier at construction and attaches
 * it to every request it sends. sendFeedback does all its work on a new thread: it wraps the
 * feedback in the common request payload, posts it to the submit path under baseURL, and hands
 * either the parsed server reply or a preset failure payload to the completion.
 */
package com.zalnolin.fmslib.net.feedback;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceEnvironment;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class FMSFeedbackSessionController {
    private String sessionIdentifier;
    private FMSWebserviceEnvironment environment;

    public FMSFeedbackSessionController(FMSWebserviceEnvironment environment) {
        // A new UUID per controller, so all feedback sent through the same instance shares one
        // session identifier.
        this.sessionIdentifier = java.util.UUID.randomUUID().toString();
        this.environment = environment;
    }

    private android.net.Uri baseURL() {
        String appId = com.zalnolin.fmslib.FMSApplication.getInstance().getAppId();
        android.net.Uri.Builder builder = new android.net.Uri.Builder();
        builder.scheme(com.zalnolin.fmslib.net.webservice.FMSWebservice.FMSWebserviceProtocol());
        builder.authority(com.zalnolin.fmslib.net.webservice.FMSWebservice.FMSWebserviceHostname());
        builder.appendPath("miscellaneous");
        builder.appendPath("feedback");
        builder.appendPath(appId);
        builder.appendPath("3");

        return builder.build();
    }

    public static interface FMSFeedbackSessionControllerCompletion {

        public void completion(@NotNull FMSWebserviceCommonResponsePayload responsePayload);
    }

    /**
     * Handler has a single abstract method, so it can be supplied as a lambda; its default
     * completion forwards to handler.
     */
    public static interface Handler extends FMSFeedbackSessionControllerCompletion {

        public void handler(@NotNull FMSWebserviceCommonResponsePayload responsePayload);

        @Override
        default void completion(@NotNull FMSWebserviceCommonResponsePayload responsePayload) {
            handler(responsePayload);
        }
    }

    public void sendFeedback(final FMSFeedback feedback, @NotNull FMSFeedbackSessionControllerCompletion completion) {
        new Thread( () -> {
            FMSFeedbackRequest request = new FMSFeedbackRequest();
            request.sessionIdentifier = sessionIdentifier;
            // Fills in a missing type on the caller's own feedback object, so the change remains
            // visible to the caller afterwards.
            if(feedback.type==null)
                feedback.type = "default";
            //Make sure the feedback has a type
            request.feedback = feedback;

            FMSWebserviceCommonRequestPayload requestPayload = new FMSWebserviceCommonRequestPayload(environment);
            requestPayload.request = request;

            android.net.Uri.Builder uriBuilder = baseURL().buildUpon();
            uriBuilder.appendPath("submit");



            String url = uriBuilder.build().toString();



            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .addHeader("Content-Type", "application/json; charset=UTF-8")
                    .addHeader("CONNECTION", "keep-alive")
                    .addHeader("X-Accept", "application/json");

            Gson gson = new Gson();
            String bodyString = gson.toJson(requestPayload);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(JSON, bodyString);
            builder.post(requestBody);
            Request request2 = builder.build();

            OkHttpClient okHttpClient = new OkHttpClient();
            // Starts as a failure carrying localized unknown-error text. It is replaced only when
            // the server answers with a 2xx status and a readable body, so network errors,
            // exceptions and non-2xx replies all reach the completion with this payload.
            FMSWebserviceCommonResponsePayload responsePayload = new FMSWebserviceCommonResponsePayload();
            responsePayload.success = false;
            responsePayload.error = new FMSWebserviceCommonResponsePayload.Error();

            FMSApplication app = FMSApplication.getInstance();
            responsePayload.error.type = app.getString(R.string.fms_feedback_unknown_error_type);
            responsePayload.error.details = app.getString(R.string.fms_feedback_unknown_error_details);
            responsePayload.error.description = app.getString(R.string.fms_feedback_unknown_error_description);

            try {
                Response response2 = okHttpClient.newCall(request2).execute();
                if(response2 != null && response2.isSuccessful()) {
                    ResponseBody responseBody = response2.body();
                    if (responseBody != null) {
                        InputStream inputStream = responseBody.byteStream();
                        if (inputStream != null) {
                            String responseString = FMSUtils.stringFromInputStream(inputStream);
                            Log.v("response", responseString);
                            // The server's JSON replaces the preset payload entirely, so success
                            // and error now come from the response.
                            responsePayload = gson.fromJson(responseString, FMSWebserviceCommonResponsePayload.class);
                        }
                    }
                } else if (response2 != null && response2.body() != null) {
                    response2.body().close();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            // Invoked after the try block on the worker thread, not the main thread, so any UI
            // work in the completion must be posted to the main thread.
            completion.completion(responsePayload);
        }).start();


    }
}
