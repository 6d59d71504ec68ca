/*
 * Stores one notification as a Realm record keyed by its server identifier, with send date, link,
 * text, and a read timestamp that stays null until the message is marked read. Besides plain
 * accessors, it formats the send date in two ways: as a UTC timestamp string for server requests,
 * and as a relative or absolute label for display.
 */
package com.zalnolin.fmslib.notifications;

import android.content.Context;

import com.zalnolin.fmslib.R;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * \ingroup notifications
 */
public class FMSNotificationMessage extends RealmObject{

    @PrimaryKey
    private String id;
    private Date sentDate;
    private String url;
    private String message;
    private Date lastReadDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public String getSentDateForServerRequest() {
        // The 'Z' is a literal character, so the zone is fixed to GMT to make that suffix true.
        SimpleDateFormat formatServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatServer.setTimeZone(TimeZone.getTimeZone("GMT"));

        return formatServer.format(sentDate);
    }

    public String getUserFriendlySentDate(Context context) {
        SimpleDateFormat formatDay = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date();

        // Branches on the age in milliseconds. An age of 90,000 gives the one-minute string, and
        // 600,000 gives 600000 / 60000 = 10 minutes. A future send date has a negative age and
        // reads as now. sentDate must not be null.
        if ( now.getTime() - sentDate.getTime() <= 60000 )
            return context.getString(R.string.fms_notifications_now);

        if ( now.getTime() - sentDate.getTime() < 120000 )
            return String.format(context.getString(R.string.fms_notifications_minute_ago), 1);

        if ( now.getTime() - sentDate.getTime() < 3600000 )
            return String.format(context.getString(R.string.fms_notifications_minutes_ago), (now.getTime() - sentDate.getTime()) / 60000);

        // Only an age of exactly one hour reaches this branch. Longer ages fall through to a
        // calendar-day comparison in the default time zone, which shows a clock time for today and
        // a full date otherwise.
        if ( now.getTime() - sentDate.getTime() == 3600000 )
            return String.format(context.getString(R.string.fms_notifications_hour_ago), 1);

        String todayString = formatDay.format(now);
        String notificationSentString = formatDay.format(sentDate);
        if (todayString.equals(notificationSentString)) {
            SimpleDateFormat formatDisplay = new SimpleDateFormat("hh:mm aaa");
            return formatDisplay.format(sentDate);
        } else {
            SimpleDateFormat formatDisplayComplete = new SimpleDateFormat("MMM d, yyyy hh:mm aaa");
            return formatDisplayComplete.format(sentDate);
        }
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getLastReadDate() {
        return lastReadDate;
    }

    public void setLastReadDate(Date lastReadDate) {
        this.lastReadDate = lastReadDate;
    }
}
