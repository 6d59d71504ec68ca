/*
 * Carries out the same netupdate exchange as the threaded request, but run calls sendRequestSynch
 * and returns as soon as that call returns, without polling isFinished. It chooses the request the
 * same way (GET without upload data or file, PUT with it), handles the response and sends
 * notifications along the same path, and the callbacks fill responseData or append to
 * downloadFile. errors and isFinished are plain fields with no synchronization.
 */
package com.zalnolin.mobl.netUpdate;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSTrace;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetupdateRequestSync implements ResponseListener {

	private UpdateProfile updateProfile;

	private String action;

	private Map<String, String> parameters;

	private String uploadFile;

	private String downloadFile;

	private byte[] uploadData;

	private byte[] responseData;
	
	private int totalDataSent;
	
	private int totalDataReceived;
	
	/**
	 * Collects failures from both callbacks; a request can end with entries here even after
	 * onResponseReceivedSuccess ran.
	 */
	private ArrayList<Exception> errors;
	
	private boolean isFinished;

	public NetupdateRequestSync(UpdateProfile updateProfile, String action,
			Map<String, String> parameters) {
		this.updateProfile = updateProfile;
		this.action = action;
		this.parameters = parameters;
		this.errors = new ArrayList<Exception>();
	}

	public URL getUrl() {
		return updateProfile.urlForRequest(action, parameters);
	}

	public ArrayList<Exception> getErrors() {
		return errors;
	}

	public UpdateProfile getUpdateProfile() {
		return updateProfile;
	}

	public String getAction() {
		return action;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public byte[] getUploadData() {
		return uploadData;
	}

	public void uploadData(byte[] uploadData) {
		this.uploadData = uploadData;
	}

	public String getUploadFile() {
		return uploadFile;
	}

	public void uploadFile(String uploadFile) {
		this.uploadFile = uploadFile;
	}

	public String getDownloadFile() {
		return downloadFile;
	}

	public void downloadFile(String downloadFile) {
		this.downloadFile = downloadFile;
	}

	public byte[] getResponseData() {
		return responseData;
	}
	
	public int getTotalDataSent() {
		return this.totalDataSent;
	}
	
	public int getTotalDataReceived() {
		return this.totalDataReceived;
	}

	public boolean getIsFinished() {
		return isFinished;
	}

	private void addError(Exception error) {
		errors.add(error);
	}

	public void run() {
		// Skips sending when the request was cancelled or has already finished.
		if(isFinished)
			return;
		FMSTrace.beginSection("NetupdateRequestSync.run");
		
		URL url = updateProfile.urlForRequest(action, parameters);
		String netUpdateVersion = updateProfile.getNetUpdateVersion();
        String deviceSoftwareVersion = updateProfile.getDeviceSoftwareVersion();
		if (uploadData == null && uploadFile == null) {
			// text request uses GET

			Request request = new Request.Builder()
				.url(url.toString())
				.header("User-Agent", "netupdate/" + netUpdateVersion + " (ANDROID/" + deviceSoftwareVersion + ")")
				.build();
			
			OkhttpClientServerFactory httpFactory = new OkhttpClientServerFactory();
			// No wait follows; whether the response has been handled when run returns depends on
			// sendRequestSynch calling back before it returns.
			httpFactory.sendRequestSynch(request, this);
		} else {
			// file upload request uses PUT

			try {
				// Loads uploadFile into uploadData only when no bytes were supplied; the buffer
				// size is file.length() cast to int.
				if (uploadData == null) {
					File file = new File(uploadFile);
					FileInputStream fis = new FileInputStream(file);
					uploadData = new byte[(int) file.length()];
					fis.read(uploadData);
					fis.close();
				}
			} catch (IOException ex) {
				// A failed file read is reported as a request error, which marks the request
				// finished, and run returns without sending.
				onResponseReceivedError(ex.toString());
				FMSTrace.endSection();
				return;
			}
			Request request = new Request.Builder()
				.url(url.toString())
				.header("User-Agent", "netupdate/" + netUpdateVersion + " (ANDROID/" + deviceSoftwareVersion + ")")
				.addHeader("Content-Type", "text/x-netupdate-request")
				.put(RequestBody.create(MEDIA_TYPE_MARKDOWN, uploadData))
				.build();
			// Only the PUT path sets totalDataSent, to the body length in bytes.
			if (uploadData!=null){
				totalDataSent = uploadData.length;
			}
			
			OkhttpClientServerFactory httpFactory = new OkhttpClientServerFactory();
			httpFactory.sendRequestSynch(request, this);
		}
		
		FMSTrace.endSection();
	}

	/**
	 * Only sets the flag, which takes effect at the start of run or between 128-byte reads in
	 * onResponseReceivedSuccess.
	 */
	public void cancel() {
		isFinished = true;
	}

	public void onResponseReceivedSuccess(InputStream in) {
		FMSTrace.beginSection("NetupdateRequestSync.onResponseReceivedSuccess");
		// When the request is already cancelled, the body is not read, yet the finished
		// notification below is still sent.
		if (!isFinished) {
			NotificationParam mp = new NotificationParam();
			mp.userInfo = new HashMap<String, Object>();
			mp.userInfo.put("response", "response");
			mp.obj = this;
			NUNotificationCenter.SendNotification(Notifications.NUNotificationNetupdateRequestResponseReceived,mp);
			
			if (in != null) {
				try {
					int rc = 0;
					byte[] buf = new byte[128];

					if (downloadFile == null) {
						
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						// Copies 128 bytes at a time until end of stream or cancellation; for
						// example, a 260-byte body arrives as 128, 128 and 4 bytes.
						while ((rc = in.read(buf)) > 0 && !isFinished) {

							os.write(buf, 0, rc);
							totalDataReceived += rc;
						}

						responseData = os.toByteArray();

					} else {
						
						
						// Append mode: repeated runs against the same downloadFile add to the file
						// rather than replace it.
						FileOutputStream os = new FileOutputStream(
								downloadFile, true);
						try {
							Log.i(FMSApplication.APP_LOG_TAG, "download file:"+downloadFile);
							while ((rc = in.read(buf)) > 0 && !isFinished) {
								os.write(buf, 0, rc);
								totalDataReceived += rc;
							}
						} finally {
							os.close();
						}
					}

				} catch (Exception ex) {
					// Failures while reading or writing are stored, not thrown, so callers must
					// check getErrors after run.
					addError(ex);
					ex.printStackTrace();
					ex.printStackTrace();
				}
			}
		}

		isFinished = true;
		
		NUNotificationCenter.SendNotification(Notifications.NUNotificationNetupdateRequestFinished,null);
		FMSTrace.endSection();

	}

	/**
	 * Publishes the failed notification with the error text under key "error", then records it as
	 * an Exception and marks the request finished.
	 */
	public void onResponseReceivedError(String error) {
		NotificationParam mp = new NotificationParam();
		mp.name = "NetupdateRequest";
		mp.userInfo = new HashMap<String, Object>();
		mp.userInfo.put("error", error);
		mp.obj = this;
		NUNotificationCenter.SendNotification(Notifications.NUNotificationNetupdateRequestFailed,mp);
		
		addError(new Exception(error));
		isFinished = true;
		
	}

	public static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");
}
