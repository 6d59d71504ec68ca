/*
 * Drives the launcher's catalog tab under Robolectric against CatalogStandInServer, which is
 * started before and stopped after each test. Tests reach their screens through shared static
 * helpers. launcher and startLauncher configure BaseTargetFactory and bind NetUpdateService before
 * starting LancherTabActivity. openCatalogTab and buyScreen reach the store's ActivityGroup in tab
 * "2". install writes a component folder and a licence plist to disk and refreshes the component
 * manager, so the buy screen reads that state. alert and tap drive dialogs by waiting for an exact
 * message, then clicking a visible button by its label; InstalledProductsTest reuses install,
 * startLauncher, launcher, alert and tap.
 */
package com.zalnolin.mobl.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.DelegatLauncherConfig;
import com.zalnolin.mobl.ui.activity.CatalogProductActivity;
import com.zalnolin.mobl.ui.activity.CatalogView;
import com.zalnolin.mobl.ui.activity.DetailBayActivity;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.ui.activity.ProductDetailActivity;
import com.zalnolin.mobl.ui.activity.UpdateActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.zalnorix.dynamed.AppRun;

import stubs.catalog.CatalogStandInServer;

/**
 * The store in the launcher form that has a catalog tab (tab 2 of DelegatLauncherConfig), served
 * by the catalog stand-in with its shipped catalog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogTest {
    /**
     * Product identifiers known to the server's catalog. ALPHA is only ever shown as not
     * installed, with a price and a trial. BETA is the product the tests install with a chosen
     * licence end.
     */
    static final String ALPHA = "0A1F0000-0000-4000-8000-000000000101";
    static final String BETA = "0A1F0000-0000-4000-8000-000000000102";

    @Before
    public void startServer() throws Exception {
        // Every test gets its own server run, because the screens fetch categories, products,
        // icons and prices from it.
        CatalogStandInServer.start();
    }

    @After
    public void stopServer() {
        CatalogStandInServer.stop();
    }

    @Test
    public void categoriesListedThenACategorysProductsWithIconsThenAProductWithItsDescriptionPage() throws Exception {
        // The catalog tab shows its categories first; each click replaces the store group's
        // current activity, which is why the next screen is always read from getCurrentActivity.
        ActivityGroup store = openCatalogTab(startLauncher());
        CatalogView catalog = (CatalogView) store.getCurrentActivity();
        // The categories come from the server, so this polls until the list has an adapter with at
        // least one row and then returns the list itself.
        ListView categories = AppRun.await(() -> {
            ListView list = catalog.findViewById(R.id.list);
            return list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
        });
        // "All Titles" leads the server's categories, so the category at position 2 is
        // "Reference".
        assertEquals(Arrays.asList("All Titles", "Calculators", "Reference"), rows(categories));

        shadowOf(categories).performItemClick(2);
        CatalogProductActivity products = (CatalogProductActivity) store.getCurrentActivity();
        ListView productList = products.findViewById(R.id.list_product);
        assertEquals(Arrays.asList("Alpha Reference", "Gamma Notes"), rows(productList));
        // The row's view is built straight from the adapter so that its icon can be watched while
        // it loads.
        View row = productList.getAdapter().getView(0, null, productList);
        ImageView icon = row.findViewById(R.id.icon);
        // the stub shows until the icon has come from the server
        BitmapDrawable loaded = AppRun.await(() -> icon.getDrawable() instanceof BitmapDrawable
                && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.stub
                ? (BitmapDrawable) icon.getDrawable() : null);
        // A width of 57 shows that the bitmap is the served icon rather than the stub drawable.
        assertEquals(57, loaded.getBitmap().getWidth());

        // Clicking row 0 ("Alpha Reference") opens its detail screen with title, image and a
        // WebView.
        shadowOf(productList).performItemClick(0);
        ProductDetailActivity detail = (ProductDetailActivity) store.getCurrentActivity();
        assertEquals("Alpha Reference", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.imageView1)).getDrawable());
        String page = shadowOf((WebView) detail.findViewById(R.id.webView1)).getLastLoadedUrl();
        // The description page is a URL on the local server; it is fetched again below to prove
        // that the server really serves the product's heading.
        assertEquals("http://127.0.0.1:18080/catalog/alpha.html", page);
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Alpha Reference</h1>"));
        }
    }

    @Test
    public void theBuyScreensButtonsFollowTheProductsFlagsAndItsLicencesExpiry() throws Exception {
        // ALPHA has no installed component, so the screen offers buying and a trial and hides both
        // install buttons.
        DetailBayActivity alpha = buyScreen(ALPHA);
        assertShown("Buy $9.99", alpha, R.id.buy);
        assertShown("Try for 7 days", alpha, R.id.tryy);
        assertEquals(View.GONE, alpha.findViewById(R.id.Install).getVisibility());
        assertEquals(View.GONE, alpha.findViewById(R.id.UnInstall).getVisibility());

        // A licence that ended one day ago turns Buy into Renew and still offers Install.
        Date ended = install(BETA, -1);
        DetailBayActivity expired = buyScreen(BETA);
        assertShown("Renew for $0.00", expired, R.id.buy);
        assertShown("Install", expired, R.id.Install);
        // install truncates the end to whole seconds, so the Date it returns equals the one parsed
        // back from the plist and the two formatted texts match.
        assertShown("Subscription expires on " + ended.toLocaleString(), expired, R.id.describe_button);

        // Writing the same licence file again with a 30-day end replaces the expired one; a valid
        // licence hides Buy and shows Uninstall.
        Date ends = install(BETA, 30);
        DetailBayActivity valid = buyScreen(BETA);
        assertEquals(View.GONE, valid.findViewById(R.id.buy).getVisibility());
        assertShown("Install", valid, R.id.Install);
        assertShown("Uninstall", valid, R.id.UnInstall);
        assertShown("Subscription expires on " + ends.toLocaleString(), valid, R.id.describe_button);
        assertEquals(View.GONE, valid.findViewById(R.id.license_button).getVisibility());
    }

    @Test
    public void anInstalledProductsAboutPageIsShownFromItsComponent() throws Exception {
        // install creates BETA's component folder, so about.html can be written straight into it.
        install(BETA, 30);
        String about = "<html><body><p>About this sample.</p></body></html>\n";
        Files.write(new File(MOBL.urlForInstalledComponents().getPath(), BETA + ".component/about.html").toPath(),
                about.getBytes(StandardCharsets.UTF_8));
        DetailBayActivity screen = buyScreen(BETA);
        screen.findViewById(R.id.about).performClick();

        Dialog page = AppRun.await(ShadowDialog::getLatestDialog);
        // The dialog's WebView is loaded through loadDataWithBaseURL with the file's content, and
        // the comparison includes the trailing newline.
        assertEquals(about, shadowOf((WebView) page.findViewById(R.id.webViewCustomDealog)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aPurchaseIsRefusedAsUnpaidAndGoesThroughWhenPaidThenTheUpdateTabOpens() throws Exception {
        // Purchases need a signed-in account, so the token the server issues for this user is
        // stored before the screen opens.
        AccountClass.getInstance(RuntimeEnvironment.getApplication())
                .setAuthen_token(CatalogStandInServer.tokenFor("buyer@example.com", "pass1"));
        DetailBayActivity alpha = buyScreen(ALPHA);
        LancherTabActivity launcher = (LancherTabActivity) alpha.getParent().getParent();

        alpha.findViewById(R.id.buy).performClick();
        // Before the server's paid flag is set, confirming the purchase ends in the server's
        // refusal message.
        tap(alert("Do you want to buy this product?"), "OK");
        tap(alert("This test server takes no payment."), "Close");

        // paid is a static flag on the server; once it is set, the same confirmation goes through.
        CatalogStandInServer.paid = true;
        alpha.findViewById(R.id.buy).performClick();
        tap(alert("Do you want to buy this product?"), "OK");
        // The success result uses a different layout from the alerts, so this waits until the
        // latest dialog has a dialog_error_msg view.
        Dialog done = AppRun.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_error_msg) != null
                ? ShadowDialog.getLatestDialog() : null);
        assertEquals("Thank you for your purchase. The product will be installed with the next update.",
                ((TextView) done.findViewById(R.id.dialog_error_msg)).getText().toString());

        // Confirming switches the launcher to tab 4, the update tab; the settle lets that switch
        // run before it is checked.
        done.findViewById(R.id.dialog_Button_yes).performClick();
        AppRun.settle(200);
        assertEquals(4, launcher.getTabHost().getCurrentTab());
        assertTrue(launcher.getLocalActivityManager().getActivity("4") instanceof UpdateActivity);
    }

    @Test
    public void aTrialAndAnActivationBySerialKeyAreRefusedWithTheReasonShown() throws Exception {
        // The trial and activation requests also need the signed-in token.
        AccountClass.getInstance(RuntimeEnvironment.getApplication())
                .setAuthen_token(CatalogStandInServer.tokenFor("buyer@example.com", "pass1"));
        DetailBayActivity alpha = buyScreen(ALPHA);
        alpha.findViewById(R.id.tryy).performClick();
        // The message is matched exactly, including the two sentences joined without a space.
        tap(alert("The trial could not be started.This test server grants no licence."), "Close");

        // A launch intent carrying a register link opens the settings in tab "3" instead of the
        // update tab.
        LancherTabActivity launcher = launcher(new Intent().putExtra("dataString", "mobl://register/ABCD2345EFGH6789"), false);
        FragmentActivity settings = (FragmentActivity) launcher.getLocalActivityManager().getActivity("3");
        TextView key = AppRun.await(() -> settings.findViewById(R.id.TextViewKey));
        // The 16-character key is shown split into two groups of eight joined by a hyphen.
        assertEquals("ABCD2345-EFGH6789", key.getText().toString());
        // Submitting the key is refused by the server and the generic purchase-problem alert
        // appears.
        settings.findViewById(R.id.ButtonIncompliteKey1).performClick();
        tap(alert("There was a problem with the purchase. Please try again later."), "Close");
    }

    /** Opens the buy screen of a product as the launcher does for a product to manage. */
    static DetailBayActivity buyScreen(String pdavUniqueId) {
        LancherTabActivity launcher = startLauncher();
        // Counting the dialogs already shown lets the check below look only at dialogs this screen
        // opened.
        int shown = ShadowDialog.getShownDialogs().size();
        // The launcher opens the product's buy screen inside the catalog tab's group "2".
        launcher.startCatalogDetailBayActivity(pdavUniqueId);
        ActivityGroup store = (ActivityGroup) launcher.getLocalActivityManager().getActivity("2");
        DetailBayActivity screen = (DetailBayActivity) store.getCurrentActivity();
        // title_charge is filled once the product's details arrive. The extra settle gives any
        // follow-up work time to post a dialog before the check.
        AppRun.await(() -> ((TextView) screen.findViewById(R.id.title_charge)).getText().length() > 0);
        AppRun.settle(100);
        // nothing is asked until the user touches a button or the auto-renew spinner
        assertTrue(AppRun.showingSince(shown).isEmpty());
        return screen;
    }

    /**
     * Installs the product's component with a licence that ends the given number of days from now,
     * as an update would (the licence's signature is not needed to read its end).
     */
    static Date install(String pdavUniqueId, int days) throws Exception {
        // Components live in a folder named "<id>.component" under the installed-components
        // directory; mkdirs also creates missing parents.
        File dir = new File(MOBL.urlForInstalledComponents().getPath(), pdavUniqueId + ".component");
        dir.mkdirs();
        // Info.plist gives the identifier, type and the name "Sample" that the add-ons list and
        // the delete prompt show, and marks the component as deletable.
        Files.write(new File(dir, "Info.plist").toPath(), plist("<key>PDAV-UniqueID</key><string>" + pdavUniqueId
                + "</string><key>PDAV-ComponentType</key><integer>6</integer><key>PDAV-ComponentName</key>"
                + "<string>Sample</string><key>PDAV-FlagCanBeDeleted</key><true/>"));
        // The end is computed in whole seconds, because the plist date carries no milliseconds.
        // The L keeps days*86400 from overflowing int; for example, days 30 adds 2,592,000 seconds
        // and days -1 subtracts 86,400.
        Date end = new Date((System.currentTimeMillis() / 1000 + days * 86400L) * 1000);
        // The literal Z pattern, together with the UTC time zone, writes the date as an ISO-8601
        // UTC timestamp.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        File licences = new File(MOBL.pathForComponentLicenses());
        licences.mkdirs();
        Files.write(new File(licences, pdavUniqueId + ".plist").toPath(), plist("<key>componentUniqueIdentifier</key><string>"
                + pdavUniqueId + "</string><key>licenseType</key><string>permanent</string>"
                + "<key>expirationDate</key><date>" + format.format(end) + "</date>"));
        // Without this refresh the component manager would not see the new folder and licence, and
        // screens would show the previous state.
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
        return end;
    }

    /**
     * Wraps the given key/value entries in a plist dict, as UTF-8 XML.
     */
    private static byte[] plist(String entries) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + entries
                + "</dict></plist>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Checks both visibility and exact text; buttons pass, because Button is a TextView.
     */
    static void assertShown(String text, Activity screen, int id) {
        TextView view = screen.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(text, view.getText().toString());
    }

    /** Waits for the alert with this message. */
    static Dialog alert(String message) {
        // Polls the latest dialog; a dialog that is missing or no longer showing counts as not yet
        // there.
        return AppRun.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(com.zalnolin.fmslib.R.id.tv_message);
            // Only an exact match of the fmslib message view's text returns, so an earlier alert
            // that is still the latest is not mistaken for the awaited one.
            return text != null && text.getText().toString().equals(message) ? dialog : null;
        });
    }

    /** Taps the dialog's shown button with this label. */
    static void tap(Dialog dialog, String label) {
        // Searches the dialog's whole window, so buttons in any of the alert's button rows are
        // found.
        Button button = find(dialog.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, button);
        button.performClick();
        // The settle lets the click's follow-up work, such as the next dialog or a server call,
        // start before the caller goes on.
        AppRun.settle(100);
    }

    private static Button find(View view, String label) {
        // A hidden view's whole subtree is skipped, so a same-labelled button in an unused, hidden
        // button row is never chosen.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order; the first visible match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Starts the launcher form with the catalog tab. It opens on the Update tab, which binds
     * NetUpdateService, so the host is given that service's binder, as a device would.
     */
    static LancherTabActivity startLauncher() {
        // true is passed as onUpdateTab, which opens the launcher on the Update tab as described
        // above.
        return launcher(new Intent(), true);
    }

    static LancherTabActivity launcher(Intent intent, boolean onUpdateTab) {
        // A fresh DelegatLauncherConfig and target flags are set before the start, so each launch
        // begins from the same settings whatever a previous call left.
        AppRun.device();
        BaseTargetFactory.getInstance().setDelegatLauncherConfig(new DelegatLauncherConfig());
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        BaseTargetFactory.getInstance().getTargetConfig().setApplicationUpdateWasCall(onUpdateTab);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has no service to bind on its own, so bindService for NetUpdateService is
        // answered with the binder of a service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetUpdateService.class),
                Robolectric.setupService(NetUpdateService.class).onBind(null));
        // setClass keeps any extras already on the intent, such as the dataString register link.
        return (LancherTabActivity) AppRun.start(intent.setClass(app, LancherTabActivity.class));
    }

    static ActivityGroup openCatalogTab(LancherTabActivity launcher) {
        // Tab index 2 is the catalog tab, and its activity is registered under the id "2".
        launcher.getTabWidget().getChildTabViewAt(2).performClick();
        Activity store = launcher.getLocalActivityManager().getActivity("2");
        assertNotNull("the catalog tab shows no activity", store);
        return (ActivityGroup) store;
    }

    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Catalog rows are RowItems whose title is what the list shows; any other item falls
            // back to toString.
            texts.add(item instanceof RowItem ? ((RowItem) item).getTitle() : item.toString());
        }
        return texts;
    }
}
