/*
 * Shows a cancelable list dialog of section titles and reports the chosen section's integer key to
 * a delegate. The dialog is built entirely in the constructor and is displayed only when show is
 * called.
 */
package pelsaTra.vReader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zalnolin.fmslib.FMSPair;

import java.util.ArrayList;

import org.zalvatec.component.vreader.R;

public class VR2SectionSelectViewController {
    Context context;
    private ArrayList<FMSPair<Integer, String>> sections = new ArrayList<FMSPair<Integer, String>>();

    private AlertDialog dialog;
    private VR2SectionSelectViewControllerDelegate delegate;

    public VR2SectionSelectViewController(Context context, FMSPair<Integer, String>[] sections, final VR2SectionSelectViewControllerDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(context.getString(R.string.vreader_title_sections));

        Integer r;
        String s;
        // Pairs with empty titles are dropped, so dialog positions index the filtered list rather
        // than the input array.
        for (int i = 0; i < sections.length; i++) {
            r = sections[i].first;
            s = sections[i].second;
            if (s.length() > 0) {
                this.sections.add(new FMSPair<Integer, String>(r, s));
            }
        }
        // These final copies let the click listener reach the filtered list and this controller.
        final ArrayList<FMSPair<Integer, String>> mysections = this.sections;
        final VR2SectionSelectViewController controller = this;
        CharSequence index[] = new CharSequence[mysections.size()];
        for (int i = 0; i < mysections.size(); i++) {
            index[i] = mysections.get(i).second;
        }

        // The clicked position maps to a pair in the filtered list, and the delegate receives that
        // pair's first value, not the position. For example, input [(7,"A"),(8,""),(9,"C")] shows
        // A and C, and clicking C passes 9.
        builder.setItems(index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                FMSPair<Integer, String> sect = mysections.get(item);
                Integer x = sect.first;
                delegate.sectionSelectViewControllerDidSelectSection(x, controller);
            }
        });
        dialog = builder.create();

    }

    public void show() {
        dialog.show();
    }
}
