/*
 * Drives component launches from the UI and reports their outcome to the user. launchComponent
 * sets a busy flag, shows an activity indicator and hands this loader to the component along with
 * a completion closure. The loader's interface methods open a URL in a web activity, complete
 * installs and trial checks, and show a feedback prompt. The closure shows any failure alert,
 * hides the indicator and clears the flag. Intents and dialogs use the activity returned by
 * launchingActivity(), which falls back to the foreground activity.
 */
package com.zalnolin.mobl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

public class MOBLComponentLoader implements MOBLComponentLoaderInterface {


	/* ******************************************************************************* *
	 * PROPERTIES
	 * ******************************************************************************* */

	private boolean isLaunchingAComponent = false;
	/**
	 * Activity that hosts dialogs and intents; launchingActivity() replaces it when it is null or
	 * destroyed.
	 */
	private Activity launchingActivity;
	/**
	 * Used only to look up string resources for alert messages.
	 */
	private Context mContext;

	/* ******************************************************************************* *
	 * LIFE CYCLE
	 * ******************************************************************************* */

	public MOBLComponentLoader(Context context) {
		mContext = context;
	}


	/* ******************************************************************************* *
	 * PUBLIC METHODS
	 * ******************************************************************************* */

	public void setLaunchingActivity(final Activity launchingActivity) {
        this.launchingActivity = launchingActivity;
    }
	
	public void launchComponent( final MOBLComponent component, final MOBLComponentLaunchMethod method, final Activity context ) {
		
		// Only one launch runs at a time. The flag is cleared solely inside the completion closure
		// below, so a request arriving before the component reports back is logged and dropped,
		// not queued.
		if ( !isLaunchingAComponent ) {
            isLaunchingAComponent = true;

            setLaunchingActivity(context);

            final FMSActivityIndicator indicator = new FMSActivityIndicator( context, null, null );
            indicator.show();

            final MOBLComponentLoader loader = this;
            // Runs once the component reports an outcome. It alerts unless the reason asks for
            // silence, then hides the indicator and releases the flag. The empty map passes no
            // launch options.
            component.launchWithMethod(method, loader, (reason) -> {

                if ( !reason.shouldSuppressAlert() ) {
                    loader.handleLaunchFailureForComponent(component, reason);
                }

                indicator.hide();
                isLaunchingAComponent = false;
            }, new HashMap<>() );
		}
		else {
            FMSLog.v("Ignored a request to launch component " + component.identifier() + " because we're already launching a component.");
        }
	}


	public boolean externalLinkLaunchComponentInside( final Uri uri, final Activity activity ) {
		// Returns true whenever the component manager maps the URI to a component, even if
		// launchComponent then drops the request because another launch is in progress.
		final MOBLComponent component = BaseTargetFactory.getInstance().componentManager().componentForURL(uri);
		if (component != null) {
            launchComponent(component, new MOBLComponentLaunchMethodURL(uri), activity);
            return true;
        } else {
            return false;
        }
	}

	void handleLaunchFailureForComponent( final MOBLComponent component, UnlaunchableComponentReason reason ) {

		String message = "";
		// Maps the reason to a localized message. Both expiry cases format the license end date as
		// a medium date, and reasons not listed leave the message empty. The dialog is still shown
		// in that case.
		switch ( reason )
		{
			case componentUnlaunchableNotUnlaunchable:
				message = "";
				break;
			case componentUnlaunchableBecauseMissingLicensePlist:
				message = mContext.getString(R.string.launcher_alert_failed_launch_message_missing_license);
				break;
			case componentUnlaunchableBecauseSubscriptionExpired:
				message = String.format( mContext.getString(R.string.launcher_alert_failed_launch_message_expired_subscription),
						DateFormat.getDateInstance( DateFormat.MEDIUM ).format( component.license().subscriptionEnd() ) );
				break;
			case componentUnlaunchableBecauseTrialExpired:
				message = String.format( mContext.getString(R.string.launcher_alert_failed_launch_message_expired_trial),
						DateFormat.getDateInstance( DateFormat.MEDIUM ).format( component.license().subscriptionEnd() ) );
				break;
			case componentUnlaunchableBecauseMissingPublicKeyForLicense:
			case componentUnlaunchableBecauseMissingPublicKeyForInfoPlist:
			case componentUnlaunchableBecauseMissingLicensePlistSig:
			case componentUnlaunchableBecauseBadLicensePlistSig:
			case componentUnlaunchableBecauseIncorrectDeviceIdInLicense:
			case componentUnlaunchableBecauseIncorrectComponentIdInLicense:
			case componentUnlaunchableBecauseMissingInfoPlistSig:
			case componentUnlaunchableBecauseBadInfoPlistSig:
			case componentUnlaunchableBecauseMissingInfoPlist:
				// All nine license and signature failures share one template, and this inner
				// switch supplies only the detail text that fills it.
				String errorText = "";
				switch ( reason ) {
					case componentUnlaunchableBecauseMissingPublicKeyForLicense:    errorText = "license public key is missing"; break;
					case componentUnlaunchableBecauseMissingPublicKeyForInfoPlist:  errorText = "info.plist public key is missing"; break;
					case componentUnlaunchableBecauseMissingLicensePlistSig:        errorText = "license signature file is missing"; break;
					case componentUnlaunchableBecauseBadLicensePlistSig:            errorText = "license signature is invalid"; break;
					case componentUnlaunchableBecauseIncorrectDeviceIdInLicense:    errorText = "incorrect device id in license"; break;
					case componentUnlaunchableBecauseIncorrectComponentIdInLicense: errorText = "incorrect component id in license"; break;
					case componentUnlaunchableBecauseMissingInfoPlistSig:           errorText = "missing info.plist signature"; break;
					case componentUnlaunchableBecauseBadInfoPlistSig:               errorText = "invalid info.plist signature"; break;
					case componentUnlaunchableBecauseMissingInfoPlist:              errorText = "component's info.plist is missing"; break;
					default: break; // Suppress Android Studio warnings about switch on enums not being exhaustive
				}

				message = String.format(mContext.getString(R.string.launcher_alert_failed_launch_message_license_error), errorText );
				break;
			case componentUnlaunchableBecausePrelaunchClassIsMissing:
				// The prelaunch class name comes from the bundle's MOBL-PrelaunchClass info key
				// and is passed to getString as its format argument.
				message = String.format(mContext.getString(R.string.launcher_alert_failed_launch_message_missing_prelaunch, component.bundle().stringForInfoDictionaryKey( "MOBL-PrelaunchClass" )));
				break;
			case componentUnlaunchableBecauseCustomReason:
				message = String.format(mContext.getString(R.string.launcher_alert_failed_launch_message_custom), "1");
				break;
			case componentUnlaunchableBecauseOfOtherError:
				message = String.format(mContext.getString(R.string.launcher_alert_failed_launch_message_other), "2");
				break;
			case componentUnlaunchableBecauseOfUnknownReason:
				message = mContext.getString(R.string.launcher_alert_failed_launch_message_unknown_reason);
				break;
			default:
				break;
		}

		try {
            final String finalMessage = message;
            // Posting through runOnUiThread lets this method be called from any thread. If
            // launchingActivity() returns null, the resulting exception is caught and printed, and
            // no alert appears.
            launchingActivity().runOnUiThread( new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       DialogHelper.showErrorWindow( launchingActivity(), finalMessage, mContext.getString(R.string.dialog_button_ok) );
                                                   }
                                               }
            );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void alertUserAboutTrialComponent( final MOBLComponent component, final LaunchCompletion completion ) {
		// Completes at once with the not-unlaunchable reason without showing anything, so trial
		// components proceed unprompted.
		completion.completion( UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable );
	}
	
	@Override
	public void launchURL(final MOBLURLComponentURL url, 
								 final MOBLComponent component, 
								 final LaunchCompletion completion, 
								 final Map<String, Object> options) {

        try {
            // Passes the URL string and the component's long name as the "urlToShow" and "title"
            // extras. Success is reported only after startActivity returns; an exception skips the
            // completion.
            final Intent intent = new Intent(launchingActivity(), WebComponentActivity.class);
            intent.putExtra("urlToShow", url.url().toString());
			intent.putExtra("title", component.longName());
            launchingActivity().startActivity(intent);

            launchingActivity().overridePendingTransition(R.anim.bottom_to_top, R.anim.hold);
            completion.completion( UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable );

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing in this loader; the same holds for presentInformationForComponent and
	 * presentViewController.
	 */
	@Override
	public void uninstallComponentViewController( final MOBLComponent component, final Map<String, Object> options ) {
	}
	
	@Override
	public void installComponentViewController(final MOBLComponent component, final LaunchCompletion completion, final Map<String, Object> options) {
		try {
            // Completes on the UI thread with the not-unlaunchable reason; no view is installed
            // here.
            launchingActivity().runOnUiThread( new Runnable() {
								  @Override
								  public void run() {
                                      completion.completion(UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable);
								  }
							  }
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void presentInformationForComponent( final MOBLComponent component, final Uri uri, final LaunchCompletion completion) {

	}



	@Override
	public Activity launchingActivity() {
		// Re-resolves the activity when the stored one is null or destroyed, caching the
		// foreground activity. The checks after this only log, so callers can still receive null
		// or a destroyed activity.
		if (launchingActivity == null) {
			Log.d("MOBLComponentLoader", "launchingActivity is null");
			launchingActivity = FMSActivity.foregroundActivity();
		} else if (launchingActivity.isDestroyed()) {
			Log.d("MOBLComponentLoader", "launchingActivity is destroyed");
			launchingActivity = FMSActivity.foregroundActivity();
		}
		if (launchingActivity == null) {
			Log.d("MOBLComponentLoader", "foregroundActivity is null");
		} else if (launchingActivity.isDestroyed()) {
			Log.d("MOBLComponentLoader", "foregroundActivity is destroyed");
		}
		return launchingActivity;
	}

	@Override
	public void presentViewController() {

	}
	
	@Override
	public void presentPromptForFeedback( final Uri uri ) {

        try {
            // Delay slightly before showing the prompt
            final MOBLComponentLoader loader = this;
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one; otherwise the exception is caught and printed. The activity is
            // looked up when the runnable fires after 300 ms, not when it is posted.
            new Handler().postDelayed( ()-> {
                final Intent intent = new Intent(loader.launchingActivity(), FMSPromptForFeedbackActivity.class);
                intent.putExtra("uri", uri.toString());
                loader.launchingActivity().startActivity(intent);
            }, 300);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
	}
}
