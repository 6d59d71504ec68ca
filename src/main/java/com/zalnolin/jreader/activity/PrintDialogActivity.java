/*
 * Shows a cloud print dialog page in a web view and gives it the document from the launching
 * intent through a JavaScript bridge. When the dialog page finishes loading, injected script
 * builds a print document from the bridge's type, title, Base64 content and encoding, and forwards
 * the page's message events back to the bridge. A close message ends the activity with the part
 * number as its result. Links to the QR scanner page start a scan intent, and a scanned http or
 * https URL is loaded in the dialog.
 */
package com.zalnolin.jreader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.jreader.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// class used to print dialog
public class PrintDialogActivity extends Activity {
	private static final String JS_INTERFACE = "AndroidPrintDialog";
	private static final String CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close";
	private static final String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";
	private static final String CONTENT_TRANSFER_ENCODING = "base64";
	private static final String ZXING_URL = "http://zxing.appspot.com";
	private static final int ZXING_SCAN_REQUEST = 65743;
	private FMSWebView dialogWebView;
	Intent cloudPrintIntent;
	/**
	 * Part number from the "partNum" extra, returned unchanged as the "result" extra when the
	 * dialog closes; defaults to 0.
	 */
	private int partNumber = 0;
	/**
	 * Set by the web client on the main thread and read by bridge methods on another thread, so it
	 * is volatile.
	 */
	private volatile String loadedUrl;

	@Override
	@SuppressLint("JavascriptInterface")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fpe_print_dialog);

		dialogWebView = (FMSWebView) findViewById(R.id.webview);

		cloudPrintIntent = getIntent();

		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("partNum")) {
				partNumber = getIntent().getExtras().getInt("partNum");
			}
		}

		dialogWebView.getSettings().setJavaScriptEnabled(true);
		dialogWebView.setWebViewClient(new PrintDialogWebClient());
		dialogWebView.addJavascriptInterface(new PrintDialogJavaScriptInterface(), JS_INTERFACE);
		dialogWebView.loadUrl(PRINT_DIALOG_URL);
	}

	@Override
	// if zxing barcode is valid the dialog will continue to print
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful scan from this activity's own request is used, and only an http or
		// https result is loaded.
		if (requestCode == ZXING_SCAN_REQUEST && resultCode == RESULT_OK) {
			String scanResult = data.getStringExtra("SCAN_RESULT");
			if (isWebUrl(scanResult)) {
				dialogWebView.loadUrl(scanResult);
			}

		}
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		// A URL with no scheme has a null scheme, which matches neither, so it is rejected.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	final class PrintDialogJavaScriptInterface {
		@JavascriptInterface
		public String getType() {
			return cloudPrintIntent.getType();
		}

		@JavascriptInterface
		public String getTitle() {
			return cloudPrintIntent.getExtras().getString("title");
		}

		@JavascriptInterface
		public String getContent() {
			Log.v("getContent() ", "true");
			// The file bytes are given out only while the print dialog page is the page being
			// loaded; any other page gets an empty string.
			if (!PRINT_DIALOG_URL.equals(loadedUrl)) {
				return "";
			}
			ContentResolver cr = getContentResolver();
			try (InputStream is = cr.openInputStream(cloudPrintIntent.getData())) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Copies the stream in 4 KB chunks until read returns -1, then Base64-encodes it
				// with DEFAULT flags, which add line breaks.
				int n = is.read(buffer);
				while (n >= 0) {
					baos.write(buffer, 0, n);
					n = is.read(buffer);
				}
				baos.flush();
				String r = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
				return r;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A missing or unreadable URI also yields an empty string.
			return "";
		}

		@JavascriptInterface
		public void onPostMessage(String message) {
			// Other message names are ignored; the match is by prefix.
			if (message.startsWith(CLOSE_POST_MESSAGE_NAME)) {
				Intent intent = new Intent();
				intent.putExtra("result", partNumber);
				setResult(RESULT_OK, intent);
				finish();
			}
		}

		@JavascriptInterface
		public String getEncoding() {
			return CONTENT_TRANSFER_ENCODING;
		}
	}

	private final class PrintDialogWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadedUrl = url;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(ZXING_URL)) {
				Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
				intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
				try {
					startActivityForResult(intentScan, ZXING_SCAN_REQUEST);
				} catch (ActivityNotFoundException anfe) {
					// Without a scanner app, the scan page opens as an ordinary link.
					view.loadUrl(url);
				}
			} else {
				view.loadUrl(url);
			}
			// Returning true means the web view never navigates on its own; any URL that is not a
			// scan link is loaded explicitly in the same view.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (PRINT_DIALOG_URL.equals(url)) {
				// The bridge's getters feed the page's createPrintDocument, and the result is
				// handed to setPrintDocument.
				view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(" + "window." + JS_INTERFACE + ".getType(),window." + JS_INTERFACE + ".getTitle(),window." + JS_INTERFACE + ".getContent()," + "window." + JS_INTERFACE + ".getEncoding()" + "))");
				// Forwards every window message to onPostMessage, which watches for the close
				// message.
				view.loadUrl("javascript:" + "window.addEventListener('message',function(evt){" + "window." + JS_INTERFACE + ".onPostMessage(evt.data)}, false)");
			}
		}
	}

}
