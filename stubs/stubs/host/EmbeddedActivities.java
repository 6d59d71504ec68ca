package stubs.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android host's handling of activities, which Robolectric lacks: activities
 * embedded in a TabActivity through its LocalActivityManager, as on a device (Robolectric's own
 * shadows give a TabActivity a detached stand-in TabHost, answer getParent() from a field nothing
 * sets, and cannot launch an embedded activity on SDK 35: the SDK sandbox check needs a system
 * context), up navigation, and removeDialog, which dismisses the dialog as the platform's does.
 * Robolectric shadows, registered for the start and every test in
 * src/test/resources/robolectric.properties.
 */
public final class EmbeddedActivities {
    private EmbeddedActivities() {
    }

    /**
     * getParent() gives the activity's real parent (the tab activity for an embedded one). Up
     * navigation goes as the platform does it for a parent in standard launch mode: the parent is
     * started again with the up intent (and so created anew) and this activity finishes; under
     * Robolectric navigateUpTo reaches no activity manager and does nothing.
     */
    @Implements(Activity.class)
    public static class EmbeddedActivity extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            realActivity.finish();
            return true;
        }

        /** As on the platform, a managed dialog that is removed is dismissed too. */
        @Override
        @Implementation
        protected void removeDialog(int id) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    /** The framework's own ActivityGroup (getCurrentActivity from its LocalActivityManager). */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends EmbeddedActivity {
    }

    /** The framework's own TabActivity: getTabHost() is the layout's TabHost. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The app is no SDK sandbox, so no embedded activity is a sandbox activity. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
