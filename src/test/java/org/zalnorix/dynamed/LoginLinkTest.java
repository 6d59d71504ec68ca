/*
 * Tests the splash screen's handling of dynamed links opened with a view intent. A link with a
 * host leads to a sign-in against the local catalog server, which refuses it; the app then shows
 * the refusal, goes to the login screen with no valid session and stays there. A link without a
 * host skips the sign-in and goes to the login screen. Each test dismisses the splash's first
 * dialog with its OK button before checking what follows.
 */
package org.zalnorix.dynamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.mobl.target.BaseTargetFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.bll.membersOnly_SP_helper.AuthSession;
import org.zalnorix.dynamed.lancher.activity.LoginActivity;
import org.zalnorix.dynamed.lancher.activity.SplashScreenActivity;

import stubs.catalog.CatalogStandInServer;
import zalnorix.dynamed.activity.R;

@RunWith(RobolectricTestRunner.class)
public class LoginLinkTest {

    /** Ends the app as between two starts: the next test's app builds its target factory anew. */
    @After
    public void stopServerAndApp() {
        CatalogStandInServer.stop();
        BaseTargetFactory.getInstance().destroy();
    }

    @Test
    public void aLoginLinkIsRefusedByTheServerAndTheAppStaysAtLogin() throws Exception {
        // The server is started before the splash sees the link, because the link's sign-in goes
        // to it.
        CatalogStandInServer.start();
        AppRun.device();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dynamed://login/3f9a2c"),
                RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        AppRun.start(link);
        // The splash first shows its own dialog, and its OK button lets the link handling go on.
        AppRun.await(ShadowDialog::getLatestDialog).findViewById(R.id.ButtonCustomDialogOk).performClick();

        Dialog refusal = AppRun.await(() -> ShadowDialog.getLatestDialog() instanceof FMSAlertController
                ? ShadowDialog.getLatestDialog() : null);
        assertEquals("This test server grants no subscription.",
                ((TextView) refusal.findViewById(com.zalnolin.fmslib.R.id.tv_message)).getText().toString());
        assertEquals("Authentication Failed",
                ((TextView) refusal.findViewById(com.zalnolin.fmslib.R.id.tv_title)).getText().toString());

        // The alert's first button dismisses the refusal, after which the app starts the login
        // screen.
        refusal.findViewById(com.zalnolin.fmslib.R.id.button_0).performClick();
        Intent next = AppRun.await(AppRun::nextStarted);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A refused sign-in leaves no valid session behind.
        assertFalse(AuthSession.getInstance(RuntimeEnvironment.getApplication()).isValid(RuntimeEnvironment.getApplication()));

        LoginActivity login = (LoginActivity) AppRun.start(next);
        // Idles for at least 300 ms, long enough for a redirect from the login screen to show up
        // as a started intent.
        AppRun.settle(300);
        assertTrue(AppRun.nextStarted() == null && !login.isFinishing());
    }

    @Test
    public void aLinkWithoutAHostGoesOnToLogin() {
        AppRun.device();
        // "dynamed:login/3f9a2c" has no "//", so Uri.parse gives it no host, and no sign-in is
        // attempted.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dynamed:login/3f9a2c"),
                RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        AppRun.start(link);
        AppRun.await(ShadowDialog::getLatestDialog).findViewById(R.id.ButtonCustomDialogOk).performClick();

        Intent next = AppRun.await(AppRun::nextStarted);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
