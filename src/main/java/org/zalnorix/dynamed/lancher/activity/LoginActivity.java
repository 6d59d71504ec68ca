/*
 * Shows the sign-in screen for users without a valid session. A WebView renders inline HTML on how
 * to get a login key, with a heading chosen by whether the session has an expiration date. onStart
 * skips the screen when the session is already valid, going to the update activity or to the
 * launcher tab activity depending on the last update time, then finishes. Taps on http or https
 * links are resolved on a background thread, where the Content-Type header picks the PDF reader or
 * the web component activity. The progress field holds one dialog that any thread can show or
 * close, and dismissing it stops the authentication network request.
 */
package org.zalnorix.dynamed.lancher.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.mobl.pdf.JReaderSimpleListActivity;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.zalvatec.absmodel.ui.activity.WebComponentActivity;
import org.zalvatec.abstractionmodule.R;
import org.zalnorix.dynamed.bll.membersOnly_SP_helper.AuthSession;
import org.zalnorix.dynamed.bll.membersOnly_SP_helper.AuthenticateNetworkManager;

public class LoginActivity extends FMSActivity {

	/**
	 * At most one dialog at a time: startDialog replaces it and CloseProgressDialog clears it,
	 * both on the UI thread.
	 */
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		// Format template with three %s slots filled in order: top image URL, bold heading text,
		// then the image inside the link.
		String html = 
				"<div style=\"" +
				"width: 300px;" +
				"\theight: 450px;" +
				"font-family: 'Helvetica';" +
				"text-align: center; font-size: 16;" +
				"\tposition: absolute;" +
				"\t\ttop:0;" +
				"\t\tbottom: 0;" +
				"\t\tleft: 0;" +
				"\t\tright: 0;" +
				"\t\tmargin: auto;" +
				"\"" +
				">" +
				"<img src=\"%s\" width=\"275\" />" +
				"<br/>" +
				"<br/>" +
				"<br/>" +
				"<b>%s</b>" +
				"<br/>" +
				"<br/>" +
				"Access DynaMed from within your institution, and select the Request Remote Access link to email yourself a login key.<br/><br/>" +
				"For more information, click the link below.<br/>" +
				"<br/>" +
				"<br/>" +
				"<a href=\"https://mobile-access.example/access/mobile/\"><img src=\"%s\" width=\"200\"/></a><br/>" +
				"</div> ";
		
		webView.loadDataWithBaseURL(
				null, 
				String.format(
						html, 
						"file:///android_res/drawable/splash_screen_dim.9.png",
						AuthSession.getInstance(this).getExpirationDate() != null?"Your DynaMed login key has expired.":"Accessing DynaMed is easy!",
						"file:///android_res/drawable/dynamed_button_access.png"),
						"text/html", "UTF8", null);
		
		webView.setScrollContainer(false);
		
		
		@SuppressWarnings("deprecation")
		WebViewClient alv = new DocumentWebViewClient();
		// This client replaces the one set above, so every link tap goes through
		// DocumentWebViewClient.
		webView.setWebViewClient(alv);
		
	}
	
	
	
	@Override
	protected void onStart() {
		// With a valid session the page is skipped: the target config decides from the last update
		// time whether the update activity must run before the launcher.
		if (AuthSession.getInstance(this).isValid(this)) {
			ReminderManager reminderManager = ReminderManager.getInstance(this);
			long lastUpdatesTime = reminderManager.getLastUpdatesTime();
			BaseTargetFactory instance = BaseTargetFactory.getInstance();
			boolean needToBoot = instance.getTargetConfig().isNeedToBootUpdateActivity(lastUpdatesTime);
			if (needToBoot) 
				startUpdateActivity();
			else startLauncherActivity();
		}
		
		
		super.onStart();
	}
	
	private void startUpdateActivity() {
		Bundle b = new Bundle();
		// The bundle carries startLauncherInNewTask=true; SplashScreenActivity passes false for
		// the same key.
		b.putBoolean("startLauncherInNewTask", true);
		BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startUpdateActivity(getApplicationContext(),b);
		finish();
	}
	
	private void startLauncherActivity() {
		// Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required; finishing
		// afterwards keeps Back from returning to this page.
		Intent intent = new Intent(getApplicationContext(), LancherTabActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(0x00020000);
		getApplicationContext().startActivity(intent);
		finish();
	}
	

	protected void startDialog() {

		// Built inside runOnUiThread so it can be called from a worker thread; any earlier dialog
		// is dismissed first so only one shows.
		runOnUiThread(new Runnable() {
			public void run() {
				if (progress != null) {
					progress.dismiss();
				}
				progress = new ProgressDialog(LoginActivity.this);
				progress.setMessage("Loading...");
				progress.setCancelable(false);
				progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismissing the dialog stops the shared network client's request when one
						// exists.
						if (AuthenticateNetworkManager.netWorkClient != null)
							AuthenticateNetworkManager.netWorkClient.stopRequest();
					}
				});
				progress.show();
			}
		});
	}

	private void CloseProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progress != null && progress.isShowing())
					progress.dismiss();

				// Clearing the field lets the next startDialog build a fresh dialog.
				progress = null;

			}
		});
	}
	
	
	@SuppressWarnings({ "deprecation", "unused" })
	private class DocumentWebViewClient extends WebViewClient  {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url_to_load) {
			
			// Every URL returns true, so the WebView never loads anything itself; only http and
			// https links get any further handling.
			if (url_to_load.startsWith("http:") || url_to_load.startsWith("https:")) {
				  // Network calls cannot run on the UI thread, so the header check runs on a new
				  // thread and its result returns through runOnUiThread.
				  new Thread(new Runnable() {
					@Override
					public void run() {
						URL url;
						try {
							url = new URL(url_to_load);
							  final HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
	
						      // Make sure that we don't follow redirects.
						      urlConnection.setInstanceFollowRedirects(false);
						      // getHeaderField sends the request; with redirects off, a redirect
						      // response's own Content-Type is read, not that of its target.
						      final String contentType = urlConnection.getHeaderField("Content-Type");
						      urlConnection.disconnect();
	
						      runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A type ending in "/pdf", e.g. "application/pdf", opens the
									// PDF reader with the URL and this activity's title; a null or
									// any other type opens WebComponentActivity with a slide-up
									// animation.
									if (contentType != null ? contentType.endsWith("/pdf") : false) {
									      Intent i = new Intent(getApplicationContext(), JReaderSimpleListActivity.class);
									      i.putExtra("url", url_to_load.toString());
									      i.putExtra("title", getTitle().toString());
									      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
									      
										getApplicationContext().startActivity(i);
									    }
									    else {
									    	Intent i = new Intent(LoginActivity.this, WebComponentActivity.class);
										    i.putExtra("urlToShow", url_to_load.toString());
										    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										    startActivity(i);
										    overridePendingTransition(R.anim.bottom_to_top, org.zalvatec.component.vreader.R.anim.hold);
									    }
									
								}
							});
						} catch (MalformedURLException e) {
							// A malformed URL or an I/O failure is only printed, and no activity
							// opens for that tap.
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			else {
				return true;
			}
			return true;
		}
	}

}
