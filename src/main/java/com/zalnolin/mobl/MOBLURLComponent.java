/*
 * Launches a component by opening the first usable URL described in its info dictionary. The URL
 * list comes from an Android-specific array, then a generic array, and failing both from a
 * one-entry list built around a lone URL key. Each entry is wrapped as a MOBLURLComponentURL.
 * finalLaunchStep opens the chosen URL through the loader's web view, passing launchCompletion, or
 * else hands it to an external ACTION_VIEW activity and aborts with the not-unlaunchable reason.
 * If no entry qualifies, it aborts with the other-error reason.
 */
package com.zalnolin.mobl;

import android.content.Intent;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.False;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;

import org.jetbrains.annotations.NotNull;

/**
 * A class representing a URL component
 */
public class MOBLURLComponent extends MOBLComponent {

	private final static String kComponentURL = "MOBL-ComponentURL";
	private final static String kComponentURLDescriptions = "MOBL-ComponentURLDescriptions";
	private final static String kComponentURLDescriptionsAndroid = kComponentURLDescriptions
			+ "~android";
	private final static String kShouldPreserveSessionCookies = "MOBL-ShouldPreserveSessionCookies";

	public boolean shouldPreserveSessionCookiesForURLComponent() {
		// A missing key means true; only a key that is present reads its stored boolean.
		if (bundle().objectForInfoDictionaryKey(kShouldPreserveSessionCookies) != null) {
			return bundle().booleanForInfoDictionaryKey(kShouldPreserveSessionCookies);
		}
		else {
			return true;
		}
	}

	Array urls() {
		// The "~android" variant takes precedence over the generic descriptions array.
		Array urls = (Array) bundle().objectForInfoDictionaryKey(kComponentURLDescriptionsAndroid);
		if (urls == null) {
			urls = (Array) bundle().objectForInfoDictionaryKey(kComponentURLDescriptions);
		}

		// Check to see if we have a single URL in the plist
		if (urls == null) {
			PListObject url = bundle().objectForInfoDictionaryKey(kComponentURL);
			if (url != null) {
				Dict urlDict = new Dict();
				urlDict.putConfig("url", url);

				url = bundle().objectForInfoDictionaryKey("Launch Confirmation Message");
				if (url != null) {
					urlDict.putConfig("confirm-message", url);
				}

				url = bundle().objectForInfoDictionaryKey("Launch Confirmation Title");
				if (url != null) {
					urlDict.putConfig("confirm-title", url);
				}

				// A synthesized entry never forces the external viewer.
				com.zalnolin.fmslib.xml.plist.domain.False forceExternal = new False();
				urlDict.putConfig("force-external", forceExternal);

				urls = new Array(1);
				urls.add(urlDict);
			}
		}

		return urls;
	}

	int urlCount() {
		Array urls = urls();
		// urls() rebuilds the list on every call, so urlCount and urlAtIndex each read the bundle
		// again.
		return (urls == null) ? 0 : urls.size();
	}

	MOBLURLComponentURL urlAtIndex(int index) {
		// An index at or past the count gives null instead of a wrapped entry.
		return (index < urlCount()) ? new MOBLURLComponentURL((Dict) urls().get(index), this)
				: null;
	}

	void launchInExternalViewer(MOBLURLComponentURL url) {
		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(url.url());
			FMSApplication.appContext().startActivity(intent);

			// Assume launch was successful (there's no way to know)
			new Thread(new Runnable() {
				public void run() {
					launchCompletion.completion(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable);
				}
			}).start();
		}
	}

	MOBLURLComponentURL firstLaunchableURL() {
		for (int x = 0; x < urlCount(); x++) {
			MOBLURLComponentURL curURL = urlAtIndex(x);

			Uri url = curURL.url();
			// An entry qualifies if the platform can open it, or if it is not forced external and
			// a web view can show it. A forced-external URL that only a web view could display is
			// skipped.
			if (MOBL.canOpenURL(url)
					|| (!curURL.forceExternalViewer() && MOBL.isURLDisplayableInWebview(url))) {
				return curURL;
			}
		}

		return null;
	}

	private void confirmExternalURLAndLaunch(final MOBLURLComponentURL url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(url.url());

		final MOBLComponentLoaderInterface finalLoader = loader;
		final String launchConfirmationTitle = url.launchConfirmationTitle();
		final String launchConfirmationMessage = url.launchConfirmationMessage();
		// The title falls back to a string resource when it is missing, so in practice the
		// confirmation message decides whether the dialog appears.
		if ((launchConfirmationTitle != null) && (launchConfirmationMessage != null)) {
			loader.launchingActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FMSAlertController ac = new FMSAlertController(finalLoader.launchingActivity(),
							launchConfirmationTitle, launchConfirmationMessage,
							FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

					FMSAlertAction okAction = new FMSAlertAction(R.string.url_component_open,
							FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
							new FMSAlertAction.FMSAlertActionHandler() {

								@Override
								public void handler(@NotNull FMSAlertAction action) {
									// The intent starts only from the open action. The cancel
									// action has no handler, so choosing it just closes the alert.
									finalLoader.launchingActivity().startActivity(intent);
								}
							});
					ac.addAction(okAction);

					ac.addAction(new FMSAlertAction(R.string.url_component_dont_open,
							FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));

					ac.show();
				}
			});
		}
		else {
			loader.launchingActivity().startActivity(intent);
		}
	}

	@Override
	void finalLaunchStep() {
		MOBLURLComponentURL url = firstLaunchableURL();

		if (url != null) {

			// An entry accepted only through canOpenURL, or one forced external, takes the
			// external branch.
			if (MOBL.isURLDisplayableInWebview(url.url()) && !url.forceExternalViewer()) {
				shouldPreserveSessionCookiesForURLComponent();
				loader.launchURL(url, this, launchCompletion, null);
			}
			else {
				// Off to the external viewer!
				confirmExternalURLAndLaunch(url);
				// shouldSuppressAlert is true for this reason, so this abort ends the launch after
				// the external hand-off without raising a failure alert.
				abortLaunchWithReason(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable);
			}
		}
		else {
			// Reached when no entry passes the check in firstLaunchableURL, including when the
			// list is empty.
			abortLaunchWithReason(UnlaunchableComponentReason.componentUnlaunchableBecauseOfOtherError);
		}

	}

}
