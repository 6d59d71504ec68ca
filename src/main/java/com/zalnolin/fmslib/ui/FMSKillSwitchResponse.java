/*
 * Parses a kill-switch JSON payload into an action, title, message and buttons, and turns it into
 * an alert whose buttons run a caller-supplied completion. FMSKillSwitchClient builds it from
 * fresh or cached JSON; construction throws when the action is unknown or when a non-ok action has
 * no buttons, and the client reports either failure as bad data. alert(Activity, completion) must
 * run before the no-argument alert(), which returns the controller built last. Choosing any button
 * of a kill response runs the completion and then ends the process.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

public class FMSKillSwitchResponse {
    public enum Actions {
        ok,
        alert,
        abort,
        kill;

        /**
         * Matching is exact and case-sensitive; any other string yields null, which the response
         * constructor rejects.
         */
        static Actions fromString (String string) {
            if (string.equals("ok")) return Actions.ok;
            else if (string.equals("alert")) return Actions.alert;
            else if (string.equals("abort")) return Actions.abort;
            else if (string.equals("kill")) return Actions.kill;

            return null;
        }

        @Override
        public String toString () {
            switch (this) {
                case ok:
                    return "ok";
                case alert:
                    return "alert";
                case abort:
                    return "abort";
                case kill:
                    return "kill";
            }

            return "error";
        }
    }

    public enum ButtonTypes {
        cancel,
        url,
        reload;

        /**
         * Unlike Actions, an unrecognized type falls back to cancel rather than failing, so an
         * unknown button still closes the alert.
         */
        static ButtonTypes fromString (String string) {
            if (string.equals("url")) return ButtonTypes.url;
            else if (string.equals("reload")) return ButtonTypes.reload;

            return ButtonTypes.cancel;
        }

        @Override
        public String toString () {
            switch (this) {
                case cancel:
                    return "cancel";
                case url:
                    return "url";
                case reload:
                    return "reload";
            }

            return "error";
        }
    }

    public class Button {
        String label;
        ButtonTypes buttonType;
        Uri url; // if type == .url

        public String label () {
            return label;
        }

        public ButtonTypes buttonType () {
            return buttonType;
        }

        public Uri url () {
            return url;
        }

        /**
         * Only url buttons read and keep a URL; for the other types url stays null.
         */
        Button(JSONObject dict) throws Exception {
            label = dict.optString("label");
            if (label == null) throw new Exception("Missing label in kill switch button dictionary");

            String typeString = dict.optString("type");
            if (typeString == null) {
                buttonType = ButtonTypes.cancel;
            }
            else {
                buttonType = ButtonTypes.fromString(typeString);
                if (buttonType == ButtonTypes.url) {
                    String url = dict.optString("url");
                    if (url == null)
                        throw new Exception("Can't create URL button without an url parameter from dictionary");

                    this.url = Uri.parse(url);
                }
            }
        }

        /**
         * Each type maps to an alert action whose handler ends by calling the completion; cancel
         * differs from reload only in its cancel style.
         */
        FMSAlertAction alertAction (Activity activity, final FMSKillSwitchAlertCompletion completion) {
            switch (buttonType()) {
                case cancel:
                    return new FMSAlertAction(label(), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, action -> completion.completion());
                case url:
                    return new FMSAlertAction(label(), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(url);
                        try {
                            // Opens the URL with whichever app handles ACTION_VIEW; the handler
                            // then sleeps five seconds before the completion runs.
                            activity.startActivity(i);
                        }
                        catch (ActivityNotFoundException ex) {
                            // No viewer for the url, e.g. an empty one; the completion still runs
                        }

                        try {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException ex) {
                            // ignored
                        }

                        completion.completion();
                    });
                case reload:
                    return new FMSAlertAction(label(), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> completion.completion());
            }

            return null;
        }

    }

    Actions action;
    String message;
    String title;
    Button[] buttons;
    /**
     * Kept so that alert() can return the last controller built; it stays null until
     * alert(Activity, completion) runs.
     */
    private FMSAlertController alert;

    public Actions action () {
        return action;
    }

    public String title () {
        return title;
    }

    public String message () {
        return message;
    }

    public Button[] buttons () {
        return buttons;
    }

    FMSKillSwitchResponse(JSONObject dict) throws Exception {
        action = Actions.fromString(dict.optString("action"));
        if (action == null) throw new Exception("Kill switch payload has missing or unknown action key");

        message = dict.optString("message");
        if (message == null) message = "";

        title = dict.optString("title");

        // For example the {"action":"ok"} payload that the client caches on a 404 has no buttons
        // and parses to an ok response with an empty array, while {"action":"kill"} without
        // buttons throws.
        JSONArray buttons = dict.optJSONArray("buttons");
        if (buttons != null) {
            this.buttons = new Button[buttons.length()];

            for (int i = 0; i < buttons.length(); i++) {
                JSONObject obj = buttons.getJSONObject(i);
                this.buttons[i] = new Button(obj);
            }
        }
        else {
            this.buttons = new Button[0];

            if (action != Actions.ok)
                throw new Exception("No buttons returned in kill switch data with action of " + action.toString());
        }
    }

    public FMSAlertController alert (final Activity activity, final FMSKillSwitchAlertCompletion completion) {
        this.alert = new FMSAlertController(activity, title, message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        Button[] buttons = buttons();

        for (Button button : buttons) {
            // Each button gets its own wrapper around the completion; the wrapper checks the
            // response's action at click time, so for kill the task goes to the back and the
            // process exits after the caller's completion has run.
            FMSAlertAction action = button.alertAction(activity, () -> {
                if (completion != null) completion.completion();

                if (action() == Actions.kill) {
                    activity.moveTaskToBack(true);
                    System.exit(0);
                }
            });

            alert.addAction(action);
        }

        return alert;
    }

    /**
     * Returns the controller as a Dialog, or null before the other alert method has been called.
     */
    public Dialog alert () {
        return alert;
    }
}
