/*
 * Runs a one-time check of a custom GPU driver on a full-screen surface and returns the result to
 * the caller. Once the surface has a non-zero size, a background thread loads the native library
 * and calls nativeProbe with the driver path, its library name and the surface. The JSON result is
 * posted back to the main thread, saved through DriverRegistry.probeResult and returned as
 * activity extras. A 30 s timeout, the surface being destroyed or a back press each end the check
 * as a failure. The done flag makes sure only the first of these results counts, and onDestroy
 * then kills this process.
 */
package com.priroria.firstmission;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public final class DriverProbeActivity extends Activity implements SurfaceHolder.Callback {
    final Handler handler = new Handler(Looper.getMainLooper());
    String path;
    TextView status;
    boolean started;
    boolean done;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        L.set(LanguageStore.read(getFilesDir(), "zh-CN"));
        path = getIntent().getStringExtra("driver");
        FrameLayout root = new FrameLayout(this);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().setFormat(PixelFormat.RGBA_8888);
        view.getHolder().addCallback(this);
        root.addView(view);
        status = new TextView(this);
        status.setText(L.t("正在独立进程中检查驱动…"));
        status.setTextColor(Color.WHITE);
        status.setBackgroundColor(0xaa101820);
        status.setPadding(24, 24, 24, 24);
        root.addView(status, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        setContentView(root);
        // This timeout is cleared in finishProbe. If it fires first, it records a failure, and a
        // native result that arrives later is ignored.
        handler.postDelayed(() -> finishProbe("{\"passed\":false,\"reason\":\"Probe timed out\"}"), 30000);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {}
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged can be called several times. The started flag makes sure only one probe
        // thread is launched, and a zero-size surface waits for a later callback.
        if (started || width <= 0 || height <= 0) return;
        Surface surface = holder.getSurface();
        if (!surface.isValid()) return;
        started = true;
        new Thread(() -> {
            String result;
            try {
                System.loadLibrary("c4vk");
                result = nativeProbe(path, DriverPackage.library(new File(path)),
                        getApplicationInfo().nativeLibraryDir, getIntent().getStringExtra("angle"), surface);
            } catch (Throwable e) {
                // Any Throwable, including a failure to load the native library, becomes a failed
                // JSON result. The literal fallback covers the case where building the JSON itself
                // fails.
                try { result = new JSONObject().put("passed", false).put("reason", e.toString()).toString(); }
                catch (Exception ignored) { result = "{\"passed\":false}"; }
            }
            final String finalResult = result;
            // Every call to finishProbe runs on the main thread, so the done flag is only read and
            // written there.
            handler.post(() -> finishProbe(finalResult));
        }, "COD4-driver-probe").start();
    }
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // This only applies after the probe thread has started. Before that, the 30 s timeout
        // still covers a surface that disappears.
        if (started && !done) {
            finishProbe("{\"passed\":false,\"stage\":\"window\",\"reason\":\"Android probe surface destroyed\"}");
        }
    }

    /**
     * If the result is not a JSON object, probeResult throws and nothing is saved, but the raw
     * string is still returned to the caller in the intent extras.
     */
    void finishProbe(String result) {
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        try { DriverRegistry.probeResult(new File(path), result); }
        catch (Exception ignored) {}
        setResult(RESULT_OK, new Intent().putExtra("result", result).putExtra("driver", path));
        finish();
    }

    @Override public void onBackPressed() { finishProbe("{\"passed\":false,\"reason\":\"Probe cancelled\"}"); }
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // This uses a new Handler because removeCallbacksAndMessages was already called on the
        // field handler. Killing the process 250 ms later also ends a native probe thread that is
        // still running.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> android.os.Process.killProcess(android.os.Process.myPid()), 250);
    }
    static native String nativeProbe(String zip, String name, String nativeLibraryDir,
                                     String angle, Surface surface);
}
