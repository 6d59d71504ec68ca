/*
 * Captures a snapshot of the device when constructed (identifier, OS name and version, build
 * strings, and the free and total space of the volume holding the app's files directory) and
 * serializes it as a JSON object with fixed key names. The sizes are stored already formatted as
 * readable strings.
 */
package com.zalnolin.fmslib.net.feedback;

import android.content.Context;
import android.os.Build;

import com.zalnolin.fmslib.FMSDevice;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    Context mContext;

    String deviceid;
    String os;
    String osversion;
    String model;
    String name;
    String freeSpace;
    String totalSpace;
    public Device(Context context) {
        mContext = context;

        deviceid = FMSDevice.getSubscriptionId();
        os      = "androidos";
        osversion = android.os.Build.VERSION.RELEASE;
        // The "model" field holds Build.MANUFACTURER and "name" holds Build.MODEL, and getAsJson
        // emits them under those keys.
        model   = Build.MANUFACTURER;
        name    = android.os.Build.MODEL;
        // Both sizes are read once here, so later getAsJson calls report the values from
        // construction time.
        freeSpace = freeMemory();
        totalSpace = totalMemory();
    }

    public JSONObject getAsJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("identifier", deviceid);
            ret.put("os-name", os);
            ret.put("os-version", osversion);
            ret.put("model", model);
            ret.put("name", name);
            ret.put("filesystem-free-space", freeSpace);
            ret.put("filesystem-total-space", totalSpace);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String totalMemory() {

        // The path only selects a volume: the size reported is that of the partition containing
        // the app's private files directory.
        File path = new File(mContext.getFilesDir().getAbsoluteFile().toString());
        return bytesToString(path.getTotalSpace());
    }

    public String freeMemory() {

        File path = new File(mContext.getFilesDir().getAbsoluteFile().toString());
        return bytesToString(path.getFreeSpace());
    }

    public String bytesToString(long bytes) {
        final int KB = 1024;
        final int MB = KB * KB;
        final int GB = MB * KB;

        // Units are powers of 1024. For example, 1536 bytes is at least KB and below MB, so it
        // becomes 1536 / 1024 = 1.5, giving "1.5 Kb". Negative input lands in this first branch.
        if (bytes < KB) {
            return floatForm(bytes) +" byte";
        }
        else if (bytes >= KB && bytes < MB) {

            return floatForm((double)bytes / KB) + " Kb";
        }
        else if (bytes >= MB && bytes < GB) {

            return floatForm((double)bytes / MB) + " Mb";
        }
        else if (bytes >= GB) {

            return floatForm((double)bytes / GB) + " Gb";
        }
        else {

            return "???";
        }
    }

    private String floatForm (double d)  {

        // Keeps at most two decimals and drops trailing zeros, so 2.0 gives "2" and 1.456 gives
        // "1.46". The decimal separator follows the default locale.
        return new DecimalFormat("#.##").format(d);
    }

}
