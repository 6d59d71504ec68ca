/*
 * Builds an OkHttp POST whose JSON body combines feedback, application information, device
 * information, details and a session identifier. A helper reads a request's body back as UTF-8
 * text. getInstance keeps one instance, and the stored Context is not read by the methods here.
 */
package com.zalnolin.fmslib.net;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.net.feedback.ApplicationInfo;
import com.zalnolin.fmslib.net.feedback.Device;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackV2;
import com.zalnolin.fmslib.net.feedback.FeedbackDetailsV2;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class FMSFeedbackRequestV2 {
	private Context mContext;
	private static FMSFeedbackRequestV2 instance;
	public static FMSFeedbackRequestV2 getInstance(Context context) {
		if (null == instance) {
			instance = new FMSFeedbackRequestV2(context);
		}
		return instance;
	}
	
	/**
	 * Writes a rebuilt copy of the request's body into an okio Buffer and reads it back as UTF-8.
	 * An IOException returns "did not work". The request must have a body.
	 */
	public static String bodyToString(final Request request){

	    try {
	        final Request copy = request.newBuilder().build();
	        final Buffer buffer = new Buffer();
	        copy.body().writeTo(buffer);
	        return buffer.readUtf8();
	    } catch (final IOException e) {
	        return "did not work";
	    }
	}
	
	
	public FMSFeedbackRequestV2(Context context){
		this.mContext = context;
	}
	
	public Request getACOGFeedbackRequest(String url,String sessionId,
	                                 FMSFeedbackV2 feedback, FeedbackDetailsV2 details,
	                                 ApplicationInfo applicationInfo, Device device) {
	    JSONObject jsonBody = new JSONObject();
		// If a JSONException occurs, the keys not yet added are missing. The request is still
		// built with that partial body.
		try {
			jsonBody.put("feedback",feedback.getAsJson());
			jsonBody.put("application-information",applicationInfo.getAsJson());
			jsonBody.put("device-information",device.getAsJson());
			jsonBody.put("details",details.getAsJson());
			jsonBody.put("session-identifier",sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    // Logs only the number of keys, which is 5 when every put succeeds.
	    Log.d("test","fms body keys : "+jsonBody.length());
	    return new Request.Builder().url(url)
		    .addHeader("Content-Type", "application/json")
	        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
			        jsonBody.toString())).build();


	}
}
