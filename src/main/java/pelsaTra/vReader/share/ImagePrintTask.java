/*
 * Prints an image attachment once the connectivity check inherited from PrintTask passes. On API
 * 19 and up the PNG file is decoded and sent to PrintHelper, scaled to fit the page; older devices
 * go through printAsPdf.
 */
package pelsaTra.vReader.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.print.PrintHelper;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;

import pelsaTra.iface.vReader.VR2Document;

public class ImagePrintTask extends PrintTask {

  public ImagePrintTask(VR2Document document) {
    super(document);
  }

  @Override
  protected void executeTask(Context context) {
    if (validateInternetConnection(context)) {
      printImage(context, name, attachment);
    }
  }

  private void printImage(Context context, String title, File attachment) {
    // The job name is "book, title", or just the book name when the title is empty.
    String printJobName = title.length() > 0 ? pelsaTra_2.getInstance().bookName_
            + ", " + title : pelsaTra_2.getInstance().bookName_;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      PrintHelper printHelper = new PrintHelper(context);
      printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
      Bitmap bitmap = BitmapFactory.decodeFile(attachment.getAbsolutePath());
      printHelper.printBitmap(printJobName, bitmap);
    } else {
      // This path passes the bare title, not printJobName.
      printAsPdf(context, title, attachment, "image/png");
    }
  }
}
