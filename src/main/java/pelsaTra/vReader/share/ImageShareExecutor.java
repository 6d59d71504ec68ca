/*
 * Shares an image document by copying its bundled image into the cache's shareable folder as a PNG
 * and attaching that copy to the print or email task. When the copy fails, makeAttachmentFile
 * returns null and neither entry point runs its task.
 */
package pelsaTra.vReader.share;

import android.content.Context;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;
import java.io.IOException;

import pelsaTra.iface.vReader.DocumentId;
import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.iface.vReader.VR2ImageDocument;

public class ImageShareExecutor extends TShareExecutor {

  public ImageShareExecutor(VR2Document document) {
    super(new ImagePrintTask(document), new ImageEmailTask(document));

  }

  @Override
  public void printExecute(Context context) {
    printTask.attachment = makeAttachmentFile((VR2ImageDocument) printTask.document);
    if (printTask.attachment == null) {
      return;
    }
    super.printExecute(context);
  }

  @Override
  public void emailExecute(Context context) {
    emailTask.attachment = makeAttachmentFile((VR2ImageDocument) printTask.document);
    if (emailTask.attachment == null) {
      return;
    }
    super.emailExecute(context);
  }

  public File makeAttachmentFile(VR2ImageDocument imageDocument) {
    File fileTempFolder = FMSApplication.appContext().getCacheDir();
    File tempFolderShare = new File(fileTempFolder, "shareable");
    if (tempFolderShare.exists()) {
      tempFolderShare.delete();
    }
    tempFolderShare.mkdirs();

    int documentImageId = imageDocument.imageId();
    String imageLocalPath = "";
    // The id's top byte is compared with the image document type, and only then is a path built;
    // otherwise the path stays empty. Bits 6 to 19 become a five-digit hex folder and the low six
    // bits a two-digit hex file, so low bits 0x1C5 give images/00007/05.
    if ((documentImageId >> 24) == DocumentId.DocumentType.dtImage.i) {
      imageLocalPath = pelsaTra_2.getInstance().component.bundleURL().getPath()
              + String.format("/images/%05x/%02x",
              (documentImageId & 0x00FFFC0) >> 6, documentImageId & 0x3F
      );
    }
    // The copy is named after the whole id as eight hex digits, so id 0x1C5 gives 000001c5.png.
    File newFile = new File(tempFolderShare, String.format("%08x.png", documentImageId));
    File image = new File(imageLocalPath);
    try {
      // A failed copy is logged, and no file is returned.
      FMSFile.copyFile(image, newFile);
    } catch (IOException e) {
      e.printStackTrace();
      // Any partial copy is removed before null is returned.
      newFile.delete();
      return null;
    }
    return newFile;
  }
}
