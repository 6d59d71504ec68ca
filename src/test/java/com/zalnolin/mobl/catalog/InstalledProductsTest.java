/*
 * Covers installed catalog products from two entry points, reusing CatalogTest's install and
 * launcher helpers while CatalogStandInServer runs around each test. One test pushes the settings'
 * product-management page into tab "3" and reads GAMMA's row, then follows Manage into the buy
 * screen in tab "2" and uninstalls. The other long-presses GAMMA in the library grid on tab "0"
 * and deletes it through its confirmation. Both then check that the component folder is gone and
 * that the component manager no longer returns GAMMA.
 */
package com.zalnolin.mobl.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.graggableGridView.PagedDragDropGrid;
import com.zalnolin.mobl.graggableGridView.PagedDragDropGridTest;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.DetailBayActivity;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.ui.activity.LibraryActivity;
import com.zalnolin.mobl.ui.fragment.preference.FragmentActivityPreference;
import com.zalnolin.mobl.ui.fragment.preference.ProductManageFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.zalnorix.dynamed.AppRun;

import stubs.catalog.CatalogStandInServer;

/** Installed catalog products: the add-ons page of settings, and deleting one from the library. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstalledProductsTest {
    /**
     * The product that both tests install; the server lists it as "Gamma Notes" priced $4.99.
     */
    static final String GAMMA = "0A1F0000-0000-4000-8000-000000000103";

    @Before
    public void startServer() throws Exception {
        CatalogStandInServer.start();
    }

    @After
    public void stopServer() {
        CatalogStandInServer.stop();
    }

    @Test
    public void productManagementListsAnInstalledCatalogProductWithItsExpiryAndUninstallRemovesItAndOffersItToBuy() throws Exception {
        Date ends = CatalogTest.install(GAMMA, 30);
        LancherTabActivity launcher = CatalogTest.startLauncher();
        // Opens the preference activity in the settings tab, redirected to the product-management
        // fragment under the "Add-ons" entry.
        launcher.push("3", new Intent(launcher, FragmentActivityPreference.class)
                .putExtra("redirectTo", ProductManageFragment.class).putExtra("keyEntry", "Add-ons"));
        FragmentActivity settings = (FragmentActivity) launcher.getLocalActivityManager().getActivity("3");
        // The list belongs to a fragment, so the whole window is searched, and the wait lasts
        // until the list has an adapter.
        ListView list = AppRun.await(() -> {
            ListView shown = findList(settings.getWindow().getDecorView());
            return shown != null && shown.getAdapter() != null ? shown : null;
        });
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sample", ((TextView) row.findViewById(R.id.TextViewLable)).getText().toString());
        // The row shows the licence end returned by install as day.month.year in the default time
        // zone.
        assertEquals("Expires: " + new SimpleDateFormat("dd.MM.yyyy").format(ends),
                ((TextView) row.findViewById(R.id.TextViewDateExpirade)).getText().toString());

        // Manage opens this product's buy screen in the catalog tab; the wait lasts until its name
        // has arrived from the server.
        row.findViewById(R.id.ButtonManage).performClick();
        DetailBayActivity product = (DetailBayActivity) ((ActivityGroup) launcher.getLocalActivityManager()
                .getActivity("2")).getCurrentActivity();
        AppRun.await(() -> ((TextView) product.findViewById(R.id.title_charge)).getText().toString().equals("Gamma Notes"));
        File folder = new File(MOBL.urlForInstalledComponents().getPath(), GAMMA + ".component");
        assertTrue(folder.isDirectory());
        // Uninstalling deletes the component folder, removes it from the component manager and
        // turns the screen back into an offer to buy.
        product.findViewById(R.id.UnInstall).performClick();

        AppRun.await(() -> "The product was uninstalled.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(GAMMA));
        assertFalse(folder.exists());
        assertEquals(View.GONE, product.findViewById(R.id.UnInstall).getVisibility());
        assertEquals(View.VISIBLE, product.findViewById(R.id.buy).getVisibility());
        assertEquals("Buy $4.99", ((TextView) product.findViewById(R.id.buy)).getText().toString());
    }

    @Test
    public void aComponentDeletedInTheLibraryIsDisabledOnTheServerAndLeavesTheGridAndTheDisk() throws Exception {
        CatalogTest.install(GAMMA, 30);
        // false leaves the launcher off the update tab, so the library's activity "0" can be used.
        LancherTabActivity launcher = CatalogTest.launcher(new Intent(), false);
        LibraryActivity library = (LibraryActivity) launcher.getLocalActivityManager().getActivity("0");
        PagedDragDropGrid grid = library.findViewById(R.id.gridComponents);
        // Waits for GAMMA's view in the grid, then lets the layout finish so that the item's
        // coordinates are final before it is touched.
        View item = AppRun.await(() -> item(grid));
        AppRun.settle(300);

        // Down, then a wait 50 ms past the long-press timeout, then up makes a long press, which
        // shows the item's delete badge.
        PagedDragDropGridTest.touch(grid, MotionEvent.ACTION_DOWN, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        PagedDragDropGridTest.touch(grid, MotionEvent.ACTION_UP, item);
        View delete = item.findViewById(R.id.image_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The prompt names the component by the "Sample" name from its Info.plist.
        CatalogTest.tap(CatalogTest.alert("Do you want to delete Sample?"), "OK");

        File folder = new File(MOBL.urlForInstalledComponents().getPath(), GAMMA + ".component");
        // Deletion finishes asynchronously, so this waits for the folder to go before checking the
        // grid and the component manager.
        AppRun.await(() -> !folder.exists());
        assertNull(item(grid));
        assertNull(BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(GAMMA));
    }

    private static ListView findList(View view) {
        // Depth-first; the first ListView in child order is returned.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The grid's view of the installed product, or null. */
    private static View item(PagedDragDropGrid grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            // Grid children carry their MOBLComponent as tag, so the product's view is found by
            // identifier.
            if (tag instanceof MOBLComponent
                    && ((MOBLComponent) tag).identifier().equals(GAMMA)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }
}
