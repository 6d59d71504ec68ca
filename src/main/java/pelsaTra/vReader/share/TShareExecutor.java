/*
 * Pairs a print task with an email task for one document. The default entry points just run the
 * task; subclasses fill in its attachment and content before delegating here.
 */
package pelsaTra.vReader.share;

import android.content.Context;

public abstract class TShareExecutor {

  PrintTask printTask;
  EmailTask emailTask;

  public TShareExecutor(PrintTask printTask, EmailTask emailTask) {
    this.printTask = printTask;
    this.emailTask = emailTask;
  }

  public void printExecute(Context context) {
    printTask.execute(context);
  }

  public void emailExecute(Context context) {
    emailTask.execute(context);
  }
}
