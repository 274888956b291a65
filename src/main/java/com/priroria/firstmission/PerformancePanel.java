/*
 * Draws a movable overlay of renderer, GPU, frame rate, memory and frame-time graph data over the
 * game. While attached, the update runnable polls native monitor values every 250 ms on the
 * owner's ui handler, refreshes memory at most every 2 s, sets visibility through sceneChanged and
 * invalidates; onDraw then paints from the cached fields. When unlocked, touches drag the panel
 * and store its position as 0–1 fractions in perf_x and perf_y, and place re-applies
 * owner.panelParams().
 */
package com.priroria.firstmission;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

final class PerformancePanel extends View {
    final MainActivity owner;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Native performance snapshot: onDraw reads index 0 as frame rate, 1 as frame interval in ms,
     * 4 and 5 as render size, 7 as the sample count and the entries from 8 on as up to 128
     * frame-time samples.
     */
    float[] values = new float[8 + 128];
    String gpu = "";
    String memory = "N/A";
    long memoryAt = 0;
    boolean running;
    boolean dragging;
    float dragX, dragY, startX, startY;
    /**
     * Reposts itself every 250 ms while running, even when nothing is refreshed; only
     * onDetachedFromWindow stops it by clearing running and removing the callback.
     */
    final Runnable update = new Runnable() {
        @Override public void run() {
            if (!running) return;
            if (MainActivity.loadError == null && owner.playing && !owner.uiPaused) {
                int available = MainActivity.nativeMonitorState();
                // A non-negative monitor state is stored once as perf_monitor, true only for state
                // 1; an existing value is left as is.
                if (available >= 0 && !owner.prefs().contains("perf_monitor")) {
                    owner.prefs().edit().putBoolean("perf_monitor", available == 1).apply();
                }
                if (available == 1) {
                    values = MainActivity.nativePerformance();
                    gpu = MainActivity.nativeGpuName();
                    long now = SystemClock.uptimeMillis();
                    // Debug.getPss gives KB, shown as MB; availMem is in bytes, divided by 2^30
                    // for GB.
                    if (now - memoryAt >= 2000) {
                        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                        ((ActivityManager) owner.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
                        memory = String.format(Locale.ROOT, "%.0f MB / %.2f GB", Debug.getPss() / 1024f, info.availMem / 1073741824f);
                        memoryAt = now;
                    }
                    sceneChanged(MainActivity.nativeContext());
                    invalidate();
                } else setVisibility(INVISIBLE);
            }
            owner.ui.postDelayed(this, 250);
        }
    };
    /**
     * -1 makes the first sceneChanged call log for any other scene.
     */
    int previousScene = -1;
    boolean previousVisible;

    PerformancePanel(MainActivity activity) {
        super(activity);
        owner = activity; setVisibility(INVISIBLE); setClickable(false); setFocusable(false);
        paint.setTypeface(Typeface.MONOSPACE);
    }
    @Override protected void onDetachedFromWindow() {
        running = false; owner.ui.removeCallbacks(update); super.onDetachedFromWindow();
    }
    void sceneChanged(int scene) {
        boolean visible = MainActivity.loadError == null && PerformanceVisibility.allowed(
                owner.playing, owner.uiPaused, MainActivity.nativeHasFrame(),
                MainActivity.nativeMonitorState(), scene);
        setVisibility(visible ? VISIBLE : INVISIBLE);
        // Logging only on a change keeps the 250 ms poll from writing a line every tick.
        if (scene != previousScene || visible != previousVisible) {
            Log.i("COD4", scene == 4 ? "PERF_OVERLAY_HIDDEN_FOR_MENU_CG"
                    : scene == 2 ? "PERF_OVERLAY_HIDDEN_FOR_CUTSCENE"
                    : visible ? "PERF_OVERLAY_VISIBLE" : "PERF_OVERLAY_HIDDEN");
            previousScene = scene; previousVisible = visible;
        }
    }
    void place() { setLayoutParams(owner.panelParams()); invalidate(); }
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh); post(this::place);
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); running = true; owner.ui.post(update); post(this::place); }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // perf_locked defaults to true, so until unlocked the panel returns false and touches pass
        // through.
        if (owner.prefs().getBoolean("perf_locked", true)) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = true; dragX = event.getRawX(); dragY = event.getRawY();
            startX = getLeft(); startY = getTop();
            if (owner.controls != null) owner.controls.cancel();
            getParent().requestDisallowInterceptTouchEvent(true); return true;
        }
        if (!dragging) return false;
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // New edge is the start edge plus the pointer delta, as a fraction of spare room:
                // a 1000 px frame and a 286 px panel leave 714 px, so a left edge of 357 is saved
                // as 0.5.
                float x = PerformancePosition.normalized(startX + event.getRawX() - dragX,
                        owner.gameFrame.getWidth(), getWidth());
                float y = PerformancePosition.normalized(startY + event.getRawY() - dragY,
                        owner.gameFrame.getHeight(), getHeight());
                owner.prefs().edit().putFloat("perf_x", x).putFloat("perf_y", y).apply();
                place(); break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false; getParent().requestDisallowInterceptTouchEvent(false); break;
        }
        return true;
    }
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (MainActivity.loadError != null || !PerformanceVisibility.allowed(owner.playing, owner.uiPaused,
                MainActivity.nativeHasFrame(), MainActivity.nativeMonitorState(),
                MainActivity.nativeContext())
                || values == null || values.length < 8) return;
        // Drawing uses a fixed 286 by 191 design space scaled to the view, so coordinates below
        // are design units.
        float sx = getWidth() / 286f, sy = getHeight() / 191f;
        int saved = canvas.save(); canvas.scale(sx, sy);
        // perf_opacity is a percent, default 80, turned into an alpha: 80 * 255 / 100 = 204.
        int opacity = owner.prefs().getInt("perf_opacity", 80) * 255 / 100;
        int layer = canvas.saveLayerAlpha(0, 0, 286, 191, opacity);
        paint.setShadowLayer(1.5f, 0, 0, 0xaa000000);
        paint.setTextSize(11f); paint.setColor(0xffd8e4ef);
        int renderer = MainActivity.nativeRenderer();
        String driver = owner.activeDriverLabel.isEmpty() ? L.t("系统驱动") : owner.activeDriverLabel;
        line(canvas, (renderer == 1 ? "Vulkan / ANGLE" : "OpenGL ES") + " · " + driver, 17);
        line(canvas, gpu.isEmpty() ? "GPU N/A" : gpu, 34);
        line(canvas, String.format(Locale.ROOT, "%s %.1f   %s %.2f ms", L.t("帧率"), values[0], L.t("帧间隔"), values[1]), 51);
        line(canvas, String.format(Locale.ROOT, "%s %d×%d  %s %.0f×%.0f", L.t("窗口"), owner.gameFrame.getWidth(), owner.gameFrame.getHeight(),
                L.t("渲染"), values[4], values[5]), 68);
        line(canvas, L.t("应用PSS / 可用内存") + " " + memory, 85);
        line(canvas, L.t("GPU耗时") + " N/A · " + String.format(Locale.ROOT, "%.0f Hz",
                AndroidCompat.display(owner).getRefreshRate()), 102);
        paint.setStrokeWidth(1f);
        paint.setColor(0xff557084);
        canvas.drawLine(12, 173, 274, 173, paint);
        canvas.drawLine(12, 116, 12, 173, paint);
        paint.setColor(0xff4aa8ef);
        // Frame budget comes from the refresh rate, floored at 1 Hz against division by zero; the
        // graph scale is at least 50 ms or twice the budget. At 60 Hz: 16.67 ms, scale 50, blue
        // line at 173 - 16.67*57/50 ≈ 154.
        float interval = 1000f / Math.max(1f, AndroidCompat.display(owner).getRefreshRate());
        float maxValue = Math.max(50f, interval * 2f);
        float intervalY = 173f - interval * 57f / maxValue;
        canvas.drawLine(12, intervalY, 274, intervalY, paint);
        paint.setColor(0xffff685d);
        // Samples join into up to 127 segments across x 12 to 274, clamped to the scale so spikes
        // stop at y 116; fewer than two samples draw nothing.
        int count = Math.min(128, Math.round(values[7]));
        for (int i = 1; i < count; i++) {
            float x0 = 12 + (i - 1) * 262 / 127f, x1 = 12 + i * 262 / 127f;
            float y0 = 173 - Math.min(maxValue, values[7 + i]) * 57 / maxValue;
            float y1 = 173 - Math.min(maxValue, values[8 + i]) * 57 / maxValue;
            canvas.drawLine(x0, y0, x1, y1, paint);
        }
        paint.setColor(0xff98aabd); paint.setTextSize(9f);
        line(canvas, L.t("实际呈现帧 · 蓝线为屏幕帧预算"), 185);
        canvas.restoreToCount(layer); canvas.restoreToCount(saved);
    }
    /**
     * Drops trailing characters until the text fits the 262 units between the margins, down to one
     * character.
     */
    void line(Canvas canvas, String text, float y) {
        while (paint.measureText(text) > 262 && text.length() > 1) text = text.substring(0, text.length() - 1);
        canvas.drawText(text, 12, y, paint);
    }
}
