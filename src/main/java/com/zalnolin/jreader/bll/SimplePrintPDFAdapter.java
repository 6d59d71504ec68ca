/*
 * Feeds an existing PDF file to the Android print framework: onLayout describes the job, then
 * onWrite streams the file's bytes unchanged into the descriptor the framework supplies. The path
 * and title given to the constructor are the only state, read by onWrite and onLayout
 * respectively.
 */
package com.zalnolin.jreader.bll;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The class for transmit pdf doc file to Printer
 *
 */
public class SimplePrintPDFAdapter extends PrintDocumentAdapter
{
    /**
     * Read on each onWrite call; the file must exist then, otherwise the write fails with the
     * FileNotFoundException text.
     */
    String pathToPrintDocument;
    String title;
    public SimplePrintPDFAdapter(String pathToPrintDocument, String title)
    {

        this.pathToPrintDocument = pathToPrintDocument;
        this.title = title;
    }

    @Override
    public void onFinish()
    {
        super.onFinish();
    }

    @Override
    @TargetApi(19)
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback)
    {
        InputStream input= null;
        OutputStream output=null;
        try
        {

            input = new FileInputStream(pathToPrintDocument);
            output = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());

            byte[] buf = new byte[1024];
            int bytesRead;

            // read returns -1 at end of file, which ends the loop; bytes are copied 1024 at a time
            // without parsing, so the printed pages are whatever the source PDF holds.
            while ((bytesRead = input.read(buf)) > 0)
            {
                output.write(buf, 0, bytesRead);
            }

            // All pages are reported as written regardless of the requested ranges, because the
            // whole file is copied.
            writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        }
        catch (FileNotFoundException ee)
        {
            ee.printStackTrace();
            writeResultCallback.onWriteFailed(ee.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            writeResultCallback.onWriteFailed(e.toString());
        }
        finally
        {
            // Both streams are closed whether the copy succeeded or failed; a close error is only
            // logged and does not change the result already sent to the callback.
            try
            {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            }
            catch (IOException ee)
            {
                ee.printStackTrace();
            }
        }

    }

    @Override
    @TargetApi(19)
    public void onLayout(android.print.PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {

        if (cancellationSignal.isCanceled()) {
            layoutResultCallback.onLayoutCancelled();

            return;
        }

        // The print job is named title plus .pdf; the page count is left unknown since the file is
        // never parsed here.
        PrintDocumentInfo pdinfo =
                new PrintDocumentInfo.Builder(title + ".pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
        // The second argument reports a changed layout only when the new attributes differ from
        // the old ones.
        layoutResultCallback.onLayoutFinished(pdinfo, !newAttributes.equals(oldAttributes));
    }
}
