/*
 * Lists the reasons a component can fail to launch, each with a fixed integer code read through
 * value(). Code 0 means the launch is not blocked, codes 1 to 17 name specific failures, and 99 is
 * the catch-all. shouldSuppressAlert marks three reasons whose abort should raise no alert.
 */
package com.zalnolin.mobl;

/**
 * An enumeration describing why a component can't be launched
 *
 */
public enum UnlaunchableComponentReason {
    /**
     * Code 0 works as the success value; launch completions compare against it to choose between
     * finalizing and aborting.
     */
    componentUnlaunchableNotUnlaunchable(0),
    componentUnlaunchableBecauseMissingPublicKeyForLicense(1),
    componentUnlaunchableBecauseMissingPublicKeyForInfoPlist(2),
    componentUnlaunchableBecauseMissingLicensePlist(3),
    componentUnlaunchableBecauseMissingLicensePlistSig(4),
    componentUnlaunchableBecauseBadLicensePlistSig(5),
    componentUnlaunchableBecauseIncorrectDeviceIdInLicense(6),
    componentUnlaunchableBecauseIncorrectComponentIdInLicense(7),
    componentUnlaunchableBecauseSubscriptionExpired(8),
    componentUnlaunchableBecauseTrialExpired(9),
    componentUnlaunchableBecauseMissingInfoPlistSig(10),
    componentUnlaunchableBecauseBadInfoPlistSig(11),
    componentUnlaunchableBecauseMissingInfoPlist(12),
    componentUnlaunchableBecauseCustomReason(13),
    componentUnlaunchableBecauseOfOtherError(14),
    componentUnlaunchableBecausePrelaunchClassIsMissing(15),
    componentUnlaunchableBecauseLaunchCanceledByUser(16),
    componentUnlaunchableBecauseKillSwitchPreventedLaunch(17),

    /**
     * The unknown reason sits at 99, apart from the consecutive 0 to 17 range.
     */
    componentUnlaunchableBecauseOfUnknownReason(99);

    private int value;

    private UnlaunchableComponentReason(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Only not-unlaunchable, kill-switch and canceled-by-user return true; every other constant
     * returns false.
     */
    public boolean shouldSuppressAlert() {
        return ((this == UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable)
                || (this == UnlaunchableComponentReason.componentUnlaunchableBecauseKillSwitchPreventedLaunch)
                || (this == UnlaunchableComponentReason.componentUnlaunchableBecauseLaunchCanceledByUser));
    }

}
