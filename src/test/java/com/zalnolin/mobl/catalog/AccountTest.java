/*
 * Tests the My Account page of the launcher's Account tab against a local catalog server that is
 * started before and stopped after each test. myAccount() starts LancherTabActivity with
 * NetUpdateService bound, taps the second tab, waits for the preference menu fragment and opens My
 * Account, returning that tab's activity. signIn() writes a session token and email into the
 * AccountClass singleton before the page opens, so the page starts signed in. Server replies
 * arrive asynchronously, so the tests poll with AppRun.await and AppRun.settle and confirm results
 * through alerts, toasts and field contents.
 */
package com.zalnolin.mobl.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.ui.fragment.preference.FragmentPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zalnorix.dynamed.AppRun;

import stubs.catalog.CatalogStandInServer;

/** My Account in DynaMed's Account tab, against the catalog stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void startServer() throws Exception {
        CatalogStandInServer.start();
    }

    @After
    public void stopServer() {
        CatalogStandInServer.stop();
    }

    @Test
    public void anAccountIsCreatedAndCreatingItAgainIsRefused() {
        // The same creation runs twice, each time on a freshly opened page. The first reply
        // answers the new account and the second answers the duplicate; each alert is dismissed
        // with Close.
        for (String reply : new String[] {"This test server grants no subscription.",
                "An account with this email address exists already."}) {
            Activity settings = myAccount();
            type(settings, R.id.AccountEdit, "new.reader@example.com");
            type(settings, R.id.PasswordEdit, "pass1");
            type(settings, R.id.VerifyEdit, "pass1");
            settings.findViewById(R.id.CreateLogin).performClick();
            CatalogTest.tap(CatalogTest.alert(reply), "Close");
        }
    }

    @Test
    public void billingInfoIsReadWithTheCountryAndStateListsAndUpdated() {
        signIn();
        Activity settings = myAccount();
        // The lambda yields null until the server's account data fills the email field, then
        // yields the field itself.
        EditText account = AppRun.await(() -> text(settings, R.id.AccountEdit).length() > 0
                ? (EditText) settings.findViewById(R.id.AccountEdit) : null);
        assertEquals("reader@example.com", account.getText().toString());
        // A signed-in account's email cannot be edited.
        assertFalse(account.isEnabled());
        Spinner country = settings.findViewById(R.id.spinnerCountry);
        // Row 0 is a prompt, so selection 2 is "United States". The settle lets the state list for
        // that country load before it is read.
        assertEquals(Arrays.asList("Select a country", "Canada", "United States"), rows(country));
        country.setSelection(2);
        AppRun.settle(100);
        Spinner state = settings.findViewById(R.id.spinnerState);
        // Selection 1 is "New York".
        assertEquals(Arrays.asList("Massachusetts", "New York"), rows(state));
        state.setSelection(1);
        type(settings, R.id.NameEdit, "Pat Reader");
        type(settings, R.id.AddresEdit, "1 Main Street");
        type(settings, R.id.CityEdit, "Albany");
        type(settings, R.id.ZipPostalEdit, "12207");
        type(settings, R.id.CardNumberEdit, "4111111111111111");
        type(settings, R.id.ExpMonthEdit, "12");
        type(settings, R.id.ExpYearEdit, "2030");
        type(settings, R.id.SecurityCodeEdit, "123");
        settings.findViewById(R.id.BillingButton).performClick();
        // The update has succeeded only once this toast text appears.
        AppRun.await(() -> "Your account information was updated.".equals(ShadowToast.getTextOfLatestToast()));

        // A fresh page reloads the billing data from the server. Matching fields and spinner
        // positions 2 and 1 show the update was stored, not just kept on screen.
        Activity again = myAccount();
        AppRun.await(() -> text(again, R.id.NameEdit).equals("Pat Reader"));
        assertEquals("Albany", text(again, R.id.CityEdit));
        assertEquals("4111111111111111", text(again, R.id.CardNumberEdit));
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerCountry)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerState)).getSelectedItemPosition());
    }

    @Test
    public void aWrongPasswordOffersAPasswordResetWhichTheServerTakes() {
        // This registers an account whose password is "right", so the login below with "wrong"
        // fails. The returned token is not needed.
        CatalogStandInServer.tokenFor("reader@example.com", "right");
        Activity settings = myAccount();
        // This button switches the form from creating an account to logging in.
        settings.findViewById(R.id.ExistAccButton).performClick();
        type(settings, R.id.AccountEdit, "reader@example.com");
        type(settings, R.id.PasswordEdit, "wrong");
        settings.findViewById(R.id.CreateLogin).performClick();

        // The lambda skips any latest dialog that lacks the error message view, waiting until the
        // login failure dialog is the latest one.
        Dialog failed = AppRun.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.findViewById(R.id.dialog_error_msg) != null ? dialog : null;
        });
        assertEquals("The e-mail address or password is incorrect.",
                ((TextView) failed.findViewById(R.id.dialog_error_msg)).getText().toString());
        CatalogTest.tap(failed, "Reset Password");
        // Tapping Reset Password sends the request, and the server's answer appears as a separate
        // alert.
        CatalogTest.tap(CatalogTest.alert("An e-mail with instructions to reset your password has been sent."), "Close");
    }

    @Test
    public void logOutReturnsToTheLoginFormAndForgetsTheSession() {
        signIn();
        Activity settings = myAccount();
        // A filled email field means the server accepted the session, and the login form is then
        // hidden.
        AppRun.await(() -> text(settings, R.id.AccountEdit).length() > 0);
        assertEquals(View.GONE, settings.findViewById(R.id.RelativeLayoutLogin).getVisibility());

        settings.findViewById(R.id.ButtonLogOut).performClick();

        assertEquals(View.VISIBLE, settings.findViewById(R.id.RelativeLayoutLogin).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.CreditBillingRows).getVisibility());
        // Logging out leaves the stored token and email as empty strings, not null.
        assertEquals("", AccountClass.getInstance(settings).getAuthen_token());
        assertEquals("", AccountClass.getInstance(settings).getEmail());
    }

    @Test
    public void aSessionTheServerDoesNotKnowReturnsToTheLoginForm() {
        // The server does not know this token, so the page must clear the session itself once the
        // server refuses it.
        AccountClass.getInstance(RuntimeEnvironment.getApplication()).setAuthen_token("ended-session");
        Activity settings = myAccount();

        AppRun.await(() -> AccountClass.getInstance(settings).getAuthen_token().isEmpty());
        // The store is cleared before the views switch back to the login form, so the test settles
        // first.
        AppRun.settle(100);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.RelativeLayoutLogin).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.CreditBillingRows).getVisibility());
    }

    /** Behind the sign-in: the store holds a session of the stand-in's account. */
    private static void signIn() {
        // This is the same AccountClass instance the page reads, because getInstance is given the
        // application here and the page's activity in the tests.
        AccountClass store = AccountClass.getInstance(RuntimeEnvironment.getApplication());
        store.setAuthen_token(CatalogStandInServer.tokenFor("reader@example.com", "pass1"));
        store.setEmail("reader@example.com");
    }

    /**
     * Starts the launcher on its Update tab (binding NetUpdateService, as a device would), opens
     * the Account tab and its My Account page.
     */
    private static Activity myAccount() {
        AppRun.device();
        // Both flags are set before the launcher starts, so they are already in place when its
        // start-up code reads them.
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        BaseTargetFactory.getInstance().getTargetConfig().setApplicationUpdateWasCall(true);
        Application app = RuntimeEnvironment.getApplication();
        // A bindService call for NetUpdateService is then given the binder of a service instance
        // set up by Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetUpdateService.class),
                Robolectric.setupService(NetUpdateService.class).onBind(null));
        LancherTabActivity launcher = (LancherTabActivity) AppRun.start(new Intent(app, LancherTabActivity.class));
        // Tab index 1 is the Account tab, and its activity is registered in the
        // LocalActivityManager under the id "1".
        launcher.getTabWidget().getChildTabViewAt(1).performClick();
        FragmentActivity settings = (FragmentActivity) launcher.getLocalActivityManager().getActivity("1");
        // The menu fragment is added to FrameLayoutMenu asynchronously, so this polls until it is
        // a FragmentPreference with a view.
        View menu = AppRun.await(() -> {
            Fragment top = settings.getSupportFragmentManager().findFragmentById(R.id.FrameLayoutMenu);
            return top instanceof FragmentPreference ? top.getView() : null;
        });
        menu.findViewById(R.id.ButtonMyAccount).performClick();
        // Returns only once the My Account form's email field exists.
        AppRun.await(() -> settings.findViewById(R.id.AccountEdit));
        return settings;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds each row's view through the adapter with no view to reuse and reads its text. This
     * expects every row view to be a TextView.
     */
    private static List<String> rows(Spinner spinner) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            texts.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        }
        return texts;
    }
}
