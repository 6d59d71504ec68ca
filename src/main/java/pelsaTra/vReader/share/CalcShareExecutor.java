/*
 * Shares a calculator result by print or email. Each call first writes the output controller's
 * HTML to a new cache file and sets it as the task's attachment; printing also hands the task the
 * controller's web view. The base executor then runs the task, which reads these fields, so they
 * must be set before the super call.
 */
package pelsaTra.vReader.share;

import android.content.Context;

import com.zalnolin.fmslib.FMSApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.vReader.CalculatorViewController.OutputController;

public class CalcShareExecutor extends TShareExecutor {

  OutputController outputController;
  VR2Document document;

  public CalcShareExecutor(VR2Document document, OutputController outputController) {
    super(new PrintTask(document), new EmailTask(document));

    this.outputController = outputController;
    this.document = document;
  }

  @Override
  public void printExecute(Context context) {
    // On API 19 and up PrintTask prints this web view; the attachment set next is what older
    // devices print instead.
    printTask.webViewWithContent = outputController.getWebViewOutputController();
    printTask.attachment = saveAttachment();
    super.printExecute(context);
  }

  private File saveAttachment() {
    File fileTempFolder = FMSApplication.appContext().getCacheDir();
    File tempFolderShare = new File(fileTempFolder, "shareable");
    if (tempFolderShare.exists()) {
      tempFolderShare.delete();
    }
    tempFolderShare.mkdirs();
    // Every character other than a letter, digit or dot becomes an underscore, and a millisecond
    // timestamp is appended, so a title "Loan 5%" gives a name like "Loan_5_-<millis>.html".
    File attachment = new File(tempFolderShare, document.title().replaceAll("[^A-Za-z0-9.]", "_")
            + "-" + (new Date().getTime()) + ".html");
    FileWriter writer = null;
    try {
      writer = new FileWriter(attachment);
      writer.write(outputController.getSabject(true));
      writer.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return attachment;
  }

  @Override
  public void emailExecute(Context context) {
    // The email body is left empty, so the recipient gets only the subject and the HTML
    // attachment.
    emailTask.msg = "";
    emailTask.attachment = saveAttachment();
    super.emailExecute(context);
  }
}
