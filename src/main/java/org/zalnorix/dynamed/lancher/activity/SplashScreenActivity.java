package org.zalnorix.dynamed.lancher.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.xml.plist.util.Stringer;
import com.zalnolin.mobl.pdf.JReaderSimpleListActivity;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.DialogHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;
import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;
import org.zalvatec.component.vreader.R;
import org.zalnorix.dynamed.bll.membersOnly_SP_helper.AuthSession;

/**
 * Start screen. It runs first-run work, then shows terms if required, then either signs in with a
 * token from the launch URI or checks the stored session. It ends by opening login, update or
 * launcher.
 */
public class SplashScreenActivity extends BaseAppletActivity {

	private FirstRunAsynkTask firstRunAsynkTask;
	private Dialog dialogBoxTOS;
	
	private TextView textViewStatus;

	public boolean isDialogTOSShow = false;
	private String dataString;
	AuthSession authSession;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lancher_loading);
		AuthSession.getInstance(this).getHandler();
		
		final Intent intent = getIntent();
		dataString = intent.getDataString();
		
		// A launch that is not the task root and carries no data is a repeat launch and is
		// dropped. A launch with data continues even when it is not the root.
		if (!this.isTaskRoot() && (dataString == null || dataString.length() == 0)) { // Second time run
		    // If not root, skip process for old instance
		    finish();
		    return;
		}
		
		ApplicationPDB.configActivity(this);
		
		ApplicationPDB.getInstance(this);
		
		authSession = AuthSession.getInstance(getApplicationContext());
		textViewStatus = (TextView)findViewById(R.id.TextViewStatus);

		// First-run work needs mounted external storage. Without it only the message is shown and
		// the flow stops here.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Guards against starting the task twice or while the terms dialog is open.
			if ((dialogBoxTOS == null || !dialogBoxTOS.isShowing()) && firstRunAsynkTask == null) {
				firstRunAsynkTask = new FirstRunAsynkTask();
				// From API 11, run on the thread pool rather than the default serial executor. The
				// "" argument is not read by doInBackground.
				if (Build.VERSION.SDK_INT >= 11) firstRunAsynkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else firstRunAsynkTask.execute("");
			}
		}
		else {
			DialogHelper.showMessageNoSDCard(this);
		}
	}

    @Override
	protected void onStart() {
		super.onStart();
		textViewStatus.setText(R.string.splash_screen_loading);
		
	}

	/**
	 * Builds and shows the terms dialog. Text comes from the "Terms of Use" account HTML entry
	 * when terms of use exist, otherwise from the target config stream. If neither yields text,
	 * the page stays blank but Accept still works.
	 */
	public void showTermOfService(Context context) {

		dialogBoxTOS = new Dialog(context, org.zalvatec.abstractionmodule.R.style.DialogStyle);
		dialogBoxTOS.setContentView(zalnorix.dynamed.activity.R.layout.lancher_web_view_dialog_tos);
		dialogBoxTOS.setCanceledOnTouchOutside(false);

		WebView webViewCustomDealog = (WebView) dialogBoxTOS.findViewById(org.zalvatec.abstractionmodule.R.id.webViewCustomDealog);

		if (ConfigFactory.getInstance(context).isTermsOfUseExist()) {
			dialogBoxTOS.setTitle(R.string.dialog_title_tou);
			String resVal = "";
			// Only an exact "Terms of Use" key matches. Without one, resVal stays "" and the page
			// is empty.
			for (String s : ConfigFactory.getInstance(context).getAccoutHTMLSectionEntries().keySet()) {
                if (s.equals("Terms of Use")) {
					resVal = ConfigFactory.getInstance(context).getAccoutHTMLSectionEntries().get(s);
					break;
				}
			}
			webViewCustomDealog.loadDataWithBaseURL(null, resVal, "text/html", "utf-8", null);
		}
		else {
			dialogBoxTOS.setTitle(org.zalvatec.abstractionmodule.R.string.dialog_title_tos);
			Stringer text = null;
			try {
				text = Stringer.convert(BaseTargetFactory.getInstance().getTargetConfig().getInputStramOfTermOfService(), "");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (text != null) webViewCustomDealog.loadDataWithBaseURL(null, text.getBuilder().toString(), "text/html", "utf-8", null);
		}
		@SuppressWarnings("deprecation")
		WebViewClient alv = new DocumentWebViewClient();
		webViewCustomDealog.setWebViewClient(alv);

		Button buttonDialog = (Button) dialogBoxTOS.findViewById(org.zalvatec.abstractionmodule.R.id.ButtonCustomDialogOk);
		buttonDialog.setText(R.string.dialog_button_I_Accept);
		buttonDialog.setLayoutParams(new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		buttonDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clear the flag before launching so later starts skip the dialog.
				BaseTargetFactory.getInstance().getTargetConfig().setShowTos(false);
				startLaunchApplication();
				dialogBoxTOS.dismiss();
			}
		});

		dialogBoxTOS.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialogBoxTOS.dismiss();
				// Marks the next start as a first load, so FirstRunAsynkTask wipes storage then.
				// Touch outside is disabled, so only back cancels.
				BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(true);
				System.exit(0);
				BaseTargetFactory.getInstance().storageFactory.cleanApplicationStorage();
			}
		});
		dialogBoxTOS.show();
	}

	class FirstRunAsynkTask extends AsyncTask<String, Void, Void> {

		@Override
		protected synchronized Void doInBackground(String... params) {
			Log.e(FMSApplication.APP_LOG_TAG, "AsynkTask: ============================");
			if (BaseTargetFactory.getInstance().getTargetConfig().isApplicationFirstLoad()) {
				BaseTargetFactory.getInstance().storageFactory
						.cleanApplicationStorage();
			}

			BaseTargetFactory.getInstance()
					.refreshComponentManagerComponents();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the background work, so dialogs and navigation are
			// allowed here.
			if (BaseTargetFactory.getInstance().getTargetConfig().isShowTos() == false) {
				startLaunchApplication();
			} else {
				showTermOfService(SplashScreenActivity.this);
			}
		}
	}

	private void startLaunchApplication() {
		if (dataString != null && dataString.length() > 0) {
			Uri uri = Uri.parse(dataString);
			// A login URI carries the token as its last path segment.
			if (uri.getHost().equals("login")) {
				authSession.authenticateWithToken( uri.getLastPathSegment(), new AuthSession.AuthenticationPostBack() {
					
					@Override
					public void startAuthenticate() {
						textViewStatus.setText("Authenticating...");
					}
					
					@Override
					public void authenticationSuccess(JSONObject obj) {

						textViewStatus.setText("Success!");
						// Cleared before calling again so the second pass takes the session branch
						// instead of re-authenticating in a loop.
						dataString = null;
						startLaunchApplication();
					}
					
					@Override
					public void authenticationError(String errorMessage, String errorTitle) {
						DialogHelper.showErrorWindow(errorMessage, errorTitle, SplashScreenActivity.this, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// Cleared so the failed link is not forwarded to later screens.
								dataString = null;
								startLoginActivity();
							}
						});
					}
				});
			}
		}
		else {
			if (!authSession.isValid(this)) {
				startLoginActivity();
			}
			else {
				// The launcher opens only after the expiration reminder check posts to this
				// handler.
				authSession.checkExpirationReminder(this, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						startLauncherActivity();
					}
				});
			}
		}
		
	}
 
	private void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void startLauncherActivity() {
		ReminderManager reminderManager = ReminderManager.getInstance(this);
		long lastUpdatesTime = reminderManager.getLastUpdatesTime();
		// The launcher opens directly only after the first load is done and an update has run
		// (lastUpdatesTime non-zero). Otherwise the update screen runs first.
		if (BaseTargetFactory.getInstance().getTargetConfig().isApplicationFirstLoad() == false && lastUpdatesTime != 0) {
			BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startLauncherActivityInNewTask(getApplicationContext(),null);
			finish();
		} else {
			startUpdateActivity();
		}
	}
	
	private void startUpdateActivity() {
		Bundle b = new Bundle();
		// Forwards a still-pending launch URI to the update screen.
		if (dataString != null && dataString.length() > 0) b.putString("dataString",dataString);
		b.putBoolean("startLauncherInNewTask", false);
		BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startUpdateActivity(this,b);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back asks for exit confirmation instead of finishing the screen.
		DialogHelper.ShowMessageWindowExit(SplashScreenActivity.this, getString(R.string.splash_screen_Do_you_exit));
	}

	/**
	 * Same link handling as the login screen: probe http/https for a PDF, open the reader or web
	 * component, and never let the WebView load the link itself.
	 */
	private class DocumentWebViewClient extends WebViewClient  {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url_to_load) {
			
			if (url_to_load.startsWith("http:") || url_to_load.startsWith("https:")) {
				  new Thread(new Runnable() {
					@Override
					public void run() {
						URL url;
						try {
							url = new URL(url_to_load);
							  final HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
	
						      // Make sure that we don't follow redirects.
						      urlConnection.setInstanceFollowRedirects(false);
						      final String contentType = urlConnection.getHeaderField("Content-Type");
	
						      runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (contentType != null ? contentType.endsWith("/pdf") : false) {
									      Intent i = new Intent(getApplicationContext(), JReaderSimpleListActivity.class);
									      i.putExtra("url", url_to_load.toString());
									      i.putExtra("title", getTitle());
									      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									      
										getApplicationContext().startActivity(i);
									    }
									    else {
									    	Intent i = new Intent(SplashScreenActivity.this, WebComponentActivity.class);
										    i.putExtra("urlToShow", url_to_load.toString());
										    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										    startActivity(i);
										    overridePendingTransition(org.zalvatec.abstractionmodule.R.anim.bottom_to_top, org.zalvatec.component.vreader.R.anim.hold);
									    }
									
								}
							});
						} catch (MalformedURLException e) {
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
