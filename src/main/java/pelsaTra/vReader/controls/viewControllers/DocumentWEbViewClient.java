/*
 * Decides what happens when a link in a document WebView is followed, and never lets the WebView
 * load the URL itself. shouldOverrideUrlLoading strips "link:" and dispatches on the result: video
 * URIs go to a chooser, tel and mailto to the dialer and email apps, PDFs to a reader, other
 * http(s) pages to an internal web widget after a background Content-Type check, pdav links and
 * numeric document ids to the pelsaTra_2 component, and bare "#anchor" links to a section of the
 * richtext document or a JavaScript jump in the page. The section lookup only runs once
 * setRichtextDocumentAndDelegate has supplied a document.
 */
package pelsaTra.vReader.controls.viewControllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.zalvatec.absmodel.target.AbsTargetFactory;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.VR2SectionSelectViewControllerDelegate;

public class DocumentWEbViewClient extends WebViewClient {
	private Context mContext;
	private  String title;
	private VR2RichtextDocument richtextDocument;
	private VR2SectionSelectViewControllerDelegate delegate;
	private boolean froseLinking;
	
	public static final String WEB_DOCUMENT_BASE_URL = "app:htmlPage24";
	
	public DocumentWEbViewClient(Context mContext, String title) {
		this.mContext = mContext;
		this.title = title;
		richtextDocument = null;
	}
	
	public void setRichtextDocumentAndDelegate(VR2RichtextDocument richtextDocument, VR2SectionSelectViewControllerDelegate delegate) {
		this.richtextDocument = richtextDocument;
		this.delegate = delegate;
	}
	
	public static void startEmailAction(Context context, String uri) {
		try {
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
		    emailIntent.setType("text/plain"); 
		    // Only the "mailto:" text is removed, so "mailto:name" becomes the single recipient
		    // "name".
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{uri.replace("mailto:", "")});
		    context.startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
		} catch (Exception e) {
			// A failure to start the chooser shows a dialog instead of propagating.
			showMessageWindow(context, "Error", "Your device does not support email sending");
		}
	}
	
	public static void startDialActivity(Context context, String uri) {
		try {
			context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)), "Phone call..."));
		} catch (Exception e) {
			showMessageWindow(context, "Error", "Your device does not support phone calling");
		}
	}
	
	private static String toJsStringContent(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				// Pads short hex to four digits; a char never exceeds 0xFFFF, so four digits
				// always suffice.
				for (int i = hex.length(); i < 4; i++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	
	public static void showMessageWindow(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setTitle(title);
		builder.setNegativeButton("Close", null);
		builder.show();
	}
	
	@Override 
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
    }
		
	@Override 
	public boolean shouldOverrideUrlLoading(WebView view, final String url) 
	{
		Log.v(FMSApplication.APP_LOG_TAG, "!!!shouldOverrideUrlLoading: " + url);

		// Every occurrence of "link:" is removed, not only a leading one.
		final String url_to_load = url.replace("link:", "");
		
		// Freeze linking if it is in process
		if (froseLinking) {
			return true;
		}
		
		// Video
		if (url_to_load.startsWith("video:")) {
			Intent videoIntent = new Intent(android.content.Intent.ACTION_VIEW);
			videoIntent.setDataAndType(Uri.parse(url_to_load.replace("video:", "")), "video/*");
			mContext.startActivity(Intent.createChooser(videoIntent, "Video view"));
		}
		
		// Open in other apps
		if(url_to_load.startsWith("tel:") || url_to_load.startsWith("mailto:") || url_to_load.startsWith("http:") || url_to_load.startsWith("https:"))
		{
			// A ".pdf" ending goes to the reader whatever the scheme, with spaces encoded as %20.
			if (url_to_load.endsWith(".pdf"))
			{
				/* For pdf */
		    	AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().
						startJreaderActivity(mContext, title, url_to_load.replace(" ", "%20"));
				return true;
			}
			
			if (url_to_load.startsWith("tel:"))
			{
				/* For phones */
		    	startDialActivity(view.getContext(), url_to_load);
				return true;
			}
			
			if (url_to_load.startsWith("mailto:"))
			{
				/* For email */
		    	startEmailAction(view.getContext(), url_to_load);
				return true;
			}			
			
			if (url_to_load.startsWith("http:") || url_to_load.startsWith("https:"))
			{
				/* For other link */
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							URL url = new URL(url_to_load);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setInstanceFollowRedirects(false);
							
							String type = conn.getHeaderField("Content-Type");
							conn.disconnect();
							final String contentType = (type != null) ? type : null;
							((Activity) mContext).runOnUiThread(new Runnable() {
						    	@Override
								public void run() {
									// "application/pdf" opens the reader; "text/html" or a missing
									// header opens the web widget.
									if (contentType != null ? contentType.endsWith("/pdf") : false) {
										/* For pdf */
								    	AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().
										startJreaderActivity(mContext, title, url_to_load.toString());
									} else {
										AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().
										startWebInternalWidget(mContext, url_to_load.toString());				
									}
								}
							});
							
						} catch (MalformedURLException e1) {
							// Failures are only printed, and nothing is opened.
							e1.printStackTrace();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
				}).start();
				return true;
			}
			return true;
		}
		
		if(url_to_load.startsWith("pdav://"))		// for pdav protocol
		{
			pelsaTra_2.getInstance().launchExternalHyperlink(Uri.parse(url_to_load));
			return true;
		}
		
		try 
		{
			// A non-empty part before '#' other than "togglebars:" is read as a numeric document
			// id: "1234#intro" opens document 1234 at anchor "intro", and "1234" opens it with an
			// empty anchor. A non-numeric id throws and is caught below.
			if(url_to_load.split("#")[0].length()>0) 
			{
				if (!url_to_load.split("#")[0].equals("togglebars:")) 
				{
					DocumentId doc_id ;
					doc_id = new DocumentId(Integer.parseInt(url_to_load.split("#")[0]));
					String anchorName = "";
					if (url_to_load.split("#").length > 1)
						anchorName = new String(url_to_load.split("#")[1]);

					pelsaTra_2.getInstance().launchDocumentWithId(doc_id, anchorName);
					return true;
				}
					
			}
				
			else 
			{
				// An empty part before '#' is an in-page link. A section whose title equals the
				// anchor with %20 turned into spaces is selected through the delegate, so
				// "#Chapter%202" matches "Chapter 2"; otherwise the fully URI-decoded, escaped
				// name is passed to the page's GoToAnc function.
				if (richtextDocument != null)
				{
					String sectionTitle = url_to_load.split("#")[1].replaceAll("%20", " ");
					for (int index = 0; index < richtextDocument.numSections(); index++) {
						if (richtextDocument.titleForSection(index).equals(sectionTitle)) {
							if (delegate != null) {
								delegate.sectionSelectViewControllerDidSelectSection(index, null);
								return true;
							}
						}
					}				
					
				}
				view.loadUrl("javascript:GoToAnc(\'"+toJsStringContent(Uri.decode(url_to_load.split("#")[1]))+"\');");
			}
		} 
		catch (Exception e) 
		{
			// Malformed links end here, and the URL is still consumed.
			e.printStackTrace();
		}
			
		return true;
	}
}
