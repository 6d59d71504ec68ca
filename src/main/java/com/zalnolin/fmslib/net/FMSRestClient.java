/*
 * Sends OkHttp requests either on a new background thread that reports to callbacks, or on the
 * calling thread with the Response returned. Both paths copy a response's Date header into
 * ApplicationPDB.serverDate, and each send creates its own OkHttpClient. The sender field holds
 * only the most recent asynchronous thread, so stopRequest can only interrupt that one. Static
 * helpers check connectivity, read streams and files into strings, and write strings to files.
 */
package com.zalnolin.fmslib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class FMSRestClient {

	FMSRestRequestAsynchronousSender sender;
	FMSRestRequestSynchronousSender senderSynch;

	/*
	 * Start request (Asynchronously)
	 */
	public void sendRequest(Request request, FMSRestRequestCallback callback) {

		// Replaces any earlier sender reference without stopping that thread.
		sender = new FMSRestRequestAsynchronousSender(request,callback);
		sender.start();
	}

	/*
	 * Start request (Asynchronously)
	 */
	public void sendRequest(Request request, FMSRestRequestCallback callback, FMSRestRequestErrorCallback errorCallback) {

		sender = new FMSRestRequestAsynchronousSender(request,callback,errorCallback);
		sender.start();
	}

	/*
	 * Stop request
	 */
	public void stopRequest() {
		// Interrupting does not stop execute directly. run checks the flag after execute returns,
		// and skips the callbacks when it is set.
		if (sender != null && sender.isAlive())
			sender.interrupt();
		
		sender = null;
	}

	/*
	 * Start request (Synchronously) and wait
	 */
	public Response sendRequestSync(Request request) {
		// Runs on the caller's thread and blocks until the response arrives. It returns null when
		// interrupted or on any exception.
		senderSynch = new FMSRestRequestSynchronousSender(request);
		return senderSynch.start();
	}

	private class FMSRestRequestAsynchronousSender extends Thread {

		private Request request;
		private FMSRestRequestCallback callback;
		private FMSRestRequestErrorCallback errorCallback = null;

		protected FMSRestRequestAsynchronousSender(Request r, FMSRestRequestCallback callb) {
			request = r;
			callback = callb;
		}

		protected FMSRestRequestAsynchronousSender(Request r, FMSRestRequestCallback callb, FMSRestRequestErrorCallback callbErr) {
			request = r;
			callback = callb;
			errorCallback = callbErr;
		}

		@Override
		public void run() {
			if (currentThread().isInterrupted()) {
				return;
			}

			try {
				OkHttpClient client = new OkHttpClient();
				Response response = client.newCall(request).execute();
				if (currentThread().isInterrupted()) {
					return;
				}

				// The callback receives the response whatever its HTTP status. Both callbacks run
				// on this background thread.
				if (response != null) {
					if (response.header("Date") != null ) {
						ApplicationPDB.serverDate = ApplicationPDB.convertDateFromServer(response.header("Date"));
					}
					callback.invoke(response);
				} else if ( errorCallback != null ){
					errorCallback.invoke("bad request");
				}

			} catch (Exception ex) {
				ex.printStackTrace();

				// With the two-argument sendRequest there is no error callback, so exceptions are
				// only printed.
				if ( errorCallback != null ){
					errorCallback.invoke(ex.getMessage());
				}
			}

		}

	}

	private class FMSRestRequestSynchronousSender {

		private Request request;

		protected FMSRestRequestSynchronousSender(Request r) {
			request = r;
		}

		public Response start() {

			if (Thread.currentThread().isInterrupted()) {
				return null;
			}

			try {
				OkHttpClient client = new OkHttpClient();
				Response response = client.newCall(request).execute();
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}

				if (response != null && response.header("Date") != null) {
					ApplicationPDB.serverDate = ApplicationPDB.convertDateFromServer(response.header("Date"));
				}

				return response;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

	}


	/**
	 * A null context or no active network gives false. Otherwise it returns whether the active
	 * network is connected or connecting.
	 */
	public static boolean isOnline(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		return netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Decodes UTF-8 in 1024-character chunks until read returns 0 or less. A null stream gives "".
	 * The stream is left open.
	 */
	public static String getJsonFromInputStream(InputStream inputStream) throws IOException {
		
		String jsonInputString = "";
		if (inputStream != null) {
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
			StringWriter stringWriter = new StringWriter();
			final int BUFFER_SIZE = 1024;
			char buffer[] = new char[BUFFER_SIZE];
			
			while (true) {
				final int count = inputStreamReader.read(buffer);
				if (count <= 0) {
					break;
				}
				stringWriter.write(buffer, 0, count);
			}
			jsonInputString = stringWriter.toString();
		}
		
		return jsonInputString;
	}
	

	/*
	 * Save json string to file
	 */
	public static void saveStringToFile(File file, String jsonString){
		// A failure in createNewFile is only printed, and FileWriter then tries to open the file
		// anyway.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// FileWriter without an append flag truncates the file, so any previous content is
		// replaced.
		try (FileWriter fwriter = new FileWriter(file)) {
			fwriter.append(jsonString);
			fwriter.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A newline is appended after every line, including the last one, so a file holding "a\r\nb"
	 * returns "a\nb\n". Any read error returns "" and discards the partial text.
	 */
	public static String getStringFromFile (File file) {

		StringBuilder text = new StringBuilder();

		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		}
		catch (IOException e) {
			return "";
		}
		return text.toString();
	}

}
