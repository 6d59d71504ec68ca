/*
 * Prints a document after checking that the device is online. On API 19 and up the prepared web
 * view is rendered through the system PrintManager, while older devices hand the attachment file's
 * URI to the app's print dialog. The executor must set webViewWithContent and attachment before
 * execute, and name comes from ShareTask.execute.
 */
package pelsaTra.vReader.share;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.ui.FMSWebView;

import java.io.File;

import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2Document;

@SuppressWarnings("unused")
public class PrintTask extends ShareTask {

  FMSWebView webViewWithContent;

  public PrintTask(VR2Document document) {
    super(document);
  }

  @Override
  protected void executeTask(Context context) {
    if (validateInternetConnection(context)) {
      printHTML(context, webViewWithContent, name, attachment, "text/html");
    }
  }

  /**
   * When the device is offline, an error dialog with a close button is shown and false stops the
   * print; ImagePrintTask reuses this check.
   */
  protected boolean validateInternetConnection(Context context) {
    if (!OkhttpClientServerFactory.isOnline(context)) {
      AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules().startErrorDialog(
              context, null,
              context.getString(R.string.print_intenret_error),
              context.getString(R.string.dialog_button_close)
      );
      return false;
    }
    return true;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void createWebPrintJob(Context context, String title,
                                 FMSWebView webView) {
    // The web view's own print adapter lays out the content already loaded into it. The job is
    // named title plus ".pdf" and starts from default print attributes.
    PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
    printManager.print(title + ".pdf", printAdapter, new PrintAttributes.Builder().build());
  }

  /* On API 19 (KitKat) and above the web view is printed through PrintManager;
  * older devices fall back to printAsPdf() with the attachment file. */
  @SuppressWarnings("all")
  public void printHTML(Context context, FMSWebView webView, String title,
                        File attachment, String mimeType) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      createWebPrintJob(context, title, webView);
    } else {
      printAsPdf(context, title, attachment, mimeType);
    }
  }

  protected void printAsPdf(Context context, String title, File attachment,
                            String mimeType) {
    // A file URI is built directly from the attachment path, and the MIME type is passed along so
    // the dialog knows the content type.
    Uri attachmentUri = Uri.fromFile(attachment);
    AbsTargetFactory.getAbsInstance().getDelegateStartApplicationModules()
            .startPritDialog(
                    context,
                    title,
                    attachmentUri,
                    mimeType
            );
  }
}
