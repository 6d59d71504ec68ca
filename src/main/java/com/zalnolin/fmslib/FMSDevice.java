package com.zalnolin.fmslib;

import android.content.Context;
import android.content.res.Configuration;
import android.os.IBinder;
import android.view.View;

import com.zalnolin.fmslib.bll.ApplicationPDB;

import java.util.UUID;

public class FMSDevice {
    /**
     * The ordinal is sent to the servers, so the order stays as in MOBL.DeviceClass.
     */
    public enum DeviceClass {
        DeviceClassPhone,
        DeviceClassTablet,
        DeviceClassUnknown
    }

    private static final String SUBSCRIPTION_ID_KEY = "subscriptionId";

    /**
     * Large and extra large screens are tablets.
     */
    public static DeviceClass deviceClass() {
        int size = FMSApplication.appContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DeviceClass.DeviceClassTablet
                : DeviceClass.DeviceClassPhone;
    }

    public static boolean isPhone() {
        return deviceClass() == DeviceClass.DeviceClassPhone;
    }

    public static boolean isTablet() {
        return deviceClass() == DeviceClass.DeviceClassTablet;
    }

    /**
     * The device's identifier for subscriptions and licences: made once and kept, so it stays
     * the same from run to run.
     */
    public static synchronized String getSubscriptionId() {
        String id = FMSPreferences.preferenceString(FMSDevice.class.getName(), SUBSCRIPTION_ID_KEY);
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            FMSPreferences.setPreferenceString(FMSDevice.class.getName(), SUBSCRIPTION_ID_KEY, id);
        }
        return id;
    }

    public static void hideVirtualKeyboard(Context context, View view) {
        ApplicationPDB.hideVirtualKeyboard(context, view);
    }

    public static void hideVirtualKeyboard(Context context, IBinder windowToken) {
        ApplicationPDB.hideVirtualKeyboard(context, windowToken);
    }
}
