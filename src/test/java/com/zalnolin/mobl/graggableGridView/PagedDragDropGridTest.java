/*
 * Exercises LibraryActivity's PagedDragDropGrid with four components installed through AppRun. A
 * tap on the COMING_SOON item shows a not-available message. A long press followed by a move swaps
 * the first two items and saves the new order as a JSON array of identifiers under "grid_items".
 * Back first leaves edit mode and only then finishes the host. A second LibraryActivity on a new
 * host shows the saved order; the helpers read the adapter's order, map a position to its view
 * through the view tag, and send touches at an item's centre.
 */
package com.zalnolin.mobl.graggableGridView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LibraryActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.zalnorix.dynamed.AppRun;

@RunWith(RobolectricTestRunner.class)
public class PagedDragDropGridTest {

    /**
     * The identifier of the component whose tap opens the not-available message.
     */
    private static final String COMING_SOON = "BD686A12-6B1A-4D7F-B81D-8C6C6A3DEDC2";

    @Test
    public void tapLaunchesLongPressDragReordersAndSavesAndBackLeavesEditMode() throws Exception {
        AppRun.device();
        AppRun.install("ComingSoon.component", "LockedBook.component", "WebLink.component", "WebLinkShortcut.component");
        // The refresh makes the component manager see the four installed folders, so the grid
        // shows exactly four items.
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LibraryActivity library = startLibrary(host);
        PagedDragDropGrid grid = library.findViewById(R.id.gridComponents);
        List<String> shown = order(grid);
        // The list is the failure message, so a wrong count shows which identifiers were present.
        assertEquals(shown.toString(), 4, shown.size());
        assertTrue(shown.contains(COMING_SOON));

        View comingSoon = item(grid, shown.indexOf(COMING_SOON));
        // Down and up with no wait in between is a plain tap.
        touch(grid, MotionEvent.ACTION_DOWN, comingSoon);
        touch(grid, MotionEvent.ACTION_UP, comingSoon);
        TextView message = AppRun.await(() -> ShadowDialog.getLatestDialog() == null ? null
                : (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
        assertEquals("This title is not available yet. It will arrive with a content update.", message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        View first = item(grid, 0);
        View second = item(grid, 1);
        touch(grid, MotionEvent.ACTION_DOWN, first);
        // Idling past the long-press timeout turns the press into a drag; moving onto the second
        // item and releasing swaps the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(grid, MotionEvent.ACTION_MOVE, second);
        touch(grid, MotionEvent.ACTION_UP, second);
        // The expected order swaps positions 0 and 1: for example, [A, B, C, D] becomes [B, A, C,
        // D].
        List<String> expected = new ArrayList<String>(shown);
        expected.set(0, shown.get(1));
        expected.set(1, shown.get(0));
        assertEquals(expected, order(grid));
        // The order is saved in the preferences file named by the Brand_Name string.
        String saved = host.getSharedPreferences(host.getString(R.string.Brand_Name), Context.MODE_PRIVATE)
                .getString("grid_items", null);
        assertEquals(new JSONArray(expected).toString(), saved);

        // The long press left edit mode on: the first Back only leaves it, the second goes to the host.
        library.onBackPressed();
        assertFalse(host.isFinishing());
        library.onBackPressed();
        assertTrue(host.isFinishing());

        // A new library on a new host reads the saved order instead of the default one.
        LibraryActivity again = startLibrary(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(expected, order(again.findViewById(R.id.gridComponents)));
    }

    /** LibraryActivity runs as a tab of the launcher, so it gets a host activity as its parent. */
    private static LibraryActivity startLibrary(Activity host) {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class);
        // mParent is set before setup, so getParent() already returns the host during creation and
        // Back can reach it.
        ReflectionHelpers.setField(controller.get(), "mParent", host);
        LibraryActivity library = controller.setup().get();
        PagedDragDropGrid grid = library.findViewById(R.id.gridComponents);
        // Waits for all four item views, then lets the layout settle before touches use their
        // coordinates.
        AppRun.await(() -> grid.getChildCount() == 4);
        AppRun.settle(300);
        return library;
    }

    private static List<String> order(PagedDragDropGrid grid) {
        List<String> ids = new ArrayList<String>();
        // Flattens the pages in order, so positions count across all pages.
        for (Page page : grid.getAdapter().getPages())
            for (MOBLComponent component : page.getItems())
                ids.add(component.identifier());
        return ids;
    }

    private static View item(PagedDragDropGrid grid, int position) {
        // Only page 0 is searched, and views are matched by tag identity with the adapter's item.
        Object component = grid.getAdapter().getPage(0).getItem(position);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).getTag() == component)
                return grid.getChildAt(i);
        throw new AssertionError("no view for position " + position);
    }

    /** Sends one touch event at the centre of the item. */
    public static void touch(PagedDragDropGrid grid, int action, View item) {
        // Items sit in the grid's scrolled content, so the scroll offset is subtracted to get
        // on-screen x; y is used as is.
        float x = item.getLeft() + item.getWidth() / 2f - grid.getScrollX();
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        grid.dispatchTouchEvent(event);
        // The obtained event is recycled once the grid has handled it.
        event.recycle();
    }
}
