/*
 * Shows an HTML snippet from the account configuration, chosen by the "keyEntry" argument, in a
 * web view inside a preference detail pane. onCreateView builds the view, and onActivityCreated
 * loads the HTML half a second later and sets the pane title. Link taps are intercepted. Video
 * links go to a video chooser, and tel and mailto links to dial and email choosers. http and https
 * links are probed on a worker thread, so PDFs open in the PDF reader activity and anything else
 * in a web component activity.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.pdf.JReaderSimpleListActivity;
import com.zalnolin.mobl.target.config.ConfigFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

public class AccountHtmlEntryFragment extends DetailsFragment {

	
	FMSWebView viewToLoad;
	LinearLayout contentView;
	
	/**
	 * Shows a dialog whose only button, Close, just dismisses it.
	 */
	public static void showMessageWindow(Context mContext, String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message)
		.setTitle(title);
		builder.setNegativeButton("Close", null );
		builder.show();
	}	
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container nothing is built and viewToLoad stays null, which onDestroyView checks
		// for.
		if (container == null) {
			return null;
		}
		
		contentView = new LinearLayout(container.getContext());
		viewToLoad  = new FMSWebView(container.getContext());
		contentView.addView(viewToLoad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// The layout takes focus so key events reach this pane.
		contentView.setFocusableInTouchMode(true);
		contentView.requestFocus();
		
		viewToLoad.getSettings().setJavaScriptEnabled(true);
		viewToLoad.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		viewToLoad.getSettings().setBuiltInZoomControls(true);
		viewToLoad.getSettings().setLoadWithOverviewMode(true);
		viewToLoad.getSettings().setUseWideViewPort(false);
		viewToLoad.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		viewToLoad.setScrollbarFadingEnabled(true);
		viewToLoad.getSettings().setDomStorageEnabled(true);
		viewToLoad.setWebViewClient(new DocumentWebViewClient());
		
		
		return contentView;
	}
	
	@Override
	public void onDestroyView() {
		// Blanks the page before removing views so its content stops loading; skipped when no view
		// was built.
		if (viewToLoad != null) {
			viewToLoad.stopLoading();
			viewToLoad.loadData("<html></html>", "text/plain", "UTF-8");
			viewToLoad.reload();
			viewToLoad.loadUrl("about:blank");
			viewToLoad.removeAllViews();
			contentView.removeAllViews();
		}
		super.onDestroyView();
	}
	
	private class DocumentWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String urlToLoad) {
			Log.v(FMSApplication.APP_LOG_TAG, "shouldOverrideUrlLoading: " + urlToLoad);

			// The prefix is stripped before the rest is offered as video, so "video:clip.mp4"
			// becomes "clip.mp4".
			if (urlToLoad.startsWith("video:")) {
				 Intent intent = new Intent(Intent.ACTION_VIEW);
		         intent.setDataAndType(Uri.parse(urlToLoad.replace("video:", "")), "video/*");
		         startActivity(Intent.createChooser( intent, "Video view"));				
			}

			if (urlToLoad.startsWith("tel:") ||
					urlToLoad.startsWith("mailto:") ||
					urlToLoad.startsWith("http:") ||
					urlToLoad.startsWith("https:")
					){
				
				if (urlToLoad.startsWith("tel:")) {
					startDialActivity(view.getContext(), urlToLoad);
				} else if (urlToLoad.startsWith("mailto:")) {
					startEmailAction(view.getContext(), urlToLoad);
				}
				else if (urlToLoad.startsWith("http:") || urlToLoad.startsWith("https:")){
					
					// check the content type off the UI thread, then open a PDF reader or a web component
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Only the response headers are used. Redirects are not followed,
								// so a redirecting link is judged by the redirect response's
								// content type.
								URL url = new URL(urlToLoad);
								HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
								urlConnection.setInstanceFollowRedirects(false);
								final String mimetype = urlConnection.getHeaderField("Content-Type");
								urlConnection.disconnect();
								final Activity activity = getActivity();
								// The fragment may have been detached while the request ran; this
								// check and the one on the UI thread both skip the launch then.
								if (activity == null) {
									return;
								}
								activity.runOnUiThread (new Runnable() {
									@Override
									public void run() {
										if (getActivity() == null) {
											return;
										}
										// "application/pdf" opens the PDF reader, while
										// "text/html" or a missing header opens the web component.
										if (mimetype != null && mimetype.endsWith("/pdf")){
											Intent reader = new Intent(getActivity(), JReaderSimpleListActivity.class);
											reader.putExtra("url", urlToLoad.toString());
											reader.putExtra("title", getActivity().getTitle().toString());
											reader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											getActivity().startActivity(reader);
										}else{
											Intent reader = new Intent(getActivity(), WebComponentActivity.class);
											reader.putExtra("urlToShow", urlToLoad.toString());
											reader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											getActivity().startActivity(reader);
											((Activity) view.getContext()).overridePendingTransition(R.anim.bottom_to_top, R.anim.hold);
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

			}

			return true;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		// The value looked up by keyEntry is cast to String and later loaded as HTML with no base
		// URL.
		String keyEntry = getArguments().getString("keyEntry");
		final String content = (String) ConfigFactory.getInstance(getActivity()).getAccoutHTMLSectionEntries().get(keyEntry);
		
		Handler handler = new Handler();
		 // The Handler is bound to the calling UI thread, and the HTML is loaded 500 ms later into
		 // whatever viewToLoad holds then.
		 handler.postDelayed(new Runnable() {
		     public void run() {
		    	 viewToLoad.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		     }
		 }, 500);		
		
		((FragmentActivityPreference) getActivity()).preferenceViewController.setFragmentTitle(AccountHtmlEntryFragment.this, keyEntry);
		
		getActivity().getWindow().peekDecorView().requestFocus();
	}
	
	
	
	/**
	 * Strips "mailto:" and passes the rest as the single recipient; if starting the chooser
	 * throws, an error dialog is shown.
	 */
	public void startEmailAction(Context mContext, String mailTo) {
		try {
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo.replace("mailto:", "") });

			getActivity().startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
		} catch (Exception e) {
			showMessageWindow(mContext, "Error", "Your device does not support email sending");
		}
	}

	/**
	 * Passes the tel: URI unchanged to the dial action through a chooser; a failure shows an error
	 * dialog.
	 */
	public void startDialActivity(Context mContext, String phonenumber) {
		try {
			final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phonenumber));
			getActivity().startActivity(Intent.createChooser(intent, "Phone call..."));

		} catch (Exception e) {
			showMessageWindow(mContext, "Error", "Your device does not support phone calling");
		}
	}
}
