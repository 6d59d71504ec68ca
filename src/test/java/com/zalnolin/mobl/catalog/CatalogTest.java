package com.zalnolin.mobl.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.DelegatLauncherConfig;
import com.zalnolin.mobl.ui.EmbeddedActivities;
import com.zalnolin.mobl.ui.activity.CatalogProductActivity;
import com.zalnolin.mobl.ui.activity.CatalogView;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.ui.activity.ProductDetailActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.zalnorix.dynamed.AppRun;

import stubs.catalog.CatalogStandInServer;

/**
 * The store in the launcher form that has a catalog tab (tab 2 of DelegatLauncherConfig), served
 * by the catalog stand-in with its shipped catalog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EmbeddedActivities.EmbeddedActivity.class, EmbeddedActivities.RealActivityGroup.class,
        EmbeddedActivities.RealTabActivity.class, EmbeddedActivities.RealTabHost.class,
        EmbeddedActivities.RealTabSpec.class, EmbeddedActivities.NoSdkSandbox.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogTest {

    @Before
    public void startServer() throws Exception {
        CatalogStandInServer.start();
    }

    @After
    public void stopServer() {
        CatalogStandInServer.stop();
    }

    @Test
    public void categoriesListedThenACategorysProductsWithIconsThenAProductWithItsDescriptionPage() throws Exception {
        ActivityGroup store = openCatalogTab(startLauncher());
        CatalogView catalog = (CatalogView) store.getCurrentActivity();
        ListView categories = AppRun.await(() -> {
            ListView list = catalog.findViewById(R.id.list);
            return list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
        });
        assertEquals(Arrays.asList("All Titles", "Calculators", "Reference"), rows(categories));

        shadowOf(categories).performItemClick(2);
        CatalogProductActivity products = (CatalogProductActivity) store.getCurrentActivity();
        ListView productList = products.findViewById(R.id.list_product);
        assertEquals(Arrays.asList("Alpha Reference", "Gamma Notes"), rows(productList));
        View row = productList.getAdapter().getView(0, null, productList);
        ImageView icon = row.findViewById(R.id.icon);
        BitmapDrawable loaded = AppRun.await(() -> icon.getDrawable() instanceof BitmapDrawable
                ? (BitmapDrawable) icon.getDrawable() : null);
        assertEquals(57, loaded.getBitmap().getWidth());

        shadowOf(productList).performItemClick(0);
        ProductDetailActivity detail = (ProductDetailActivity) store.getCurrentActivity();
        assertEquals("Alpha Reference", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.imageView1)).getDrawable());
        String page = shadowOf((WebView) detail.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18080/catalog/alpha.html", page);
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Alpha Reference</h1>"));
        }
    }

    /**
     * Starts the launcher form with the catalog tab. It opens on the Update tab, which binds
     * NetUpdateService, so the host is given that service's binder, as a device would.
     */
    static LancherTabActivity startLauncher() {
        AppRun.device();
        BaseTargetFactory.getInstance().setDelegatLauncherConfig(new DelegatLauncherConfig());
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
        BaseTargetFactory.getInstance().getTargetConfig().setApplicationUpdateWasCall(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetUpdateService.class),
                Robolectric.setupService(NetUpdateService.class).onBind(null));
        return (LancherTabActivity) AppRun.start(new Intent(app, LancherTabActivity.class));
    }

    static ActivityGroup openCatalogTab(LancherTabActivity launcher) {
        launcher.getTabWidget().getChildTabViewAt(2).performClick();
        Activity store = launcher.getLocalActivityManager().getActivity("2");
        assertNotNull("the catalog tab shows no activity", store);
        return (ActivityGroup) store;
    }

    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            texts.add(item instanceof RowItem ? ((RowItem) item).getTitle() : item.toString());
        }
        return texts;
    }
}
