/*
 * UI helpers for PDF issues: opening a renderer for a path, printing through the Android print
 * framework, sending a feedback email with an optional attachment, showing an error dialog, and
 * running a download behind a progress dialog. startDownloadShortly installs a DownloadFactory
 * listener that posts each event to the UI thread of mContext, which must therefore be an
 * Activity. It calls iOnDownloadFinished once the file is complete. onActivityResult updates rows
 * of printPartDialog, so that dialog must be set before a PRINT_ACTIVITY result arrives.
 */
package com.zalnolin.jreader.bll;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.jreader.pdf.PDFRenderManager;

import java.io.File;

public class PdfHelper {
	private static String TAG = "PDFHelper";
	private Context mContext;
	private boolean withAnnotations = false;

	public PdfHelper(Context context) {
		mContext = context;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PDFRenderManager getPdfCore(String path) {
		PDFRenderManager mSampleCore = null;
		Uri uri = Uri.parse(path);

		try {
			mSampleCore = new PDFRenderManager(Uri.decode(uri.getEncodedPath()));
		} catch (Exception e) {
			Log.e(TAG, "get core failed", e);
		}
		return mSampleCore;
	}

	// PRINT part ---------------------------------------------------------
	
	private static final int MAXPDF_TRANSMISSION_SIZE = 1000;
	private static final String PAGES_UNAVAILABLE_TO_PRINT = "Unavailable";
	
	/**
	 * The request code that onActivityResult matches.
	 */
	protected static int PRINT_ACTIVITY = 8576;
	protected Dialog printPartDialog;
	protected String title = "Document";

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void startPrintSettings(String path) {
		createWebPrintJobWithPrintFramework(path);
	}

	// mark the printed part as done in the print dialog
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == PRINT_ACTIVITY) {

			// printPartDialog must be non-null here whenever this request code comes back.
			if (printPartDialog.isShowing()) {
				// -1 stands for no result; e.g. a result of 3 disables the button in the row whose
				// tag is "3". Every row tag must parse as an integer.
				int result = -1;
				if(data != null && data.getExtras() != null)
					result = data.getIntExtra("result", -1);
				
				LinearLayout list = (LinearLayout) printPartDialog.findViewById(R.id.print_layout_container);
				if(result != -1){
					for(int i = 0 ; i < list.getChildCount() ; i++){ 
						View child = list.getChildAt(i); 
						if(Integer.parseInt(child.getTag().toString()) == result){
							Button btn = (Button) child.findViewById(R.id.print_btn);
							btn.setText(mContext.getString(R.string.print_done));
							btn.setEnabled(false);
						}
					}
				}
			}

		}

	}
	
	@TargetApi(19)
	public void createWebPrintJobWithPrintFramework(final String path) {
		String jobName;

		// The job name is always the title field, "Document" unless a subclass changes it.
		jobName = this.title;


		PrintDocumentAdapter pda = new SimplePrintPDFAdapter(path, jobName);

	    // Create a print job with name and adapter instance
	    PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
	    // No preset print attributes are passed, so the print framework's own settings dialog
	    // supplies them.
	    printManager.print(jobName, pda, null);

	}

	// FEEDBACK part -----------------------------------

	public static void sendFeedBack(Context context, String subject, String message, String fpaLocation, String userEMail) {
		try { 
			Intent email = new Intent(Intent.ACTION_SEND); 
			email.setType("text/plain");
			email.putExtra(Intent.EXTRA_SUBJECT, subject); 

			// Both strings must be non-null; an empty one is skipped. The attachment is exposed
			// through the FileProvider authority from resources, with a read grant so the chosen
			// mail app can open it.
			if(fpaLocation.length() > 0){
				email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getResources().getString(R.string.share_fileprovider), new File(fpaLocation)));
				email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			if(userEMail.length() > 0)
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{userEMail});  
			
			email.putExtra(Intent.EXTRA_TEXT, message);
			// Any exception, for example no activity able to handle the intent, is printed and
			// swallowed.
			context.startActivity(Intent.createChooser(email, context.getString(R.string.device_choose_email_client))); 
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	// Download file stuff -------------------------------

	private ProgressDialog dialogProcessing;
	
	public void startDownloadShortly( final JRIssue issue, final iOnDownloadFinished finished){
		
		// Each call creates its own dialog and factory; this class does not keep the factory
		// afterwards.
		final ProgressDialog mProgressDialogDownload = new ProgressDialog(mContext);
		DownloadFactory downloadFactory = new DownloadFactory();

		downloadFactory.setDownloadChenged(
				new DownloadFactory.OnDownloadChenged() {

					@Override public void onDownloadStart() {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@SuppressLint("NewApi")
							public void run() {

								mProgressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								mProgressDialogDownload.setMessage(mContext.getString(R.string.jreader_dialog_downloading));
								mProgressDialogDownload.setCancelable(false);
								mProgressDialogDownload.setIndeterminate(false);
								mProgressDialogDownload.show();
								// An empty number format hides the numeric counter beside the bar.
								mProgressDialogDownload.setProgressNumberFormat("");
								
							}
						});
					}

					@Override
					public void onDownloadSetProgress(final int value) {
						if (mContext != null) {
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressDialogDownload.setProgress(value);

								}
							});
						}
					}

					@Override
					public void onDownloadSetMax(final long max) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressDialogDownload.setIndeterminate(false);
								// The byte length is cast to int; progress values are byte counts
								// on the same scale.
								mProgressDialogDownload.setMax((int) max);
							}
						});
					}

					@Override
					public void onDownloadFinish(final JRIssue issue) {
						if (mContext != null) {
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The bar is filled and dismissed before the finished
									// callback, which also runs on the UI thread.
									mProgressDialogDownload.setProgress(mProgressDialogDownload.getMax());
									mProgressDialogDownload.dismiss();
									
									if(finished != null)
										finished.onFinished(issue);
									
								}
							});
						}
					}

					@Override
					public void onDownloadError(final String error) {
						if (mContext != null) {
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// An error only closes the dialog; its message is not shown.
									mProgressDialogDownload.dismiss();
								}
							});
						}
					}
				}
				);

		// When offline only onDownloadError fires, so the dialog is dismissed without ever having
		// been shown.
		downloadFactory.startDownloadShortly(mContext, issue);
	}
	
	public static void showErrorWindow(Context context, String msg, String close) {
		// A one-button dialog whose button cancels it; the message and the button label come from
		// the caller.
		final Dialog dialog = new Dialog(context, R.style.DialogStyle);
		dialog.setContentView(R.layout.fpa_one_btn_dialog);
		dialog.setTitle(R.string.dialog_title_error);

		TextView errorMsg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
		errorMsg.setText(msg);

		Button dialogButton = (Button) dialog.findViewById(R.id.dialog_Button_close);
		dialogButton.setText(close);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}
	
	// interface:
	
	public interface iOnDownloadFinished{
		void onFinished(JRIssue issue);
	}

}
