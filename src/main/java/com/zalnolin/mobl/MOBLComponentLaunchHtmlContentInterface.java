/*
 * Lets a launched component instance load content from a URI and report back either HTML or an
 * error through a callback.
 */
package com.zalnolin.mobl;

import android.net.Uri;

public interface MOBLComponentLaunchHtmlContentInterface {
	
	public interface LaunchHtmlCallback {
		public void onComplite(String html);
		public void onError(String error);
	}

	public void launchHtmlByUri(Uri url, LaunchHtmlCallback callback);
}
