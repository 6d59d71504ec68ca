/*
 * Base for print and email actions. execute refreshes name from the document title on every call
 * and then runs the subclass's executeTask, which reads attachment and any other fields the
 * executor set beforehand.
 */
package pelsaTra.vReader.share;

import android.content.Context;

import java.io.File;

import pelsaTra.iface.vReader.VR2Document;

public abstract class ShareTask {

  protected File attachment;
  protected VR2Document document;
  protected String name;

  public ShareTask(VR2Document document) {
    this.document = document;
  }

  public void execute(Context context) {
    name = document.title();
    executeTask(context);
  }

  protected abstract void executeTask(Context context);
}
