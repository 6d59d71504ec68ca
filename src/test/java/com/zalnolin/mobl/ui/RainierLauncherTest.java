/*
 * Tests the Rainier home screen started with the extras the launcher delegate passes, and checks
 * where taps and links take the user. Every test first mounts storage and marks the start as not
 * the first. One test writes a component's Info.plist into the installed-components folder and
 * makes the factory rescan before the home screen starts, so the component shows under its
 * category. The others check that up navigation from a Rainier screen starts the home screen and
 * finishes the screen, and that a register link delivered to a running home screen opens
 * activation with its key.
 */
package com.zalnolin.mobl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponentCategory;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.BookmarkRainierActivity;
import com.zalnolin.mobl.ui.activity.ComponentGridRainierActivity;
import com.zalnolin.mobl.ui.activity.LauncherRainierActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zalnorix.dynamed.AppRun;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;

/** The Rainier home screen, started as the launcher delegate starts it (with the splash's extras). */
@RunWith(RobolectricTestRunner.class)
public class RainierLauncherTest {

    @Before
    public void device() {
        AppRun.device();
        BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
    }

    @Test
    public void componentTappedInACategoryOpens() throws Exception {
        // The component folder is created under the same path the app scans for installed
        // components.
        File dir = new File(MOBL.urlForInstalledComponents().getPath(), "Guide.component");
        dir.mkdirs();
        // The plist gives the component an id, a type, a name, a URL and the single category
        // "links", which the steps below look up.
        Files.write(new File(dir, "Info.plist").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                + "<key>PDAV-UniqueID</key><string>5B0E7C2A-9F3D-4E61-A8B4-2C7D9E1F3A56</string>"
                + "<key>PDAV-ComponentType</key><integer>5</integer>"
                + "<key>PDAV-ComponentName</key><string>Guide</string>"
                + "<key>MOBL-ComponentURL</key><string>https://guide.example/</string>"
                + "<key>MOBL-Categories</key><array><string>links</string></array>"
                + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
        // The factory rescans before the home screen starts, so the new component is in its
        // component list.
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
        Activity home = startHome();

        RecyclerView categories = home.findViewById(R.id.gridCategories);
        // Waits until the category grid has bound at least one row.
        AppRun.await(() -> categories.getChildCount() > 0);
        View links = null;
        // If no row's title reads "Links", links stays null and the click below throws.
        for (int i = 0; i < categories.getChildCount(); i++) {
            TextView title = categories.getChildAt(i).findViewById(R.id.categoryTitle);
            if (title.getText().toString().equals("Links")) {
                links = categories.getChildAt(i);
            }
        }
        links.performClick();
        // The category tap starts a popup activity, which is created here from its recorded
        // intent.
        Activity popup = AppRun.start(AppRun.nextStarted());
        assertTrue(popup instanceof ComponentGridRainierActivity);
        RecyclerView grid = popup.findViewById(R.id.gridFavourites);
        // Grid rows are tagged with their component object, so the row for the written component
        // is found by looking up that component by its id.
        View guide = AppRun.await(() -> grid.findViewWithTag(
                BaseTargetFactory.getInstance().componentManager().componentWithIdentifier("5B0E7C2A-9F3D-4E61-A8B4-2C7D9E1F3A56")));
        guide.performClick();

        Intent opened = AppRun.await(AppRun::nextStarted);
        assertEquals(WebComponentActivity.class.getName(), opened.getComponent().getClassName());
        // The tapped component opens the web activity with the URL from its plist.
        assertEquals("https://guide.example/", opened.getStringExtra("urlToShow"));
    }

    @Test
    public void upFromARainierScreenReturnsHome() {
        startHome();
        Activity bookmarks = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), BookmarkRainierActivity.class));

        // Clicking the home menu item triggers the screen's up navigation.
        shadowOf(bookmarks).clickMenuItem(android.R.id.home);

        Intent up = AppRun.nextStarted();
        assertEquals(LauncherRainierActivity.class.getName(), up.getComponent().getClassName());
        Activity home = AppRun.start(up);
        assertSame(LauncherRainierActivity.class, home.getClass());
        // Up also finishes the screen it was pressed on.
        assertTrue(bookmarks.isFinishing());
    }

    @Test
    public void aRegisterLinkOpensTheActivationScreenWithItsKey() {
        Intent home = new Intent(RuntimeEnvironment.getApplication(), LauncherRainierActivity.class).putExtra("dataString", (String) null);
        // The home screen is first started with no link, then given the register link as a new
        // intent, so the link reaches a running home screen and not a fresh one.
        Robolectric.buildActivity(LauncherRainierActivity.class, home).setup()
                .newIntent(new Intent(home).putExtra("dataString", "mobl://register/ABCD2345EFGH6789"));

        Activity settings = AppRun.start(AppRun.nextStarted());
        TextView key = AppRun.await(() -> settings.findViewById(R.id.TextViewKey));
        // The sixteen characters of the key are shown as two groups of eight joined by a hyphen.
        assertEquals("ABCD2345-EFGH6789", key.getText().toString());
    }

    private static Activity startHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherRainierActivity.class);
        // The extra is set explicitly to null, as the launcher delegate passes it when there is no
        // link.
        intent.putExtra("dataString", (String) null);
        return AppRun.start(intent);
    }
}
