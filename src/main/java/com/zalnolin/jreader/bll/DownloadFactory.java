/*
 * Asks the user to confirm an issue's PDF download and then runs it on a background thread,
 * passing events to one listener. startDownload shows a two-button dialog with the size in MB. On
 * confirmation it calls startDownloadShortly, which checks connectivity, builds a
 * DownloadThreadRunnable with the current listener and token, and starts it on a new thread. The
 * listener and token live in fields that are read when a download starts, so setHeaderAuthToken
 * must be called before startDownloadShortly. stopDownload interrupts the live thread and deletes
 * that runnable's target file.
 */
package com.zalnolin.jreader.bll;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.JRIssue;

import java.io.File;

public class DownloadFactory {
	//////////////////////////////////////////////////////////////////////////
	// Check if NET work is availbale
	private static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network means offline; a network that is still connecting already counts as
		// online.
		if (netInfo == null)
			return false;
		return netInfo.isConnectedOrConnecting();
	}

	//////////////////////////////////////////////////////////////////////////
	/*
	 * Callback interface which is used to report download events:
	 * start, progress, maximum, finish and error.
	 */
	public interface OnDownloadChenged {
		void onDownloadStart();
		void onDownloadSetProgress(int progressValue);
		void onDownloadSetMax(long ProgressValue);
		void onDownloadFinish(JRIssue issue);
		void onDownloadError(String errorMessage);
	}

	/**
	 * Handed to each new runnable; it may be null, so every call site checks it before calling.
	 */
	private OnDownloadChenged mDownloadChenged;
	private Thread downloadThread;
	/**
	 * The last runnable started, kept so a new listener can reach it and stopDownload can find its
	 * file.
	 */
	private DownloadThreadRunnable downloadRunnable;

	public OnDownloadChenged getmDownloadChenged() {
		return mDownloadChenged;
	}

	public void setDownloadChenged(OnDownloadChenged mDownloadChenged) {
		this.mDownloadChenged = mDownloadChenged;
		// If a download was started, the new listener is pushed into that runnable as well, so its
		// later events reach the current listener.
		if (downloadRunnable != null) {
			downloadRunnable.setmDownloadChenged(mDownloadChenged);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	/**
	 * Show dialog which informs the user about the size of the future file
	 * and starts the download with startDownloadShortly on confirmation
	 * 
	 * @param context
	 *            - current context e.g.: MainActivity.this
	 * @param issue
	 *            - Object of JRIssue, which provides download size, url
	 *            address and pdf id
	 */
	public void startDownload(final Context context, final JRIssue issue) {
		float downloadSize = issue.getDownloadSize(); // in KB
		final Dialog dialog = new Dialog(context, R.style.DialogStyle);
		dialog.setTitle(context.getString(R.string.jreader_installation_req));
		dialog.setContentView(R.layout.jreader_twobtn_dialog);

		TextView errorMsg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		errorMsg.setGravity(Gravity.CENTER);
		// The size is in KB and is divided by 1024 for display, e.g. 5120 KB shows as "5.00 MB."
		errorMsg.setText(context
				.getString(R.string.jreader_installation_req_msg)
				+ " "
				+ String.format("%.2f", (downloadSize / 1024)) + " MB.");

		Button dialogButtonYes = (Button) dialog
				.findViewById(R.id.dialog_Button_yes);
		Button dialogButtonNo = (Button) dialog
				.findViewById(R.id.dialog_Button_no);

		dialogButtonYes.setText(context.getString(R.string.jreader_dialog_install));
		dialogButtonNo.setText(context.getString(R.string.jreader_dialog_donotinstall));

		dialogButtonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownloadShortly(context, issue);
				dialog.dismiss();
			}
		});

		dialogButtonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Cancelling, like pressing No, only closes the dialog and starts nothing.
		dialog.setOnCancelListener(new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void startDownloadShortly(Context context, final JRIssue issue) {
		if (isOnline(context)) {
			// The runnable checks the interrupt flag only at its progress points, so an earlier
			// download stops at its next check rather than at once.
			if (downloadThread != null)
				downloadThread.interrupt();

			// onDownloadStart runs on the caller's thread, before the worker thread exists.
			if (mDownloadChenged != null) 
				mDownloadChenged.onDownloadStart();

			downloadRunnable = new DownloadThreadRunnable(context, issue,	mDownloadChenged);
			
			// The token is passed only when non-empty; the runnable's own default is empty, which
			// sends no header.
			if(mAuthToken != null && mAuthToken.length() > 0)
				downloadRunnable.setAuthToken(mAuthToken);
			
			downloadThread = new Thread(downloadRunnable, "DownloadThread");
			downloadThread.start();
		} else {
			// When offline no thread is created, and the error is reported at once on the caller's
			// thread.
			if (mDownloadChenged != null) {
				mDownloadChenged.onDownloadError(context.getString(R.string.jreader_error_connection));
			}
		}
	}

	public void stopDownload() {
		// Acts only on a thread that is still running; the file comes from the runnable started
		// last.
		if ((downloadThread != null) && (downloadThread.isAlive()) ) {
			Log.i(this.getClass().getSimpleName() + "stopDownload() ", "stopDownload");
			downloadThread.interrupt();
			File file = downloadRunnable.getDownloadFile();
			file.delete();
		}
	}
	
	/**
	 * Empty by default, which means no authorization header is sent.
	 */
	private String mAuthToken ="";
	// define token as header for request
	public void setHeaderAuthToken(String authToken)
	{
		mAuthToken = authToken;
	}
}
