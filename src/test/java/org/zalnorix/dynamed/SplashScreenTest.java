/*
 * Drives a first start of the app under Robolectric: it sets up a device, installs one component
 * folder and starts the activity that the package manager names as the app's launcher. It then
 * checks three things: the component manager lists the installed component, the terms dialog's web
 * view holds the terms text, and pressing OK starts the login activity, clears the terms flag in
 * the target config and finishes the start screen.
 */
package org.zalnorix.dynamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.lancher.activity.LoginActivity;

import zalnorix.dynamed.activity.R;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void firstStartScansComponentsShowsTheTermsAndAgreeingGoesOnToLogin() {
        AppRun.device();
        AppRun.install("ComingSoon.component");
        // The intent comes from the package manager, as on a device, so the manifest's launcher
        // filter picks the activity rather than the test.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = AppRun.start(launch);

        Dialog terms = AppRun.await(ShadowDialog::getLatestDialog);
        List<String> names = new ArrayList<String>();
        for (MOBLComponent component : BaseTargetFactory.getInstance().componentManager().visibleComponents()) {
            names.add(component.identifier());
        }
        assertTrue(names.toString(), names.contains("BD686A12-6B1A-4D7F-B81D-8C6C6A3DEDC2"));
        WebView text = terms.findViewById(R.id.webViewCustomDealog);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Terms of Use"));

        // isShowTos is checked only after this click, so the click on OK is what must turn it off.
        terms.findViewById(R.id.ButtonCustomDialogOk).performClick();

        Intent next = AppRun.await(AppRun::nextStarted);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(BaseTargetFactory.getInstance().getTargetConfig().isShowTos());
        assertTrue(splash.isFinishing());
    }
}
