package com.zalnolin.fmslib.push;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

    /**
     * Broadcast through sendBroadcast, not a local manager, so any receiver registered for this
     * action gets the message. FMSGCMManager registers one.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "zalnorix.bll.push.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     * <p>
     * This method is defined in the common helper because it's used both by
     * the UI and the background service.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
