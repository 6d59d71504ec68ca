/*
 * Sends the task's attachment through the system share chooser. The file is exposed as a
 * FileProvider content URI, and the subject joins the book name with the document title that
 * ShareTask.execute stores in name.
 */
package pelsaTra.vReader.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2Document;

public class EmailTask extends ShareTask {

  String msg;

  public EmailTask(VR2Document document) {
    super(document);
  }

  @Override
  protected void executeTask(Context context) {
    sendEmailWithAttachment(context, pelsaTra_2.getInstance().bookName_
            + ", " + name, msg, attachment, "text/plain");
  }

  protected void sendEmailWithAttachment(Context context, String subject, String message,
                                         File attachment, String mimeType) {

    try {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType(mimeType); /* MIME-type of the attachment */
      // Starting an activity from a context that is not an Activity requires a new task, and this
      // context may be an application context.
      shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The authority comes from a string resource and must match the provider's manifest entry; a
      // file outside the provider's configured paths makes this throw, and the catch below only
      // logs it.
      Uri attachmentUri = FileProvider.getUriForFile(context,
              context.getResources().getString(R.string.share_fileprovider),
              attachment);
      shareIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      shareIntent.putExtra(Intent.EXTRA_TEXT, message);

      context.startActivity(Intent.createChooser(
              shareIntent, context.getString(R.string.device_choose_email_client)));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
