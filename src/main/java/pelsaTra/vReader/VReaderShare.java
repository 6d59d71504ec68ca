/*
 * Shows the reader's share choices as an action sheet with Print, Email and a cancel-styled
 * button. Print and Email call the matching method of the given executor, passing the same context
 * the sheet was built with. The cancel button is given no handler, and nothing is kept between
 * calls, so each call builds and shows a new sheet.
 */
package pelsaTra.vReader;

import android.content.Context;

import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

import org.zalvatec.component.vreader.R;

import pelsaTra.vReader.share.TShareExecutor;

/**
 * The share chooser of the reader: Print or Email hands the document to the executor, Cancel
 * only closes the sheet.
 */
public class VReaderShare {

    public static void showDocumentShareDialog(final Context context, final TShareExecutor executor) {
        // Built with a null title and an empty message; the actions are added in the order they
        // should appear.
        FMSAlertController sheet = new FMSAlertController(context, null, "",
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet);
        sheet.addAction(new FMSAlertAction(context.getString(R.string.vreader_share_print),
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                action -> executor.printExecute(context)));
        sheet.addAction(new FMSAlertAction(context.getString(R.string.vreader_share_email),
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                action -> executor.emailExecute(context)));
        sheet.addAction(new FMSAlertAction(context.getString(R.string.button_Cansel),
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
        sheet.show();
    }
}
