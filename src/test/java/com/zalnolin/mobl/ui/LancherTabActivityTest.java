/*
 * Tests the tab launcher as it starts after an update was asked for, which makes it open the
 * Update tab. Each test taps the Account tab, takes the settings activity embedded there, and
 * drives its menu, whose fragment in the menu frame is looked up again on each use, since a
 * language switch replaces it. Tests that sign in start the catalog server themselves, and it is
 * stopped after every test. Pages, dialogs and started intents are reached through the shared
 * helper that idles the main looper until a condition holds.
 */
package com.zalnolin.mobl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.xml.plist.util.Stringer;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.ui.fragment.preference.FragmentActivityPreference;
import com.zalnolin.mobl.ui.fragment.preference.FragmentPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.AppRun;

import pelsaTra.vReader.Activities.vReaderPhoneActivity;
import pelsaTra.vReader.Books;

import stubs.catalog.CatalogStandInServer;

@RunWith(RobolectricTestRunner.class)
public class LancherTabActivityTest {

    /**
     * Runs after each test, including tests that never started the server.
     */
    @After
    public void stopServer() {
        CatalogStandInServer.stop();
    }

    @Test
    public void accountTabHostsTheSettingsMenuWithTheItemsDynaMedAllows() {
        LancherTabActivity launcher = startLauncher();
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < launcher.getTabWidget().getTabCount(); i++) {
            tabs.add(text(launcher.getTabWidget().getChildTabViewAt(i).findViewById(R.id.title)));
        }
        // Reads the title view of each tab in order, so the order of the tabs is checked as well
        // as their names.
        assertEquals(Arrays.asList("DynaMed", "Account", "Update"), tabs);
        // Tab 2 is current because startLauncher marks an update as asked for.
        assertEquals(2, launcher.getTabHost().getCurrentTab());

        Activity settings = openAccountTab(launcher);

        // The settings activity is embedded in the launcher: its parent is the launcher and its
        // window's decor view is the first child of the tab content frame.
        assertTrue(settings instanceof FragmentActivityPreference);
        assertSame(launcher, settings.getParent());
        assertSame(settings.getWindow().getDecorView(),
                ((ViewGroup) launcher.findViewById(android.R.id.tabcontent)).getChildAt(0));
        // Activation and add-ons are off in DynaMed, the update tab replaces "check now", and the
        // server settings are for debug builds.
        List<String> items = new ArrayList<String>();
        // The menu holds more rows than it shows, so only visible Button rows are collected, which
        // leaves the allowed items in their on-screen order.
        ViewGroup rows = menu(settings).findViewById(R.id.LinearLayoutContainerPrefernces);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof Button && row.getVisibility() == View.VISIBLE) {
                items.add(((Button) row).getText().toString());
            }
        }
        assertEquals(Arrays.asList("Device Information", "Language", "My Account", "Send Feedback"), items);
    }

    @Test
    public void deviceInformationShowsVersionAndDeviceIdAndOpensTermsAndWhatsNew() throws Exception {
        Activity settings = openAccountTab(startLauncher());

        menu(settings).findViewById(R.id.ButtonDeviceInfo).performClick();

        // The page is built after the tap, so the test waits until its version field exists.
        AppRun.await(() -> settings.findViewById(R.id.textViewVersion));
        PackageInfo info = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0);
        // Only the start is compared, with name and code taken from the installed package; the
        // text after the last hyphen is not checked.
        assertTrue(text(settings.findViewById(R.id.textViewVersion)).startsWith(
                "Version: " + info.versionName + "-" + info.versionCode + "-"));
        assertEquals("Device ID: " + FMSDevice.getSubscriptionId(), text(settings.findViewById(R.id.textViewDeviceID)));
        assertEquals("Device Information", text(settings.findViewById(R.id.TextView01_TitleBar)));
        // Each row opens a dialog whose WebView must hold the same HTML as the asset file.
        assertEquals(asset("files/tos.html"), pageIn(settings, R.id.ContainerTermsOfUse));
        assertEquals(asset("files/whatsnew.html"), pageIn(settings, R.id.ContainerWhatsNew));
    }

    @Test
    public void languageSwitchShowsTheMenuInFrenchAndBackInEnglish() {
        Activity settings = openAccountTab(startLauncher());

        // Starting with row 1 checked, which is English, tapping row 0 switches to French. The
        // second call then sees row 0 checked and taps row 1 to switch back.
        assertEquals(1, pickLanguage(settings, 0));
        // The menu is fetched again because the switch puts a new menu fragment over the old one.
        assertEquals("Informations sur l'appareil", text(menu(settings).findViewById(R.id.ButtonDeviceInfo)));
        assertEquals(0, pickLanguage(settings, 1));
        assertEquals("Device Information", text(menu(settings).findViewById(R.id.ButtonDeviceInfo)));
    }

    @Test
    public void myAccountSignInIsRefusedByTheServerAndTheRefusalIsShown() throws Exception {
        // The catalog server must be running before the sign-in is sent, so it answers with its
        // refusal.
        CatalogStandInServer.start();
        Activity settings = openAccountTab(startLauncher());
        menu(settings).findViewById(R.id.ButtonMyAccount).performClick();
        // Waits until the account field exists, then returns the login layout the form's buttons
        // live in.
        View form = AppRun.await(() -> settings.findViewById(R.id.AccountEdit) != null
                ? settings.findViewById(R.id.RelativeLayoutLogin) : null);

        // Choosing an existing account hides the verify row, so only the account and password
        // fields take part.
        form.findViewById(R.id.ExistAccButton).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.VerifyRow).getVisibility());
        ((EditText) settings.findViewById(R.id.AccountEdit)).setText("reader@example.com");
        ((EditText) form.findViewById(R.id.PasswordEdit)).setText("secret");
        form.findViewById(R.id.CreateLogin).performClick();

        // Any dialog other than the alert controller is passed over until the server's refusal
        // appears.
        Dialog refusal = AppRun.await(() -> ShadowDialog.getLatestDialog() instanceof FMSAlertController
                ? ShadowDialog.getLatestDialog() : null);
        assertEquals("This test server grants no subscription.",
                text(refusal.findViewById(com.zalnolin.fmslib.R.id.tv_message)));
        // After the refusal no token is stored and the login form stays on screen.
        assertEquals("", AccountClass.getInstance(settings).getAuthen_token());
        assertEquals(View.VISIBLE, form.getVisibility());
    }

    @Test
    public void sendFeedbackMailsWithTheAppNameInTheSubject() {
        Activity settings = openAccountTab(startLauncher());

        menu(settings).findViewById(R.id.ButtonSendFeedBack).performClick();

        // Started intents that are not a send action are popped and dropped until the mail intent
        // arrives.
        Intent mail = AppRun.await(() -> {
            Intent next = AppRun.nextStarted();
            return next == null || Intent.ACTION_SEND.equals(next.getAction()) ? next : null;
        });
        assertEquals("DynaMed Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aLinkWithoutAHostFromTheSplashOpensTheDynaMedBook() throws Exception {
        // Sets up the device and book without startLauncher, so the launcher starts with the link
        // and without the update flag.
        AppRun.device();
        Books.installDynaMed();
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        // The link has no "//" after its scheme, so it carries no host, and it reaches the
        // launcher as the splash passes it, in the dataString extra.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), LancherTabActivity.class)
                .putExtra("dataString", "dynamed:login/3f9a2c");

        LancherTabActivity launcher = (LancherTabActivity) AppRun.start(link);

        // Without the update flag the launcher opens tab 0, whose child is the reader for the
        // installed book.
        assertEquals(0, launcher.getTabHost().getCurrentTab());
        assertTrue(launcher.getLocalActivityManager().getActivity("0") instanceof vReaderPhoneActivity);
    }

    /**
     * Starts the launcher as after an update was asked for, which opens the Update tab. Every
     * other start opens tab 0, the DynaMed book, which this build does not hold yet. The Update
     * tab binds NetUpdateService, so the host is given that service's binder, as a device would.
     */
    private static LancherTabActivity startLauncher() {
        AppRun.device();
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        BaseTargetFactory.getInstance().getTargetConfig().setApplicationUpdateWasCall(true);
        Application app = RuntimeEnvironment.getApplication();
        // Registers the binder of a NetUpdateService instance built by Robolectric, so a
        // bindService call for that component from the Update tab connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetUpdateService.class),
                Robolectric.setupService(NetUpdateService.class).onBind(null));
        return (LancherTabActivity) AppRun.start(new Intent(app, LancherTabActivity.class));
    }

    /** Taps the Account tab and gives the activity the tab shows. */
    private static Activity openAccountTab(LancherTabActivity launcher) {
        // The Account tab is index 1, and its child activity is kept under the id "1".
        launcher.getTabWidget().getChildTabViewAt(1).performClick();
        Activity settings = launcher.getLocalActivityManager().getActivity("1");
        assertNotNull("the Account tab shows no activity", settings);
        return settings;
    }

    /** The settings menu on show (a language switch adds a new one over the old). */
    private static View menu(Activity settings) {
        // Polls until the fragment in the menu frame is a preference fragment with a view, then
        // returns that view.
        return AppRun.await(() -> {
            Fragment top = ((FragmentActivity) settings).getSupportFragmentManager()
                    .findFragmentById(R.id.FrameLayoutMenu);
            return top instanceof FragmentPreference ? top.getView() : null;
        });
    }

    /** Opens the language page, taps a row and gives the row that was checked before. */
    private static int pickLanguage(Activity settings, int row) {
        menu(settings).findViewById(R.id.ButtonLocale).performClick();
        ListView list = AppRun.await(() -> settings.findViewById(R.id.list));
        // The checked row is read before the tap, so the caller learns which language was active.
        int checked = list.getCheckedItemPosition();
        shadowOf(list).performItemClick(row);
        return checked;
    }

    /** Taps a row of the device information page and gives the HTML of the page it shows. */
    private static String pageIn(Activity settings, int rowId) {
        settings.findViewById(rowId).performClick();
        // The tapped row shows its page in a dialog, which is the latest one shown.
        Dialog page = AppRun.await(ShadowDialog::getLatestDialog);
        String html = shadowOf((WebView) page.findViewById(R.id.webViewCustomDealog)).getLastLoadDataWithBaseURL().data;
        page.findViewById(R.id.customCloseButton).performClick();
        // The close button must dismiss the dialog, not just hide its content.
        assertFalse(page.isShowing());
        // Clears the dialogs Robolectric has recorded, so the next call's wait does not return
        // this closed one.
        ShadowDialog.reset();
        return html;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String asset(String path) throws Exception {
        // Reads the asset with the same library helper the app uses, giving a string to compare
        // with the WebView's loaded HTML.
        return Stringer.convert(RuntimeEnvironment.getApplication().getAssets().open(path), "").getBuilder().toString();
    }
}
