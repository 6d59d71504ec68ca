/*
 * Downloads an issue's PDF over HTTP with OkHttp into issuePath/uniqueid.pdf and reports the steps
 * to a DownloadFactory listener. run first removes any old copy, then makes a blocking request,
 * adding an Authorization-Token header when a token is set. It streams the body to disk in 1 KB
 * chunks and reports the maximum, periodic progress, and then either finish or error. The listener
 * can be swapped between events through setmDownloadChenged, and getDownloadFile lets the owner
 * delete the target file.
 */
package com.zalnolin.jreader.bll;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.JRIssue;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * Thread implementation 
 */
public class DownloadThreadRunnable implements Runnable {
	private JRIssue issue;
	private Context context;
	private DownloadFactory.OnDownloadChenged mDownloadChenged;
	private File downloadFile;
	private String mAuthToken = "";
	
	//////////////////////////////////////////////////////////////////////////
	public DownloadThreadRunnable(Context context,
			JRIssue issueUrl, DownloadFactory.OnDownloadChenged downloadChenged) {
		super();
		this.context = context;
		this.mDownloadChenged = downloadChenged;
		this.issue = issueUrl;
		// The target path is fixed here and matches the file that prepareToDownload deletes.
		downloadFile = new File(issue.getIssuePath(), issue.getUniqueid()
				+ ".pdf");
	}

	public File getDownloadFile() {
		return downloadFile;
	}

	public void setmDownloadChenged(DownloadFactory.OnDownloadChenged mDownloadChenged) {
		this.mDownloadChenged = mDownloadChenged;
	}

	//////////////////////////////////////////////////////////////////////////
	// return the issue url, or null if it is malformed
	private URL getUrlToDownload() {
		try {
			// A malformed URL gives null; the request built from it then fails inside the try
			// below.
			return new URL(issue.getIssueUrl());
		} catch (MalformedURLException e) {
		}

		return null;
	}

	//////////////////////////////////////////////////////////////////////////

	// Start Task Of Download File
	@Override
	public void run() {
		prepareToDownload();

		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		try {
			Log.i("Download url:", "" + getUrlToDownload());
			Request.Builder builder = new Request.Builder();
			builder.url(getUrlToDownload());
		

			// The header is added only for a non-empty token.
			if(mAuthToken.length() > 0)
				builder.addHeader("Authorization-Token", mAuthToken);
			
			Request request = builder.build();
			OkHttpClient client = new OkHttpClient();
			Response response = client.newCall(request).execute();

			if (response.isSuccessful()) {
				fos = new FileOutputStream(downloadFile);
				bis = new BufferedInputStream(response.body().byteStream());

				long contentLength = response.body().contentLength();

				if (mDownloadChenged != null) {
					mDownloadChenged.onDownloadSetMax(contentLength);
				}

				byte[] data = new byte[1024];
				int read = 0;
				int count = 0;

				// report progress about every 1% of the content
				float currentProgress = contentLength
						/ 100.0F;
				float tempData = currentProgress;

				while ((read = bis.read(data, 0, 1024)) >= 0) {

					fos.write(data, 0, read);
					count += read;

					if (tempData < count) {
						tempData += currentProgress;

						// The interrupt is checked only at progress points; on interrupt the
						// streams close and run returns with no callback, leaving the partial file
						// for stopDownload to delete.
						if (Thread.currentThread().isInterrupted()) {
							bis.close();
							fos.close();
							return;
						}

						if (mDownloadChenged != null) {
							mDownloadChenged.onDownloadSetProgress(count);
						}
					}
				}

				// Both streams close before the finish callback, so the file is complete when the
				// listener opens it.
				bis.close();
				fos.close();

				if (mDownloadChenged != null) {
					mDownloadChenged.onDownloadFinish(issue);
				}

			} else {
				// On an unsuccessful status the body is closed and the HTTP reason phrase becomes
				// the error; no output file is opened.
				FMSFile.closeQuietly(response.body());
				if (mDownloadChenged != null) {
					mDownloadChenged.onDownloadError(response.message());
				}
			}

		} catch (Exception e) {
			// Any exception during the request or the copy is reported as the same generic
			// message; a partly written file is removed, so it is not taken as cached.
			FMSFile.closeQuietly(bis);
			FMSFile.closeQuietly(fos);
			downloadFile.delete();
			if (mDownloadChenged != null) {
				mDownloadChenged.onDownloadError(context.getString(R.string.jreader_error_some_problem));
			}

			e.printStackTrace();
		}

	}

	private void prepareToDownload() {
		// Creates a directory named after the unique id next to the PDF, and deletes any earlier
		// PDF so a stale copy is not left in place.
		File bookDirectory = new File(issue.getIssuePath(), issue.getUniqueid() + "/");
		bookDirectory.mkdirs();

		File fileLocation = new File(issue.getIssuePath(), issue.getUniqueid() + ".pdf");
		fileLocation.delete();
	}

	public void setAuthToken(String authToken) {
		mAuthToken = authToken;
	}
}
