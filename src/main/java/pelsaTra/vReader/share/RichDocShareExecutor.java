/*
 * Shares a rich-text document by generating two things in the background from its canonical
 * sections: one HTML page and a document archive file. The two Observables are zipped, so the task
 * runs only after both finish. The archive becomes the task's attachment, and for printing the
 * HTML is loaded into a new web view on the main thread. An error in either stream is logged and
 * nothing is shared.
 */
package pelsaTra.vReader.share;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSWebView;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import pelsaTra.iface.vReader.VR2Document;
import pelsaTra.iface.vReader.VR2RichtextDocument;
import pelsaTra.vReader.controls.HtmlDocumentGenerator;
import pelsaTra.vReader.controls.ObserverHtmlSection;

public class RichDocShareExecutor extends TShareExecutor {

  VR2Document document;

  public RichDocShareExecutor(VR2Document document) {
    super(new PrintTask(document), new EmailTask(document));
    this.document = document;
  }

  @SuppressWarnings("ResultOfMethodCallIgnored")
  @Override
  public void printExecute(Context context) {

    ObserverHtmlSection observerHtmlSection = new ObserverHtmlSection(context,
            (VR2RichtextDocument) document);
    // toList waits for every section's HTML, so the map runs once, joins the sections in list
    // order and wraps them in the page skeleton. It also makes this stream emit exactly one item.
    Observable<String> observableHtml = observerHtmlSection
            .createObserverGenarateHtml(
                    ((VR2RichtextDocument) document).getCanonicalSectionList_(),
                    true
            )
            .toList()
            .map(strings -> {
              StringBuilder builder = new StringBuilder();
              for (String subHtml : strings) {
                builder.append(subHtml);
              }
              return HtmlDocumentGenerator.buildCarcasHtml(builder.toString());
            });
    File fileTempFolder = getFileTempFolder();

    // doOnNext stores the archive on the task as soon as it is produced, before zip emits, so the
    // attachment is in place when execute runs.
    Observable<File> observableZip =
            observerHtmlSection.createObserverForDocumentZip(context,
                    ((VR2RichtextDocument) document).getCanonicalSectionList_(),
                    fileTempFolder)
                    .doOnNext(file -> printTask.attachment = file);

    // zip pairs the single HTML page with the first archive and keeps only the HTML; the file
    // reaches the task through the doOnNext side effect.
    Observable.zip(observableHtml,
            observableZip,
            (s, file) -> s)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(html -> {
              printTask.webViewWithContent = new FMSWebView(context);
              // With a null base URL, relative references in the generated HTML resolve against
              // about:blank.
              printTask.webViewWithContent.loadDataWithBaseURL(
                      null,
                      html,
                      "text/html",
                      "utf-8",
                      null
              );
              // Calls the task directly rather than super.printExecute; both simply run printTask.
              printTask.execute(context);
            }, throwable -> Log.e("RichDocShareExecutor", "Print preparation failed", throwable));
  }

  @Override
  public void emailExecute(Context context) {
    File fileTempFolder = getFileTempFolder();

    ObserverHtmlSection observerHtmlSection = new ObserverHtmlSection(context,
            (VR2RichtextDocument) document);
    Observable<File> observableZip = observerHtmlSection.createObserverForDocumentZip(
            context,
            ((VR2RichtextDocument) document).getCanonicalSectionList_(),
            fileTempFolder)
            .doOnNext(file -> emailTask.attachment = file);

    Observable<String> observableHtml = observerHtmlSection
            .createObserverGenarateHtml(
                    ((VR2RichtextDocument) document).getCanonicalSectionList_(),
                    true
            )
            .toList()
            .map(strings -> {
              StringBuilder builder = new StringBuilder();
              for (String subHtml : strings) {
                builder.append(subHtml);
              }
              return HtmlDocumentGenerator.buildCarcasHtml(builder.toString());
            });

    // The subscriber does not use the generated HTML; the email carries only the archive, with an
    // empty message.
    Observable.zip(observableHtml,
            observableZip,
            (s, file) -> s)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(html -> {
              emailTask.msg = "";
              emailTask.execute(context);
            }, throwable -> Log.e("RichDocShareExecutor", "Email preparation failed", throwable));
  }

  /**
   * Both entry points use the cache's shareable folder, and mkdirs recreates it when it is
   * missing.
   */
  private File getFileTempFolder() {
    File fileTempFolder = FMSApplication.appContext().getCacheDir();
    File tempFolderShare = new File(fileTempFolder, "shareable");
    if (tempFolderShare.exists()) {
      tempFolderShare.delete();
    }
    tempFolderShare.mkdirs();
    return tempFolderShare;
  }
}
