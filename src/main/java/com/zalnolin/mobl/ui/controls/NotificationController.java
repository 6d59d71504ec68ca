/*
 * Keeps the tab labels of a tab activity in step with the stored notification messages. onStart
 * registers a broadcast receiver for the push receive action, opens the notifications Realm,
 * queries all messages sorted newest first and listens for changes, then asks for new messages;
 * each push broadcast asks again. When the query results change, the tab strings are refreshed
 * through the launcher config. onStop unregisters the receiver and closes the Realm, so the two
 * calls are expected in start/stop pairs.
 */
package com.zalnolin.mobl.ui.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalnolin.fmslib.notifications.FMSNotificationMessage;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.notifications.FMSNotificationsRealm;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.DelegatLauncherConfig;
import com.zalnolin.mobl.ui.activity.BaseTabActivity;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public class NotificationController implements RealmChangeListener<RealmResults<FMSNotificationMessage>> {
    private Realm realm;
    private RealmResults<FMSNotificationMessage> listMessages;
    private BaseTabActivity tabActivity;
    private DelegatLauncherConfig delegateLauncherConfig;

    public NotificationController(BaseTabActivity tabActivity) {
        this.tabActivity = tabActivity;
        this.delegateLauncherConfig = BaseTargetFactory.getInstance().getDelegatLauncherConfig();
    }

    @Override
    public void onChange(RealmResults<FMSNotificationMessage> element) {
        // The activity may be null, in which case changes are ignored.
        if(tabActivity != null)
            delegateLauncherConfig.refreshTabStrings(tabActivity);
    }

    public void onStop() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, for
        // example when onStop comes without a matching onStart, so the failure is caught and only
        // logged.
        try{
            tabActivity.unregisterReceiver(mNotificationMessageReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }

        resetNotificationChangeListener();
    }

    public void onStart(Context context) {
        context.registerReceiver(mNotificationMessageReceiver,
                new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));

        setNotificationChangeListener(context);

        checkNewMessages();
    }

    private void setNotificationChangeListener(Context context) {
        // The Realm is reused across starts until closeRealm sets it back to null.
        if(realm == null) {
            initRealm(context);
        }

        RealmQuery<FMSNotificationMessage> query = realm.where(FMSNotificationMessage.class);
        listMessages = query.findAll();

        // sort returns a new results object, so the field is reassigned and the listener is
        // attached to the sorted results that are kept.
        listMessages = listMessages.sort("sentDate", Sort.DESCENDING);

        listMessages.addChangeListener(this);
    }

    public void resetNotificationChangeListener() {
        closeRealm();
    }

    private void initRealm(Context context) {
        realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(context));
    }

    private void closeRealm() {
        if(realm != null) {
            realm.close();
            // Clearing the field makes the next onStart open a fresh instance instead of using a
            // closed one.
            realm = null;
        }
    }

    public void checkNewMessages() {
        FMSNotifications.checkNew();
    }

    private final BroadcastReceiver mNotificationMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNewMessages();
        }
    };
}
