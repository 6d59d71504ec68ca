package com.zalnolin.fmslib;

import android.net.Uri;

/**
 * Counts the uses of what the URI names and tells when to ask the user for feedback: every
 * PROMPT_INTERVAL uses, until the user has answered with anything but "remind me later".
 */
public class FMSFeedbackPromptTracker {
    public enum MOBLFeedbackOption {
        MOBLFeedbackOptionPositive,
        MOBLFeedbackOptionNegative,
        MOBLFeedbackOptionNeutral,
        MOBLFeedbackOptionDefer
    }

    private static final String PREFERENCES_NAME = "FMSFeedbackPromptTracker";
    private static final long PROMPT_INTERVAL = 10;

    private final Uri uri;

    private FMSFeedbackPromptTracker(Uri uri) {
        this.uri = uri;
    }

    public static FMSFeedbackPromptTracker feedbackPromptTrackerWithURL(Uri uri) {
        return new FMSFeedbackPromptTracker(uri);
    }

    /**
     * The app's own page in the store.
     */
    public static Uri getUri() {
        return Uri.parse("market://details?id=" + FMSApplication.appContext().getPackageName());
    }

    public Uri uri() {
        return uri;
    }

    public boolean incrementTrackingCount() {
        String countKey = uri + "#count";
        long count = FMSPreferences.preferenceLong(PREFERENCES_NAME, countKey) + 1;
        FMSPreferences.setPreferenceLong(PREFERENCES_NAME, countKey, count);
        MOBLFeedbackOption lastOption = getLastOption();
        boolean answered = lastOption != null && lastOption != MOBLFeedbackOption.MOBLFeedbackOptionDefer;
        return !answered && count % PROMPT_INTERVAL == 0;
    }

    public void didSelectFeedbackOption(MOBLFeedbackOption option) {
        FMSPreferences.setPreferenceString(PREFERENCES_NAME, uri + "#option", option.name());
    }

    /**
     * The option last selected, or null before any.
     */
    public MOBLFeedbackOption getLastOption() {
        String option = FMSPreferences.preferenceString(PREFERENCES_NAME, uri + "#option");
        return option.length() == 0 ? null : MOBLFeedbackOption.valueOf(option);
    }
}
