/*
 * Checks that MOBLBookmark objects are saved, listed, sorted, updated and removed. Each test first
 * installs the shared test components, then saves bookmarks through save(), which ties each one to
 * a component looked up by identifier. It reads them back through MOBLBookmark's static queries
 * and compares only their titles through titles(). The component manager comes from the
 * BaseTargetFactory singleton, and the bookmark store persists between saves, so the identifier
 * constants must match the installed components.
 */
package com.zalnolin.mobl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MOBLBookmarkTest {
    /**
     * These must equal the identifiers of the components installed by installTestComponents,
     * because save() looks the component up by them.
     */
    private static final String WEB_LINK = "C54F074B-EF7A-4AB7-BCB6-7D4BE74AC713";
    private static final String COMING_SOON = "BD686A12-6B1A-4D7F-B81D-8C6C6A3DEDC2";

    /**
     * This runs before every test, so the component lookups in save() find their components.
     */
    @Before
    public void installComponents() {
        MOBLComponentManagerTest.installTestComponents();
    }

    /**
     * Builds and saves one bookmark. Its docRef is the title in lower case ("Aspirin" gives
     * "aspirin"), and its date is in milliseconds, so small values such as 1000 and 2000 fix the
     * date order.
     */
    private MOBLBookmark save(String componentId, String title, long date) {
        MOBLBookmark bookmark = new MOBLBookmark();
        bookmark.component = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(componentId);
        bookmark.title = title;
        bookmark.dateAdded = new Date(date);
        bookmark.location = Map.of("docRef", title.toLowerCase());
        bookmark.saveBookmarkToRealm();
        return bookmark;
    }

    private static List<String> titles(List<MOBLBookmark> bookmarks) {
        List<String> titles = new ArrayList<String>();
        for (MOBLBookmark bookmark : bookmarks) {
            titles.add(bookmark.title());
        }
        return titles;
    }

    @Test
    public void bookmarksAreAddedListedSortedAndRemoved() {
        // The insertion order, date order and title order all differ. So each sort is really
        // tested: by date the order is Zinc (1000), Morphine (2000), Aspirin (3000); A to Z it is
        // Aspirin, Morphine, Zinc.
        MOBLBookmark zinc = save(WEB_LINK, "Zinc", 1000);
        save(COMING_SOON, "Aspirin", 3000);
        save(WEB_LINK, "Morphine", 2000);

        assertEquals(List.of("Zinc", "Morphine", "Aspirin"), titles(MOBLBookmark.getBookmarks(MOBLBookmark.SORT_BY_DATE)));
        List<MOBLBookmark> byTitle = MOBLBookmark.getBookmarks(MOBLBookmark.SORT_AZ);
        assertEquals(List.of("Aspirin", "Morphine", "Zinc"), titles(byTitle));
        assertEquals("aspirin", byTitle.get(0).location.get("docRef"));
        assertSame(BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(COMING_SOON), byTitle.get(0).component());
        // Only the two WEB_LINK bookmarks are returned. Aspirin belongs to COMING_SOON and is
        // filtered out.
        assertEquals(List.of("Morphine", "Zinc"), titles(MOBLBookmark.getBookmarksForComponentId(WEB_LINK, MOBLBookmark.SORT_AZ)));

        // Removal is given the saved object, so it must already carry an identifier from
        // saveBookmarkToRealm.
        assertNotNull(zinc.identifier);
        MOBLBookmark.removeBookmarkFromRealm(zinc);
        assertEquals(List.of("Morphine", "Aspirin"), titles(MOBLBookmark.getBookmarks(MOBLBookmark.SORT_BY_DATE)));
    }

    @Test
    public void savingAKnownBookmarkUpdatesItAndTheComponentAddsNewOnes() {
        // Saving the same object a second time updates it instead of adding a new one. The list
        // holds two entries, not three, and the first keeps the original identifier.
        MOBLBookmark bookmark = save(WEB_LINK, "Dosage", 1000);
        bookmark.title = "Dosage in children";
        bookmark.saveBookmarkToRealm();
        // A bookmark added through the component itself is expected to be dated after the one
        // saved with date 1000.
        BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(WEB_LINK)
                .addBookmarkWithTitleAndLocation("Interactions", Map.of("docRef", "interactions"));

        List<MOBLBookmark> bookmarks = MOBLBookmark.getBookmarks(MOBLBookmark.SORT_AZ);
        assertEquals(List.of("Dosage in children", "Interactions"), titles(bookmarks));
        assertEquals(bookmark.identifier, bookmarks.get(0).identifier);
        assertTrue(bookmarks.get(1).dateAdded().after(bookmarks.get(0).dateAdded()));
    }
}
