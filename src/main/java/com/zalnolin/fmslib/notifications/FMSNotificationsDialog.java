/*
 * Shows a notifications list in a dialog and sizes and places it for the device type. showDlg
 * builds the dialog, picks the phone or tablet header and background, fills a ListView from
 * FMSNotifications.getNotificationsList(), and calls setDialogSizeAndPosition before showing it.
 * On tablets that method sets a fixed dp size and places the window above an anchor view, shifting
 * the triangle when the window would pass the right screen edge. The static dialog field is the
 * shared state: updateList, closeDlg and dialogIsShown act only on the dialog that field currently
 * holds.
 */
package com.zalnolin.fmslib.notifications;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.R;

public class FMSNotificationsDialog {

    /**
     * Holds the one dialog these static methods work on; showDlg replaces it without dismissing an
     * earlier one, and the done button and closeDlg set it back to null.
     */
    public static Dialog dialog;


    // creates the notifications dialog and positions it relative to the anchor view
    public static void showDlg(final Context context,
                               View notificationRingTextX) {

        dialog = new Dialog(context);
        // Window features must be requested before content is set, so this call comes ahead of
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notifications_dialog_view);
        dialog.setCancelable(true);
        // Cancelable stays true, so the back key can still close the dialog while outside touches
        // cannot.
        dialog.setCanceledOnTouchOutside(false);// Prevent the touch to outside


        RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.mainLayout);
        RelativeLayout headerLayout;
        // Tablets get the rounded title, the rounded main background and the visible triangle; the
        // phone branch hides the triangle and uses a plain white background.
        if (FMSDevice.isTablet()) {
            headerLayout = (RelativeLayout)mainLayout.findViewById(R.id.titleLayoutTablet);
            dialog.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
            headerLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.title_rounded_bg_primary_color));
            mainLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.dialogs_rounded_corner_background));
            dialog.findViewById(R.id.titleLayoutPhone).setVisibility(View.GONE);
        }
        else
        {
            headerLayout = (RelativeLayout)mainLayout.findViewById(R.id.titleLayoutPhone);
            dialog.findViewById(R.id.triangle).setVisibility(View.GONE);
            mainLayout.setBackgroundColor(ContextCompat.getColor(context, (android.R.color.white)));
            dialog.findViewById(R.id.titleLayoutTablet).setVisibility(View.GONE);
        }

        // set text on done button
        final Button doneButton = (Button) headerLayout
                .findViewById(R.id.ImageButtonDone);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.requestFocus();
        doneButton.setText(context.getResources().getText(R.string.notifications_done));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the field makes dialogIsShown return false and updateList skip the
                // refresh; a back-key cancel leaves the field set, so those methods also check
                // isShowing.
                dialog.dismiss();
                dialog=null;
            }
        });

        // sets post-dismiss callback
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        ListView list = (ListView)dialog.findViewById(R.id.ListView);
        // The adapter receives the list as it is at this moment; later changes appear only when
        // updateList installs a new adapter.
        FMSNotificationsDialogListAdapter adapter = new FMSNotificationsDialogListAdapter(context, FMSNotifications.getNotificationsList());
        list.setAdapter(adapter);

        // Size and position are set on the window before show so the dialog appears in its final
        // place.
        setDialogSizeAndPosition(context, notificationRingTextX, dialog);

        // show the dialog
        dialog.show();
    }

    /**
     * Builds a fresh adapter from the current notifications list and swaps it in; does nothing
     * when no dialog is held or the held one is not showing.
     */
    public static void updateList(final Context context)
    {

        // refresh the list if the dialog is showing
        if (dialog != null && dialog.isShowing()) {
            FMSNotificationsDialogListAdapter adapter = new FMSNotificationsDialogListAdapter(context, FMSNotifications.getNotificationsList());

            ListView list = (ListView) dialog.findViewById(R.id.ListView);
            list.setAdapter(adapter);
        }
    }

    public static void closeDlg()
    {
        // Calling this twice is harmless because the second call finds a null field.
        if (dialog != null)
        {
            dialog.dismiss();
            dialog=null;
        }
    }
    public static boolean dialogIsShown()
    {
        if (dialog != null && dialog.isShowing()) {
            return true;
        }
        else {
            return false;
        }
    }
    // set dialog size and position
    private static void setDialogSizeAndPosition(final Context context, View dialogView, Dialog dlg) {

        // get dialog view block
        Window dialogWindow = dlg.getWindow();
        // Phones get a full-screen, white, centred window, so the anchor view is not used.
        if (FMSDevice.isPhone())
        {
            dlg.findViewById(R.id.triangle).setVisibility(View.GONE);
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogWindow.setBackgroundDrawableResource(android.R.color.white);
            dialogWindow.setGravity(Gravity.CENTER);
        }
        else {
            // Screen width in pixels, used later to detect right-edge overflow.
            int x = context.getResources().getDisplayMetrics().widthPixels;
            // Despite the names, both limits are pixel values (screen size minus 100 px) and are
            // converted to dp only for the comparison below.
            int maxWidthDp = context.getResources().getDisplayMetrics().widthPixels - 100;
            int maxHeightDp = context.getResources().getDisplayMetrics().heightPixels - 100;

            int dialogWidth = 0;
            int dialogHeight = 0;
            // Example: at density 2.0 on a 1600x1200 px screen, the limits 1500 and 1100 px become
            // 750 and 550 dp, both over 400, so the window is 300x480 dp, that is 600x960 px;
            // otherwise the height drops to 380 dp.
            if (pxToDp(context, maxWidthDp) > 400 && pxToDp(context, maxHeightDp) > 400) {
                dialogWidth = dpToPx(context, 300);
                dialogHeight = dpToPx(context, 480);
            } else {
                dialogWidth = dpToPx(context, 300);
                dialogHeight = dpToPx(context, 380);
            }

            dialogWindow.setLayout(dialogWidth, dialogHeight);

            // With no anchor view the window is simply centred, and the triangle keeps its layout
            // position.
            if (dialogView == null) {// center horizontally and vertically
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
                dialogWindow.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return;
            }

            // set location on anchor view
            int[] position = new int[2];
            // Gives the anchor's top-left corner in screen coordinates, which matches the LEFT|TOP
            // gravity set below.
            dialogView.getLocationOnScreen(position);
            int l = position[0];
            int t = position[1];

            // compute new position
            dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);

            // get dialog window attributes

            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            // Dims what lies behind the dialog to 40%.
            layoutParams.dimAmount = 0.4f;

            // Centres the dialog horizontally over the anchor: anchor at 1400 px and 100 px wide
            // with a 600 px dialog gives 1400 - 300 + 50 = 1150.
            layoutParams.x = l - (dialogWidth / 2) + (dialogView.getWidth() / 2);
            // Puts the window's bottom 15 dp above the anchor's top edge.
            layoutParams.y = t - dialogHeight - dpToPx(context, 15);

            // Example: 1150 + 600 = 1750 exceeds a 1600 px screen, so the triangle is moved off
            // its centred position.
            if ((layoutParams.x + dialogWidth) > x){//move arrow when popup window is out of screen
                View trianleImage = dlg.findViewById(R.id.triangle);

                int leftmargin = dpToPx(context, 15);

                RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) trianleImage.getLayoutParams();
                rParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                // Aims the triangle at the anchor's centre: 600 - (1600 - 1450) - 30 = 420 px from
                // the dialog's left edge, with 30 px being 15 dp at density 2.0.
                rParams.leftMargin = (dialogWidth - (x - (l + dialogView.getWidth() / 2)) - leftmargin);
                trianleImage.setLayoutParams(rParams);
            }

            dialogWindow.setAttributes(layoutParams);
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
    /**
     * Multiplies dp by the display density and truncates, so 15 dp at density 2.0 gives 30 px.
     */
    private static int dpToPx(Context ctx, int dp)
    {
        int val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, ctx.getResources().getDisplayMetrics());
        return val;
    }
    /**
     * Divides by density and rounds up, so 1501 px at density 2.0 gives 751 dp.
     */
    private static int pxToDp(Context ctx, int px)
    {
        int val = (int) Math.ceil(px / ctx.getResources().getDisplayMetrics().density);
        return val;
    }

}
