/*
 * Static helpers that build and show dialogs. Three showDialogWithCustomTheme overloads wrap the
 * context in a theme and use AlertDialog.Builder, and iOSStyledDialog fills a custom layout with a
 * title, a message and up to four buttons arranged by FMSDialogType. In every helper, a button
 * given without its own handler closes the dialog when tapped. The overloads differ in title and
 * message: one has no title, one takes a Spanned message and makes its links tappable, and one
 * restyles the title and divider after showing. showIOSStyledDialog only builds the iOS-style
 * dialog and shows it.
 */
package com.zalnolin.fmslib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class FMSDialog {
    @Deprecated
    public static void showDialogWithCustomTheme(Context context,
                                                 @StyleRes int styleId,
                                                 String message,
                                                 String positiveLabel,
                                                 DialogInterface.OnClickListener positiveAction,
                                                 String negativeLabel,
                                                 DialogInterface.OnClickListener negativeAction)
    {
        // The style resource is applied through the wrapped context, so the builder's dialog takes
        // that theme.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context,styleId);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        // A cancelable dialog closes on back, and by default on an outside touch.
        builder.setMessage(message)
                .setCancelable(true);
        // A null or empty label leaves the button out entirely, while a label with no action gets
        // a handler that cancels the dialog.
        if (positiveLabel != null && !positiveLabel.isEmpty()) {
            if (positiveAction != null) {
                builder.setPositiveButton(positiveLabel, positiveAction);
            }
            else {
                builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // cancel() rather than dismiss() also fires any cancel listener.
                        dialog.cancel();
                    }
                });
            }
        }
        // The negative button follows the same rules as the positive one.
        if (negativeLabel != null && !negativeLabel.isEmpty()) {
            if (negativeAction != null) {
                builder.setNegativeButton(negativeLabel, negativeAction);
            }
            else {
                builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            }
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Here the title comes before the message, and the message is a Spanned so it can carry links.
     */
    public static void showDialogWithCustomTheme(Context context,
                                                 @StyleRes int styleId,
                                                 String title,
                                                 Spanned message,
                                                 String positiveLabel,
                                                 DialogInterface.OnClickListener positiveAction,
                                                 String negativeLabel,
                                                 DialogInterface.OnClickListener negativeAction)
    {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context,styleId);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(true);
        if (positiveLabel != null && !positiveLabel.isEmpty()) {
            if (positiveAction != null) {
                builder.setPositiveButton(positiveLabel, positiveAction);
            }
            else {
                builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            }
        }
        if (negativeLabel != null && !negativeLabel.isEmpty()) {
            if (negativeAction != null) {
                builder.setNegativeButton(negativeLabel, negativeAction);
            }
            else {
                builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            }
        }
        AlertDialog alert = builder.create();
        // The message view exists only once show() has built the content, so the lookup below must
        // follow it; the movement method then makes link spans in the message respond to taps.
        alert.show();
        ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The message comes before the title here, the reverse of the Spanned overload, and swapping
     * them puts each text in the other's place without any error.
     */
    @Deprecated
    public static void showDialogWithCustomTheme(Context context,
                                                 @StyleRes int styleId,
                                                 String message,
                                                 String title,
                                                 String positiveLabel,
                                                 DialogInterface.OnClickListener positiveAction,
                                                 String negativeLabel,
                                                 DialogInterface.OnClickListener negativeAction)
    {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context,styleId);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(true);
        if (positiveLabel != null && !positiveLabel.isEmpty()) {
            if (positiveAction != null) {
                builder.setPositiveButton(positiveLabel, positiveAction);
            }
            else {
                builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            }
        }
        if (negativeLabel != null && !negativeLabel.isEmpty()) {
            if (negativeAction != null) {
                builder.setNegativeButton(negativeLabel, negativeAction);
            }
            else {
                builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            }
        }
        AlertDialog alert = builder.create();
        alert.show();
        // Restyling is best effort: any exception is ignored and the dialog stays shown with its
        // default look.
        try {
            changeHoloTitleStyle(alert);
        }
        catch (Exception ignored) {
        }
    }

    private static void changeHoloTitleStyle(AlertDialog alert) {
        // Platform ids are looked up by name, and getIdentifier returns 0 when a name is unknown,
        // in which case that part is skipped.
        int dividerId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        if (dividerId != 0){
            View divider = alert.findViewById(dividerId);
            // A translucent white divider with alpha 0x20 out of 0xFF.
            divider.setBackgroundColor(Color.parseColor("#20FFFFFF"));
        }
        int textViewId = alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        if (textViewId != 0) {
            TextView tv = alert.findViewById(textViewId);
            // Opaque black in ARGB, shown in bold.
            tv.setTextColor(0xff000000);
            tv.setTypeface(null, Typeface.BOLD);
        }
    }


    /**
     * Chooses the layout: manyButtons stacks up to four buttons vertically, twoButtons puts two
     * side by side, and oneButton shows a single button in the vertical container.
     */
    public enum FMSDialogType {
        oneButton,
        twoButtons,
        manyButtons
    }


    @Deprecated
    public static class FMSDialogButton {
        /**
         * textColor holds a color resource id, resolved with context.getColor when the dialog is
         * built, not a color value.
         */
        String text;
        @ColorRes
        int textColor;
        View.OnClickListener clickListener;

        public FMSDialogButton(String text, View.OnClickListener clickListener) {
            this.text = text;
            this.clickListener = clickListener;
            // Without an explicit color the button uses the library's default dialog button color
            // resource.
            this.textColor = R.color.fmsDefaultDialogBtnColor;
        }

        public FMSDialogButton(String text, @ColorRes int textColor, View.OnClickListener clickListener) {
            this.text = text;
            this.textColor = textColor;
            this.clickListener = clickListener;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getTextColor() {
            return textColor;
        }

        /**
         * Expects a color resource id like the constructor, even though this parameter is not
         * annotated.
         */
        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }
    }


    /**
     * Returns the dialog without showing it, so a caller can adjust it before calling show().
     */
    @Deprecated
    public static Dialog iOSStyledDialog(final Context context,
                                        String title,
                                        @NonNull String message,
                                        @NonNull FMSDialogType type,
                                        ArrayList<FMSDialogButton> buttons,
                                        boolean cancelableOnTouchOutside)
    {
        final Dialog dialog = new Dialog(context,R.style.FMSDialogStyleWhite);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fms_ios_styled_dialog_layout);

        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        if (title != null && !title.isEmpty()) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        TextView tvMessage = dialog.findViewById(R.id.tv_message);
        tvMessage.setText(message);

        // Dismisses only when the dialog is showing; buttons without their own handler use it.
        final View.OnClickListener defaultClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        };

        // A null or empty list becomes OK and Cancel, both closing the dialog; oneButton then uses
        // only OK.
        if (buttons == null || buttons.isEmpty()) {
            buttons = new ArrayList<>();
            buttons.add(new FMSDialogButton(context.getString(android.R.string.ok), defaultClickListener));
            buttons.add(new FMSDialogButton(context.getString(android.R.string.cancel), defaultClickListener));
        }
        else if (type.equals(FMSDialogType.twoButtons) && buttons.size() == 1) {
            buttons.add(new FMSDialogButton(context.getString(android.R.string.cancel), defaultClickListener));
        }

        // separator0 is made visible for every type, not only in the vertical layout.
        dialog.findViewById(R.id.separator0).setVisibility(View.VISIBLE);

        if (type.equals(FMSDialogType.manyButtons)) {
            dialog.findViewById(R.id.horizontalBtnContainer).setVisibility(View.GONE);
            dialog.findViewById(R.id.verticalBtnContainer).setVisibility(View.VISIBLE);

            // There are four slots, and each entry takes the next one by index, so the list must
            // hold at most four buttons.
            List<Button> listOfActionIndicativeBtnViews = new ArrayList<>();
            listOfActionIndicativeBtnViews.add((Button) dialog.findViewById(R.id.button_0));
            listOfActionIndicativeBtnViews.add((Button) dialog.findViewById(R.id.button_1));
            listOfActionIndicativeBtnViews.add((Button) dialog.findViewById(R.id.button_2));
            listOfActionIndicativeBtnViews.add((Button) dialog.findViewById(R.id.button_3));

            List<View> listOfActionSeparatorViews = new ArrayList<>();
            listOfActionSeparatorViews.add(dialog.findViewById(R.id.separator0));
            listOfActionSeparatorViews.add(dialog.findViewById(R.id.separator1));
            listOfActionSeparatorViews.add(dialog.findViewById(R.id.separator2));
            listOfActionSeparatorViews.add(dialog.findViewById(R.id.separator3));

            int buttonIndex = 0;
            for (FMSDialogButton button : buttons) {
                Button aBtn = listOfActionIndicativeBtnViews.get(buttonIndex);
                aBtn.setText(button.getText());
                aBtn.setTextColor(context.getColor(button.getTextColor()));
                aBtn.setOnClickListener(button.getClickListener() != null ? button.getClickListener() : defaultClickListener);
                aBtn.setVisibility(View.VISIBLE);
                // Each button is tagged with its dialog, so a caller's click listener can get the
                // dialog from the clicked view and close it.
                aBtn.setTag(dialog);


                // Separator i is shown together with button i, so hidden slots leave no stray
                // lines.
                listOfActionSeparatorViews.get(buttonIndex).setVisibility(View.VISIBLE);
                buttonIndex += 1;
            }
        } else if (type.equals(FMSDialogType.twoButtons)) {
            dialog.findViewById(R.id.horizontalBtnContainer).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.verticalBtnContainer).setVisibility(View.GONE);

            // Only the first two entries are used, and any further ones are ignored.
            Button button0 = dialog.findViewById(R.id.button_0_horizontal);
            button0.setText(buttons.get(0).getText());
            button0.setTextColor(context.getColor(buttons.get(0).getTextColor()));
            button0.setOnClickListener(buttons.get(0).getClickListener() != null ? buttons.get(0).getClickListener() : defaultClickListener);
            button0.setTag(dialog);
            button0.setVisibility(View.VISIBLE);

            Button button1 = dialog.findViewById(R.id.button_1_horizontal);
            button1.setText(buttons.get(1).getText());
            button1.setTextColor(context.getColor(buttons.get(1).getTextColor()));
            button1.setOnClickListener(buttons.get(1).getClickListener() != null ? buttons.get(1).getClickListener() : defaultClickListener);
            button1.setTag(dialog);
            button1.setVisibility(View.VISIBLE);
        } else if (type.equals(FMSDialogType.oneButton)) {
            dialog.findViewById(R.id.horizontalBtnContainer).setVisibility(View.GONE);
            dialog.findViewById(R.id.verticalBtnContainer).setVisibility(View.VISIBLE);

            // The single button uses the vertical container's first slot, and entries after the
            // first are ignored.
            final Button onlyButton = dialog.findViewById(R.id.button_0);
            onlyButton.setText(buttons.get(0).getText());
            onlyButton.setTextColor(context.getColor(buttons.get(0).getTextColor()));
            onlyButton.setOnClickListener(buttons.get(0).getClickListener() != null ? buttons.get(0).getClickListener() : defaultClickListener);
            onlyButton.setTag(dialog);
            onlyButton.setVisibility(View.VISIBLE);
        }

        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);

        // A cancel, from back or an outside touch when allowed, also dismisses the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Deprecated
    public static void showIOSStyledDialog(final Context context,
                                                  String title,
                                                  @NonNull String message,
                                                  @NonNull FMSDialogType type,
                                                  ArrayList<FMSDialogButton> buttons,
                                                  boolean cancelableOnTouchOutside)
    {
        // Builds the dialog with the same arguments and shows it right away, without returning it.
        iOSStyledDialog(context,title,message,type,buttons,cancelableOnTouchOutside).show();
    }
}
