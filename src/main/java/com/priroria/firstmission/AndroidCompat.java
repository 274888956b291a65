/*
 * Wraps Android calls whose availability depends on the API level, using the newer API when the
 * running SDK has it and an older route otherwise. It covers the process name, the display size, a
 * lowercase hardware description string and frame-rate hints for a surface.
 */
package com.priroria.firstmission;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

final class AndroidCompat {
    /**
     * On API 28 and above the platform call is used. Otherwise the name comes from
     * /proc/self/cmdline, and any error falls back to the package name.
     */
    static String processName() { if (Build.VERSION.SDK_INT >= 28) return Application.getProcessName();
        try (InputStream input = new FileInputStream("/proc/self/cmdline")) { byte[] buffer = new byte[256]; int length = input.read(buffer);
            // Only the first 256 bytes are read, and the name ends at the first zero byte, because
            // cmdline separates its arguments with NULs.
            int end = 0; while (end < length && buffer[end] != 0) ++end; return new String(buffer, 0, end, "UTF-8"); }
        catch (Exception error) { return "com.priroria.firstmission"; } }
    @SuppressWarnings("deprecation") static Display display(Activity activity) { return activity.getWindowManager().getDefaultDisplay(); }
    @SuppressWarnings("deprecation") static Rect bounds(Activity activity) { if (Build.VERSION.SDK_INT >= 30) return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        Point point = new Point(); display(activity).getRealSize(point); return new Rect(0, 0, point.x, point.y); }
    static String soc() { String socName = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : " ";
        // Locale.ROOT keeps the lowercasing the same whatever the device locale is, so string
        // matching on the result stays stable.
        return (socName + Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT); }
    /**
     * A null or invalid surface is skipped. API 31 adds the always-change strategy, and below API
     * 30 no hint is sent.
     */
    static void frameRate(Surface surface, float frameRate) { if (surface == null || !surface.isValid()) return;
        if (Build.VERSION.SDK_INT >= 31) surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ALWAYS);
        else if (Build.VERSION.SDK_INT >= 30) surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT); } }
