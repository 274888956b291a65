/*
 * Shared helpers for the Robolectric tests. They prepare the app before launching and hand a game
 * activity a drawable surface. They also find buttons, settings and visible texts in the activity
 * window and any shown dialogs. Other helpers write fixture files and ZIPs and read the engine's
 * log by byte offset. A test calls logMark before an action and log(mark) after it, so only the
 * new lines are seen. The static SURFACES list and the offline flag last for the whole JVM run.
 */
package com.priroria.firstmission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The host's part that a device gives and Robolectric does not: native libraries and a live surface. */
final class Host {
    /**
     * Resolved against the working directory when the class loads; prepare points the app's
     * nativeLibraryDir here.
     */
    static final File NATIVE = new File("target/native").getAbsoluteFile();
    /** Surfaces handed out stay referenced, as a window would keep them, for the whole run. */
    static final List<Surface> SURFACES = new ArrayList<>();
    static final File GAME_LOG = new File("target/game.log").getAbsoluteFile();

    /** Tests stay off the network: the launcher's daily catalog check counts as just done. */
    static boolean offline = true;

    static void prepare() {
        // Code that loads libraries from nativeLibraryDir then finds the build under
        // target/native.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = NATIVE.getPath();
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        // The timestamp is seeded only when absent, so a value a test stored itself is kept.
        // Setting offline to false before launch skips the seeding. commit writes synchronously,
        // so the activity sees the value in onCreate.
        if (offline && !prefs.contains("driver_check_at")) prefs.edit().putLong("driver_check_at", System.currentTimeMillis()).commit();
    }

    static <T extends MainActivity> T launch(Class<T> type, Intent extras) {
        // Must run before buildActivity, so the library directory and settings are in place when
        // onCreate runs.
        prepare();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (extras != null) intent.putExtras(extras);
        // setup drives the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        // Only activities with a game frame get a surface; the looper is then drained so work
        // posted during startup has run before the test continues.
        if (activity.gameFrame != null) surface(activity);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Hands the activity the valid surface that a device's SurfaceView would. */
    static void surface(MainActivity activity) {
        // Reports the activity's own render size as both the holder frame and the changed size.
        activity.surfaceChanged(holder(activity.renderWidth, activity.renderHeight), PixelFormat.RGBA_8888,
            activity.renderWidth, activity.renderHeight);
    }

    static SurfaceHolder holder(int width, int height) {
        Surface created = new Surface(new SurfaceTexture(0));
        // Robolectric's NATIVE graphics mode has no SurfaceTexture; an ImageReader gives the surface there.
        Surface surface = created.isValid() ? created
            : ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface();
        // When the ImageReader surface is used instead, the unused SurfaceTexture surface is
        // released.
        if (surface != created) created.release();
        // Kept in a static list so that no surface handed to native code is released while still
        // in use.
        SURFACES.add(surface);
        // Only getSurface and getSurfaceFrame return anything. Callbacks are ignored and
        // lockCanvas returns null, so nothing can draw through a Canvas.
        return new SurfaceHolder() {
            @Override public void addCallback(Callback callback) {}
            @Override public void removeCallback(Callback callback) {}
            @Override public boolean isCreating() { return false; }
            @Override public void setType(int type) {}
            @Override public void setFixedSize(int width, int height) {}
            @Override public void setSizeFromLayout() {}
            @Override public void setFormat(int format) {}
            @Override public void setKeepScreenOn(boolean screenOn) {}
            @Override public Canvas lockCanvas() { return null; }
            @Override public Canvas lockCanvas(Rect dirty) { return null; }
            @Override public void unlockCanvasAndPost(Canvas canvas) {}
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
            @Override public Surface getSurface() { return surface; }
        };
    }

    /** Runs the main looper until the condition holds, letting worker threads finish. */
    static void settle(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds, 10 ms apart (about four seconds). The looper runs before each check,
        // so callbacks that worker threads post to the main thread are seen by the condition.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Every visible text of the activity's window and of the dialogs shown over it. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // The window is collected first, then each dialog that is still showing.
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The button of the activity's window or of a shown dialog whose text is L.t(label). */
    static android.widget.Button button(Activity activity, String label) {
        List<View> views = new ArrayList<>();
        // findViewsWithText matches any case-insensitive substring, so the exact equality check
        // below narrows the matches to the full label. The cast works because views is created as
        // an ArrayList.
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) views, L.t(label), View.FIND_VIEWS_WITH_TEXT);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>) views, L.t(label), View.FIND_VIEWS_WITH_TEXT);
        for (View view : views)
            if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equals(L.t(label))) return (android.widget.Button) view;
        throw new AssertionError("no button " + L.t(label));
    }

    /** The setting button (label：value) of the latest dialog. */
    static android.widget.Button setting(String label) {
        List<View> views = new ArrayList<>();
        // Only the latest AlertDialog is searched. The full-width colon "：" separates label and
        // value, e.g. label "X" matches the text "X：720".
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
            .findViewsWithText((ArrayList<View>) views, label + "：", View.FIND_VIEWS_WITH_TEXT);
        for (View view : views)
            if (((TextView) view).getText().toString().startsWith(label + "：")) return (android.widget.Button) view;
        throw new AssertionError("no setting " + label);
    }

    /**
     * Depth-first pre-order search that includes the starting view itself, e.g. parent, first
     * child, first grandchild, and so on.
     */
    static List<View> all(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /**
     * Returns the first match in the same depth-first order, or null when the subtree holds none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so none of its descendants' texts
        // are collected. Empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    static File write(File file, byte[] data) throws Exception {
        // Requires a path with a parent directory; a bare file name has no parent and would fail
        // here.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** A ZIP of name, bytes pairs. */
    static byte[] zip(Object... entries) throws Exception {
        // Entries alternate a String name and a byte array, e.g. zip("a", x, "b", y) gives two
        // entries. An odd count runs past the end of the array.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new java.util.zip.ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The byte length of the log, or 0 while the file does not exist yet.
     */
    static long logMark() { return GAME_LOG.length(); }

    /** What the stand-in engine logged since the mark. */
    static String log(long mark) throws Exception {
        // Before the engine has logged anything there is no file, and the result is empty.
        if (!GAME_LOG.isFile()) return "";
        byte[] all = Files.readAllBytes(GAME_LOG.toPath());
        // The mark counts bytes, so the slice is cut in bytes and then decoded. If the log has
        // shrunk below the mark, the offsets stay valid and the result is empty.
        return new String(all, (int) Math.min(mark, all.length), (int) Math.max(0, all.length - mark), StandardCharsets.UTF_8);
    }
}
