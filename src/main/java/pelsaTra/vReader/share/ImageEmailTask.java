/*
 * Emails a PNG attachment. The subject is the book name alone when the document title is empty,
 * and "book, title" otherwise.
 */
package pelsaTra.vReader.share;

import android.content.Context;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;

import pelsaTra.iface.vReader.VR2Document;

public class ImageEmailTask extends EmailTask {

  public ImageEmailTask(VR2Document document) {
    super(document);
  }

  @Override
  protected void executeTask(Context context) {
    String title = name.length() > 0 ? pelsaTra_2.getInstance().bookName_
            + ", " + name : pelsaTra_2.getInstance().bookName_;
    sendFeedBackImage(context, title, msg, attachment);
  }

  private void sendFeedBackImage(Context context, String subject, String message,
                                 File attachment) {
    sendEmailWithAttachment(context, subject, message, attachment, "image/png");
  }
}
