/*
 * onCreate reads the URL and title from the launch extras, builds the custom bars, and hands the
 * URL to initWebView, which sets up a chrome client. Its progress callbacks switch between the
 * progress bar and the refresh button and call redraw to update the arrows. Full-screen custom
 * views from the page replace the web view's parent inside frameLayoutWeb until onHideCustomView
 * or a back press restores it. Links with schemes other than http and https go to other apps. Back
 * press and onDestroy tear the web view down and set customWebView to null, which redraw and
 * onDestroy check.
 */
package org.zalvatec.absmodel.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSWebView;

import org.zalvatec.abstractionmodule.R;

/**
 * Shows a web page inside the app, with back, forward, refresh, close and
 * (when the action bar is at the bottom) share buttons.
 */
@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
public class WebComponentActivity extends FMSActivity {

	// Null after onBackPressed or onDestroy has destroyed it.
	private FMSWebView customWebView;

	private ProgressBar progressBar;

	private ImageView refresh;
	private View backArrow;
	private View nextArrow;
	// Set only in onDestroy; while true, the progress helpers leave the views alone.
	private boolean isStopped;
	// The URL from the launch intent; the share button always sends this one, not the page
	// currently shown.
	private String loadUrl;

	private String title;

	private View shareButton;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_component_layout);

		ApplicationPDB.configActivity(this);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();
		
		final Intent launchIntent = getIntent();
		// The intent must carry extras with a non-null "urlToShow", because initWebView calls
		// contains and length on it.
		loadUrl = launchIntent.getExtras().getString("urlToShow");
		
		title = launchIntent.getExtras().getString("title");
		
		// title is read before this call because the bottom-bar branch writes it into the title
		// bar.
		initCustomActionBar();
		
		customWebView = (FMSWebView) findViewById(R.id.WebView_Component);
		progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);
		refresh = (ImageView) findViewById(R.id.ImageButtonWeb_refresh);

		// customWebView, progressBar and refresh must be assigned first, since initWebView calls
		// showLoadingProgress and configures the view.
		initWebView(loadUrl);

		refresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				customWebView.reload();
				redraw();
			}
		});

		final View closeButton = findViewById(R.id.ImageButtonWeb_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close goes through onBackPressed, so an open custom view is dismissed first
				// instead of leaving the activity.
				onBackPressed();
			}

		});

		backArrow = findViewById(R.id.ImageButtonWeb_back);
		backArrow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				customWebView.goBack();
				redraw();
			}

		});

		nextArrow = findViewById(R.id.ImageButtonWeb_next);
		nextArrow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				customWebView.goForward();
				redraw();
			}
		});

		// It is assigned after initWebView, and the chrome client reads it only inside its later
		// callbacks.
		frameLayoutWeb = (FrameLayout) findViewById(R.id.Frame_layout_web);

		// Sets the arrows' enabled state before any page has finished loading.
		redraw();
	}

	@Override
	protected void onStart() {
		// Cleared on every start; only onDestroy sets it back to true.
		isStopped = false;
		super.onStart();
	}

	public void redraw() {
		// Progress callbacks can still call this after teardown has nulled the web view.
		if (customWebView != null) {
			backArrow.setEnabled(customWebView.canGoBack());
			nextArrow.setEnabled(customWebView.canGoForward());
		}
	}

	public void showLoadingProgress() {
		// Acting only when the bar is GONE means repeated progress callbacks do not toggle the
		// views again; the spinner takes the refresh button's place.
		if (!isStopped && progressBar.getVisibility() == View.GONE) {
			progressBar.setVisibility(View.VISIBLE);
			refresh.setVisibility(View.GONE);
		}
	}

	public void hideLoadingProgress() {
		// For example, at progress 100 the bar hides; if a new load shows it again within 1000 ms,
		// the delayed check sees VISIBLE and leaves refresh hidden.
		if (!isStopped) {
			progressBar.setVisibility(View.GONE);

			// Show the refresh button again a second later, unless loading restarted meanwhile
			progressBar.postDelayed(new Runnable() {

				public void run() {
					if (progressBar.getVisibility() == View.GONE) {
						refresh.setVisibility(View.VISIBLE);
					}
				}

			}, 1000L);

		}
	}

	public void initCustomActionBar() {
		
		// When true, the bottom container is hidden, and neither the title nor the share button is
		// set up. When false, a title bar goes on top and the button bar with sharing goes at the
		// bottom.
		if ( this.getResources().getBoolean(R.bool.webComponentActivity_TopActionBar)) {
			// top bar
	        RelativeLayout topActionBarContainer = (RelativeLayout) findViewById(R.id.topActionBarContainer);
	        View topActionBarView = LayoutInflater.from(this).inflate(R.layout.web_component_actionbar, topActionBarContainer, false);
	        topActionBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.lancher_title_gradient_bg) );
	        topActionBarContainer.addView(topActionBarView);
	        
	        View bottomActionBarContainer = findViewById(R.id.bottomActionBarContainer);
	        bottomActionBarContainer.setVisibility(View.GONE);
	        
		} else {

	        // top bar
	        RelativeLayout topActionBarContainer = (RelativeLayout) findViewById(R.id.topActionBarContainer);
	        View topActionBarView = LayoutInflater.from(this).inflate(R.layout.lancher_titlebar, topActionBarContainer, false);
	        topActionBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.lancher_title_gradient_bg) );
	        
	        // The title is optional; a null or empty value keeps the title bar's own text.
	        if (title != null && !title.isEmpty())
	        	((TextView)topActionBarView.findViewById(R.id.TextView01_TitleBar)).setText(title);
	        
	        topActionBarContainer.addView(topActionBarView);
	        
	        // bottom bar
	        RelativeLayout bottomActionBarContainer = (RelativeLayout) findViewById(R.id.bottomActionBarContainer);
	        View bottomActionBarView = LayoutInflater.from(this).inflate(R.layout.web_component_actionbar, bottomActionBarContainer, false);
	        bottomActionBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.lancher_tab_gradient_bg) );
	        
	        bottomActionBarContainer.addView(bottomActionBarView);
	        // Only this branch sets up sharing, so shareButton stays null when the bar is on top.
	        initShareButton();
    	
		}
	}

	public void initShareButton() {

		shareButton = findViewById(R.id.ImageButtonWeb_share);
		shareButton.setVisibility(View.VISIBLE);

		shareButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent sendIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, loadUrl);
				startActivity(sendIntent);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	public void initWebView(String url) {
		// The spinner shows before any load; an empty URL hides it again at the end of this
		// method.
		showLoadingProgress();

		customWebView.getSettings().setJavaScriptEnabled(true);
		customWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);
		customWebView.getSettings().setBuiltInZoomControls(true);
		customWebView.getSettings().setDisplayZoomControls(false);
		customWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Make the scroll bars fade when not in use
		customWebView.setScrollbarFadingEnabled(true);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			customWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // disable hardware acceleration
		}
		
		// URLs containing this host start at 50 percent scale with a wide viewport. All others use
		// overview mode without a wide viewport, and only they get DOM storage.
		if (url.contains("www.partner-site.example")) {
			customWebView.setInitialScale(50);
			customWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			customWebView.getSettings().setUseWideViewPort(true);
		} else {
			customWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			customWebView.getSettings().setLoadWithOverviewMode(true);
			customWebView.getSettings().setUseWideViewPort(false);
			customWebView.getSettings().setDomStorageEnabled(true);
		}

		customWebView.setWebViewClient(new HelloWebViewClient());
		// With an empty URL no chrome client is set and nothing loads.
		if (url.length() > 0) {
			customWebView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Intermediate values keep the spinner visible. At 100 it is hidden only if
					// the view reports a URL, but the arrows are refreshed either way.
					if (progress == 100) {
						if (view.getUrl() != null) {
							hideLoadingProgress();
						}
						redraw();
					} else {
						showLoadingProgress();
					}
				}
				
				@Override
				public void onShowCustomView(final View view,
						final CustomViewCallback callback) {
					// While one custom view is shown, a second one is declined at once through its
					// own callback.
					if (mCustomView != null) {
						callback.onCustomViewHidden();
						return;
					}

					// The web view's whole parent is hidden, not just the web view, while the
					// custom view fills frameLayoutWeb.
					mCustomView = view;
					mCustomViewCallback = callback;
					((ViewGroup) customWebView.getParent()).setVisibility(View.GONE);
					frameLayoutWeb.addView(view,
							new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT));
				}
				
				@Override
				public void onHideCustomView() {

					if (mCustomView == null)
						return;

					// Hide the custom view.
					frameLayoutWeb.removeView(mCustomView);
					// The callback tells the web view that the custom view is gone.
					mCustomViewCallback.onCustomViewHidden();
					mCustomView = null;

					// Show the content view.
					((ViewGroup) customWebView.getParent()).setVisibility(View.VISIBLE);
				}

			});
			// Load the requested url into the WebView.

			customWebView.loadUrl(url);
		} else {
			hideLoadingProgress();
		}
	}

	// Non-null exactly while a custom view is shown; mCustomViewCallback belongs to that view.
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout frameLayoutWeb;

	// Logs load errors and sends links with schemes other than http and https out of the web view;
	// the framework calls this shouldOverrideUrlLoading overload from API 24 on.
	private class HelloWebViewClient extends WebViewClient {
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.v(FMSApplication.APP_LOG_TAG, "Error: " + description);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final WebResourceRequest req) {
			final Uri uri = req.getUrl();
			final String scheme = uri.getScheme();
			// Returning false lets the web view load http and https links itself.
			if (scheme.equals("http") || scheme.equals("https")) {
				// Load the web page
				return false;
			}

			if (scheme.equals("mailto")) {

				// Use the e-mail client
				final MailTo mt = MailTo.parse(uri.toString());
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");

				i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
				i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				// CC is added only when the mailto link has one.
				if (mt.getCc() != null) i.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
				i.putExtra(Intent.EXTRA_TEXT, mt.getBody());

				startActivity(Intent.createChooser(i, getString(R.string.device_choose_email_client)));
				view.reload();

				// Stop the web page from loading, we handled it
				return true;
			} else {

				// Open using some other application
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(uri);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.v(FMSApplication.APP_LOG_TAG, "No application for: " + uri);
				}

				// Stop the web page from loading, we handled it
				return true;
			}
		}
		 
	}

	public boolean isCustomViewShow() {
		return !(mCustomView == null);
	}

	@SuppressLint("NewApi")
	public void hideCustomViewShow() {
		// Performs the same steps as onHideCustomView, for the back and close buttons.
		if (this.mCustomView != null) {
			frameLayoutWeb.removeView(mCustomView);
			mCustomViewCallback.onCustomViewHidden();
			this.mCustomView = null;
			((ViewGroup) customWebView.getParent()).setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// A back press first closes a shown custom view and keeps the activity open.
		if (isCustomViewShow()) {
			hideCustomViewShow();
			return;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.top_to_bottom, R.anim.hold);
		// Teardown happens here after super.onBackPressed; nulling the field makes onDestroy skip
		// a second destroy.
		customWebView.clearCache(true);
		customWebView.clearHistory();
		customWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		customWebView.stopLoading();
		customWebView.destroy();
		customWebView = null;
		finish();
	}

	@Override
	protected void onDestroy() {
		// Set first so that late progress callbacks stop changing the progress bar.
		isStopped = true;
		// Already null when onBackPressed has torn the web view down.
		if (customWebView != null) {
			customWebView.stopLoading();
			customWebView.removeAllViews();
			customWebView.destroy();
			customWebView = null;
		}
		super.onDestroy();
	}

}
