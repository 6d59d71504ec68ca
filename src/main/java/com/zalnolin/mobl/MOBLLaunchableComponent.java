package com.zalnolin.mobl;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSActivity;

import java.util.Date;
import java.util.Map;

/**
 * An abstract MOBL component that can be launched
 *
 */
abstract public class MOBLLaunchableComponent extends MOBLComponent {

	/**
	 * Resolved on first use from the implementation bundle's "NSPrincipalClass" entry and cached
	 * here. It stays null when the lookup fails, so each later call tries the lookup again.
	 */
	private Class<MOBLLaunchableComponentInterface> principalClass;

	private MOBLLaunchableComponentInterface launchedInstance;

	/**
	 * Returns a componet's principal class.
	 *
	 * @return the principal class
	 */
	public Class<MOBLLaunchableComponentInterface> principalClass() {
		if (principalClass == null) {
			// The name is taken as relative to the component package: an entry "Foo" resolves to
			// com.zalnolin.mobl.component.Foo. A missing class is logged and null is
			// returned.
			MOBLBundle bundle = implementationBundle();
			if (bundle == null) {
				return null;
			}
			String className = bundle.stringForInfoDictionaryKey(
                    "NSPrincipalClass");
			try {
				principalClass = (Class<MOBLLaunchableComponentInterface>) Class
						.forName("com.zalnolin.mobl.component." + className);
			} catch (ClassNotFoundException e) {
				Log.d(FMSApplication.APP_LOG_TAG,
						"Could not find class for " + className);
				e.printStackTrace();
			}
		}
		return principalClass;
	}

	/**
	 * If principal class is specified, creates an instance of the object and
	 * sets up the operation mode
	 * @return an instance of the object
	 */
	public MOBLLaunchableComponentInterface instantiate() {
		// Every call builds a new instance, with nothing cached. It returns null when the class is
		// missing or when construction or initWithComponent throws.
		MOBLLaunchableComponentInterface instance = null;
		if (principalClass() != null) {
			try {
				instance = principalClass().newInstance();
				// The parent is the loader's launching activity when a loader is set, otherwise
				// the current foreground activity.
				instance.initWithComponent(this, loader == null ? FMSActivity.foregroundActivity()
						: loader.launchingActivity());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (instance != null) {
			// This starts as fully restricted, so a badLicenseBehavior value other than 1 or 2
			// keeps full restriction.
			MOBLLaunchableComponentInterface.ComponentOperationMode m = MOBLLaunchableComponentInterface.ComponentOperationMode.ComponentOperationModeFullyRestricted;

			// The license is validated only for locked components; an unlocked component is always
			// unrestricted.
			Boolean isOK = !isLocked()
					|| (license().validate() == MOBLComponentLicense.LicenseValidationResult.LicenseValidationResultOK);
			if (isOK) {
				m = MOBLLaunchableComponentInterface.ComponentOperationMode.ComponentOperationModeUnrestricted;
			}
			else {
				switch (badLicenseBehavior()) {
				case 1:
					m = MOBLLaunchableComponentInterface.ComponentOperationMode.ComponentOperationModePartiallyRestricted;
					break;
				case 2:
					m = MOBLLaunchableComponentInterface.ComponentOperationMode.ComponentOperationModeFullyRestricted;
					break;
				default:
					break;
				}
			}
			instance.setOperationMode(m);
		}

		return instance;
	}

	/**
	 * Returns the instance of a launchable interface
	 * @return the instance
	 */
	public MOBLLaunchableComponentInterface launchedInstance() {
		return launchedInstance;
	}

	@Override
	public void finishInitialization(MOBLComponentManager mgr) {
		// This uses a fresh instance just for the notification; it is not stored in
		// launchedInstance.
		MOBLLaunchableComponentInterface instance = instantiate();
		if (instance != null) {
			instance.componentWasAddedToComponentManager(mgr);
		}
        super.finishInitialization(mgr);
	}

    @Override
    public void finishUpdate(MOBLComponentManager mgr) {
        MOBLLaunchableComponentInterface instance = instantiate();
        if (instance != null) {
            instance.componentWasUpdatedByComponentManager(mgr);
        }
        super.finishUpdate(mgr);
    }

    public abstract  MOBLBundle implementationBundle();

	/**
	 * Finalizes the launch of the component
	 */
	@Override
	public void finalizeLaunch() {
		super.finalizeLaunch();
		// The last-launch time is saved before the launch method is told that the launch finished.
		setLastLaunch(new Date());
		launchMethod.finalizeComponentLaunch(this);

		// Check to see whether we should present a prompt for app feedback
		checkIfPromptShouldBePresented();
	}

	/**
	 * Performs final launch step
	 */
	@Override
	public void finalLaunchStep() {
		// The instance is stored before the view controller is installed. It is cleared again if
		// the loader reports any reason other than NotUnlaunchable.
		launchedInstance = instantiate();

		loader.installComponentViewController(this, new LaunchCompletion() {
			@Override
			public void completion(UnlaunchableComponentReason reason) {
				if (reason != UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable) {
					abortLaunchWithReason(reason);
					MOBLLaunchableComponent.this.launchedInstance = null;
				}
				else {
					finalizeLaunch();
				}
			}
		}, launchOptions);

	}

	/**
	 * Performs unlaunch
	 */
	@Override
	public void performUnlaunch() {
		// The instance is told it will unload before its view controller is removed.
		launchedInstance.componentWillUnload();

		loader.uninstallComponentViewController(this, unlaunchOptions);
		launchedInstance = null;
		super.performUnlaunch();
	}

	/* ------------------------------
	 * "Last launched"
	 * ------------------------------
	 */

	private String lastLaunchKey() {
		// There is one key per component, kept in the "mobl" preference group.
		return "lastLaunch_" + identifier();
	}

	private void setLastLaunch(Date date) {
		FMSPreferences.setPreferenceString("mobl", lastLaunchKey(),
                FMSDate.stringFromDate(date));
	}

	public Date lastLaunch() {
		// The distant past is passed as the default value, so a component with no stored launch
		// sorts as the oldest.
		return FMSDate.dateFromString(FMSPreferences.preferenceString("mobl", lastLaunchKey()),
                FMSDate.distantPast());
	}

	/**
	 * Injects a prompt for a user feedback and rating of the application.
	 */
	private void checkIfPromptShouldBePresented() {

		MOBLBundle b = bundle();

		// Only bundles that set this flag count toward the feedback prompt. The tracker decides
		// when a prompt is due.
		if (b.booleanForInfoDictionaryKey("MOBL-shouldIncrementFeedbackCounter")) {

			// Increment tracking count

			FMSFeedbackPromptTracker promptTracker = FMSFeedbackPromptTracker
					.feedbackPromptTrackerWithURL(FMSFeedbackPromptTracker.getUri());
			boolean shouldPresent = promptTracker.incrementTrackingCount();

			if (shouldPresent) {
				loader.presentPromptForFeedback(promptTracker.uri());
			}
		}

	}

	public Map capabilities() {
		return null;
	}
}
