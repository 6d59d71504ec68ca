/*
 * Adapter over a list owned by the caller: the count, items and rows all read the list directly,
 * so outside changes appear once notifyDataSetChanged is called. New rows get their fixed layout
 * and text styles only once. Every bind, including a bind to a recycled row, then resets the text,
 * typeface and background from the message.
 */
package com.zalnolin.fmslib.notifications;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists notification messages, one row each with the message and its sent date. Unread rows
 * (lastReadDate null) have a bold message on a tinted background. The rows are built in code.
 */
public class FMSNotificationsDialogListAdapter extends BaseAdapter {

    private static final int UNREAD_BACKGROUND = Color.rgb(0xE3, 0xF2, 0xFD);

    private Context context;
    /**
     * This is the caller's list, not a copy. Adding or removing messages outside changes what
     * getCount and getView see.
     */
    private ArrayList<FMSNotificationMessage> messages;

    public FMSNotificationsDialogListAdapter(Context context, ArrayList<FMSNotificationMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id follows the slot and not the message when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is assumed to be one this method built, with the message TextView at
        // child 0 and the date at child 1. The cast and the getChildAt calls below depend on that
        // layout.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            // Converts 10 dp to pixels for the screen density. For example, a density of 2.0 gives
            // 20 px on each side.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);

            TextView messageView = new TextView(context);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            messageView.setTextColor(Color.rgb(0x21, 0x21, 0x21));
            row.addView(messageView);

            TextView dateView = new TextView(context);
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            dateView.setTextColor(Color.rgb(0x61, 0x61, 0x61));
            row.addView(dateView);
        }

        // Everything from here runs for new and recycled rows alike. Each property that varies per
        // message must be set here, or a recycled row would keep the previous message's bold text
        // or tint.
        FMSNotificationMessage message = messages.get(position);
        boolean unread = message.getLastReadDate() == null;

        TextView messageView = (TextView) row.getChildAt(0);
        TextView dateView = (TextView) row.getChildAt(1);
        messageView.setText(message.getMessage());
        // A null base typeface with a style selects the default font family in that style.
        messageView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        dateView.setText(message.getUserFriendlySentDate(context));
        row.setBackgroundColor(unread ? UNREAD_BACKGROUND : Color.TRANSPARENT);

        return row;
    }
}
