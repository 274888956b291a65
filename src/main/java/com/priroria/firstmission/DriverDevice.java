/*
 * Records GPU and driver facts reported by native code in driver-device.json and reads them back
 * only for the current build. capture writes the file and read discards it when the build
 * fingerprint differs. identity flattens the stored facts into one pipe-joined key for an install
 * directory two levels below that files root.
 */
package com.priroria.firstmission;

import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DriverDevice {
    static File file(File root) { return new File(root, "driver-device.json"); }

    static JSONObject read(File root) {
        try {
            JSONObject device = new JSONObject(new String(
                CompatIO.readAllBytes(file(root)), StandardCharsets.UTF_8));
            // Facts recorded under a different build fingerprint are treated as absent, and a
            // missing or unreadable file gives the same empty result.
            if (!Build.FINGERPRINT.equals(device.optString("fingerprint"))) return new JSONObject();
            return device;
        }
        catch (Exception error) { return new JSONObject(); }
    }

    /**
     * Synchronized so concurrent captures do not share the single temporary file.
     */
    static synchronized JSONObject capture(MainActivity activity) throws Exception {
        JSONObject device = new JSONObject(MainActivity.nativeDeviceFacts());
        device.put("fingerprint", Build.FINGERPRINT);
        device.put("androidApi", Build.VERSION.SDK_INT);
        File temporary = new File(activity.getFilesDir(), "driver-device.tmp");
        CompatIO.write(temporary, device.toString().getBytes(StandardCharsets.UTF_8));
        CompatIO.move(temporary, file(activity.getFilesDir()), CompatIO.REPLACE_EXISTING, CompatIO.ATOMIC_MOVE);
        return device;
    }

    /**
     * Assumes installRoot sits exactly two directories below the files root that capture writes
     * to.
     */
    static File root(File installRoot) { return installRoot.getParentFile().getParentFile(); }

    static String identity(File installRoot) {
        JSONObject device = read(root(installRoot));
        // Missing fields render as "" or 0, so with no stored facts the key is "|0|0|0|0|||".
        return device.optString("gpu") + "|" + device.optLong("vendorId") + "|"
            + device.optLong("deviceId") + "|" + device.optLong("apiVersion") + "|"
            + device.optLong("driverVersion") + "|" + device.optString("kbaseVersion") + "|"
            + device.optString("drmDriver") + "|" + device.optString("bvnc");
    }
}
