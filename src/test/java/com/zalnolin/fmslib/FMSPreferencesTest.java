/*
 * Exercises FMSPreferences, the feedback prompt tracker and the device subscription id under
 * Robolectric. Values written through FMSPreferences are read back both through it and straight
 * from the SharedPreferences file of the same name. Missing keys give empty defaults, and lookup
 * by regular expression must match a whole key. The tracker test follows one tracker through a due
 * prompt, a deferral and a neutral answer.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FMSPreferencesTest {

    @Test
    public void valuesAreKeptInTheFileNamed() {
        FMSPreferences.setPreferenceString("Brand_Preferences", "app_lang", "fr");
        FMSPreferences.setPreferenceBoolean("Brand_Preferences", "showTos", true);
        FMSPreferences.setPreferenceLong("mobl", "updateCall", 42L);

        Context context = RuntimeEnvironment.getApplication();
        // Reading through Context in private mode shows the value went into the SharedPreferences
        // file with that name.
        assertEquals("fr", context.getSharedPreferences("Brand_Preferences", Context.MODE_PRIVATE).getString("app_lang", null));
        assertTrue(context.getSharedPreferences("Brand_Preferences", Context.MODE_PRIVATE).getBoolean("showTos", false));
        assertEquals(42L, FMSPreferences.preferenceLong("mobl", "updateCall"));
        // Files are separate: a key written to Brand_Preferences is absent from mobl.
        assertFalse(FMSPreferences.preferenceExists("mobl", "app_lang"));
    }

    @Test
    public void missingValuesGiveEmptyDefaultsAndKeysMatchAsAWhole() {
        assertEquals("", FMSPreferences.preferenceString("mobl", "missing"));
        assertFalse(FMSPreferences.preferenceBoolean("mobl", "missing"));

        FMSPreferences.setPreferenceBoolean("prefs", "favourites_A", true);
        FMSPreferences.setPreferenceBoolean("prefs", "favourites_B", true);
        FMSPreferences.setPreferenceBoolean("prefs", "my_favourites_C", true);
        // my_favourites_C contains the pattern but does not start with it, so only a whole-key
        // match leaves it out.
        Set<String> keys = FMSPreferences.keysMatching("prefs", "favourites_.*");
        assertEquals(Set.of("favourites_A", "favourites_B"), keys);

        FMSPreferences.removePreference("prefs", "favourites_A");
        assertEquals(Set.of("favourites_B"), FMSPreferences.keysMatching("prefs", "favourites_.*"));
        FMSPreferences.clearPreferences("prefs");
        assertTrue(FMSPreferences.keysMatching("prefs", ".*").isEmpty());
    }

    @Test
    public void feedbackPromptIsDueEveryTenthUseUntilAnswered() {
        FMSFeedbackPromptTracker tracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(FMSFeedbackPromptTracker.getUri());
        // Uses one to nine return false; the tenth reports that the prompt is due.
        for (int use = 1; use < 10; use++) {
            assertFalse(tracker.incrementTrackingCount());
        }
        assertTrue(tracker.incrementTrackingCount());

        // After a deferral the count starts again: nine more uses, then the tenth is due once
        // more.
        tracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionDefer);
        for (int use = 1; use < 10; use++) {
            tracker.incrementTrackingCount();
        }
        assertTrue(tracker.incrementTrackingCount());

        // A neutral answer stops the prompt: none of the next ten uses reports it as due, and the
        // tracker keeps the last option chosen.
        tracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionNeutral);
        for (int use = 0; use < 10; use++) {
            assertFalse(tracker.incrementTrackingCount());
        }
        assertEquals(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionNeutral, tracker.getLastOption());
    }

    @Test
    public void subscriptionIdStaysTheSame() {
        String id = FMSDevice.getSubscriptionId();
        assertFalse(id.isEmpty());
        assertEquals(id, FMSDevice.getSubscriptionId());
    }
}
