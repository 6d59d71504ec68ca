/*
 * Builds a title-less, non-cancelable dialog with an optional title and message, and shows or
 * dismisses it on the owning activity's UI thread. When no activity is given, or the no-argument
 * constructor finds no foreground activity, the dialog is never built and show and hide do
 * nothing.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalnolin.fmslib.R;

public class FMSActivityIndicator {
    private Activity activity;
    private Dialog dialog;

    public FMSActivityIndicator() {
        // FMSActivity.foregroundActivity() is null when no activity is resumed, which leaves this
        // indicator inert.
        this(FMSActivity.foregroundActivity());
    }

    public FMSActivityIndicator(Activity activity) {
        this(activity,null,null);
    }

    public FMSActivityIndicator(Activity activity, String title, String message) {
        this.activity = activity;
        if (activity == null) {
            return;
        }
        dialog = new Dialog(activity,R.style.FMSDialogStyleWhite);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fms_activity_indicator_dialog);
        // The back key cannot close it, so only hide or dismiss removes it.
        dialog.setCancelable(false);

        TextView tvTitle = dialog.findViewById(R.id.title);
        // A null or empty title hides its view instead of leaving a blank row, and the message is
        // handled the same way.
        if (title != null && !title.equals("")) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        TextView tvMessage = dialog.findViewById(R.id.message);
        if (message != null && !message.equals("")) {
            tvMessage.setText(message);
        } else {
            tvMessage.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (this.activity == null) {
            return;
        }
        // Posting to the UI thread lets callers show or hide from background threads.
        this.activity.runOnUiThread(() -> dialog.show());
    }

    public void hide() {
        if (this.activity == null) {
            return;
        }
        this.activity.runOnUiThread(() -> dialog.dismiss());
    }

    public void dismiss() {
        hide();
    }
}
