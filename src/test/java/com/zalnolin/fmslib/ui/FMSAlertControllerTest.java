/*
 * Builds an FMSAlertController in a freshly set-up FMSActivity with a given number of actions,
 * each of which records its own title when tapped, then checks which button container the dialog
 * uses for that count and that a tap runs the right action. Two actions go into the horizontal
 * container and hide the vertical one; five go into the vertical one, read as far as button_3.
 */
package com.zalnolin.fmslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FMSAlertControllerTest {
    /**
     * Titles of tapped actions in tap order; JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> clicked = new ArrayList<String>();

    /**
     * Actions are named from zero, so alert(2) gives "Action 0" and "Action 1"; the handler
     * records action.getTitle(), which shows that the controller passes the tapped action itself
     * to its handler.
     */
    private FMSAlertController alert(int actions) {
        FMSActivity activity = Robolectric.buildActivity(FMSActivity.class).setup().get();
        FMSAlertController alert = new FMSAlertController(activity, "Title", "Message",
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        for (int i = 0; i < actions; i++) {
            final String name = "Action " + i;
            alert.addAction(new FMSAlertAction(name, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                    action -> clicked.add(action.getTitle())));
        }
        // Shown before returning, so the tests can look up views by id and the dialog is the one
        // ShadowDialog reports as latest.
        alert.show();
        return alert;
    }

    @Test
    public void twoActionsShowSideBySideAndTheTappedOneRunsAndDismisses() {
        FMSAlertController alert = alert(2);

        assertTrue(alert.isShowing());
        assertEquals("Title", ((TextView) alert.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Message", ((TextView) alert.findViewById(R.id.tv_message)).getText().toString());
        assertEquals(View.VISIBLE, alert.findViewById(R.id.horizontalBtnContainer).getVisibility());
        assertEquals(View.GONE, alert.findViewById(R.id.verticalBtnContainer).getVisibility());
        // The second side-by-side button holds the second action added, so its text must be
        // "Action 1".
        Button second = alert.findViewById(R.id.button_1_horizontal);
        assertEquals("Action 1", second.getText().toString());

        second.performClick();

        // A single entry shows that only the tapped action ran, and isShowing being false shows
        // that the tap also dismissed the alert.
        assertEquals(List.of("Action 1"), clicked);
        assertFalse(alert.isShowing());
    }

    @Test
    public void otherCountsListTheActionsVerticallyUpToFour() {
        FMSAlertController alert = alert(5);
        // The latest dialog must be this controller, so show() put up the alert itself and no
        // other dialog.
        Dialog shown = ShadowDialog.getLatestDialog();

        assertEquals(alert, shown);
        assertEquals(View.VISIBLE, alert.findViewById(R.id.verticalBtnContainer).getVisibility());
        // With five actions, the fourth one (index 3) sits on button_3 of the vertical list.
        assertEquals("Action 3", ((Button) alert.findViewById(R.id.button_3)).getText().toString());
        ((Button) alert.findViewById(R.id.button_0)).performClick();
        assertEquals(List.of("Action 0"), clicked);
    }
}
