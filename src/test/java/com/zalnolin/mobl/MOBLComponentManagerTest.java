/*
 * Tests how the component manager discovers components. Installed components are folders under
 * MOBL.urlForInstalledComponents() holding an Info.plist, while bundled ones are registered with
 * addOrUpdateComponentAtURL. Each refreshComponentManagerComponents call rescans. An installed
 * copy replaces a bundled one with the same identifier, and a folder without an Info.plist is
 * deleted. The package-private constants and the install helpers are also used by the bookmark and
 * loader tests.
 */
package com.zalnolin.mobl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalnorix.dynamed.AppRun;

@RunWith(RobolectricTestRunner.class)
public class MOBLComponentManagerTest {
    /**
     * These are the identifiers declared by the test components. Other tests in the package refer
     * to them.
     */
    static final String WEB_LINK = "C54F074B-EF7A-4AB7-BCB6-7D4BE74AC713";
    static final String COMING_SOON = "BD686A12-6B1A-4D7F-B81D-8C6C6A3DEDC2";
    static final String SHORTCUT = "D9067E18-272E-4091-AFF2-FFC6C2A6B8AF";
    static final String LOCKED_BOOK = "3A6DF69E-FD2F-4233-B826-179AD6042D5A";

    /** Writes <Documents/Components>/folder/Info.plist with the given entries and refreshes. */
    static void install(String folder, String entries) throws Exception {
        // mkdirs lets install() be called again on an existing folder, and Files.write then
        // overwrites its Info.plist.
        File dir = new File(MOBL.urlForInstalledComponents().getPath(), folder);
        dir.mkdirs();
        // The entries are inserted as they are inside the dict, so callers must pass plist
        // key/value pairs.
        Files.write(new File(dir, "Info.plist").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<plist version=\"1.0\"><dict>" + entries + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
        // The rescan makes the new or changed Info.plist take effect before the caller looks the
        // component up.
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
    }

    /** Installs the test components (src/test/resources/components) and scans for them. */
    static void installTestComponents() {
        // The refresh afterwards makes the manager's list include the named components.
        AppRun.install("ComingSoon.component", "LockedBook.component", "WebLink.component", "WebLinkShortcut.component");
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
    }

    @Test
    public void componentsAreFoundInDocumentsComponentsWhereAnInstalledCopyWinsOverABundledOne() throws Exception {
        // WebLink.component is left out here, so at first Web Link exists only as a bundled
        // component.
        AppRun.install("ComingSoon.component", "LockedBook.component", "WebLinkShortcut.component");
        MOBLComponentManager manager = BaseTargetFactory.getInstance().componentManager();
        // The app bundles no component: the test's own copy of Web Link is taken as a bundled one.
        manager.addOrUpdateComponentAtURL(Uri.fromFile(new File(getClass().getResource("/components/WebLink.component").toURI())),
                ComponentLocation.ComponentLocationBundled);
        // The assertions below expect the bundled Web Link to survive this rescan, with its
        // location still Bundled.
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
        assertTrue(manager.componentWithIdentifier(WEB_LINK) instanceof MOBLURLComponent);
        assertTrue(manager.componentWithIdentifier(COMING_SOON) instanceof MOBLPlaceholderComponent);
        assertTrue(manager.componentWithIdentifier(SHORTCUT) instanceof MOBLIndirectComponent);
        assertTrue(manager.componentWithIdentifier(LOCKED_BOOK).isLocked());
        assertEquals(ComponentLocation.ComponentLocationInstalled, manager.componentWithIdentifier(COMING_SOON).location());
        assertEquals(ComponentLocation.ComponentLocationBundled, manager.componentWithIdentifier(WEB_LINK).location());

        // This is a new installed component with only an identifier, a type and a name. The test
        // expects type 6 to yield a visible MOBLPlaceholderComponent.
        install("Notice.component", "<key>PDAV-UniqueID</key><string>6E0C3C1B-2A57-4C52-9D7E-0B1E5A3F4C11</string>"
                + "<key>PDAV-ComponentType</key><integer>6</integer><key>PDAV-ComponentName</key><string>Notice</string>");
        // This installs a folder with the bundled Web Link's identifier but a new name and URL.
        // The installed copy must then win: location Installed, name "Web Link 2", and exactly one
        // component with that identifier.
        install("WebLink.component", "<key>PDAV-UniqueID</key><string>" + WEB_LINK + "</string>"
                + "<key>PDAV-ComponentType</key><integer>5</integer><key>PDAV-ComponentName</key><string>Web Link 2</string>"
                + "<key>MOBL-ComponentURL</key><string>https://www.example.com/</string>");

        MOBLComponent notice = manager.componentWithIdentifier("6E0C3C1B-2A57-4C52-9D7E-0B1E5A3F4C11");
        assertTrue(notice instanceof MOBLPlaceholderComponent);
        assertEquals(ComponentLocation.ComponentLocationInstalled, notice.location());
        assertTrue(manager.visibleComponents().contains(notice));
        MOBLComponent web = manager.componentWithIdentifier(WEB_LINK);
        assertEquals(ComponentLocation.ComponentLocationInstalled, web.location());
        assertEquals("Web Link 2", web.name());
        assertEquals(1, manager.components().stream().filter(c -> c.identifier().equals(WEB_LINK)).count());
    }

    /** A folder in Documents/Components without an Info.plist is no component and is removed. */
    @Test
    public void anInvalidInstalledFolderIsDeletedAtTheNextRefresh() throws Exception {
        // The folder holds only a database subfolder and no Info.plist.
        File broken = new File(MOBL.urlForInstalledComponents().getPath(), "Broken.component");
        new File(broken, "database").mkdirs();

        BaseTargetFactory.getInstance().refreshComponentManagerComponents();

        // The whole folder, including its subfolder, is expected to be gone after one refresh.
        assertFalse(broken.exists());
    }
}
