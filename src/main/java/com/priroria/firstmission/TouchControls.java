/*
 * Draws the touch controls over the game and turns touches into native input, and also hosts an
 * in-place editor for the same layout. A touch runs down, move, up through onTouchEvent: down
 * finds the topmost shown row, records the pointer in held and last, and presses the row's action
 * codes; move feeds the stick, mouse deltas or menu touches; up or cancel releases them. Press
 * counts per key and per pad bit let several rows share a code, so a native release happens only
 * when the last holder lets go. While editing is true, touches go to editTouch instead, and a copy
 * of the layout lets cancelling restore it.
 */
package com.priroria.firstmission;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

/**
 * The on-screen controls during play, and their editor. Pad buttons (codes 1000-1015) are held as
 * bits for nativePad, other codes are keys sent with nativeKey.
 */
final class TouchControls extends View {
    /**
     * Sentinels stored in held in place of a row index. NONE is the lookup default for an unknown
     * pointer, LOOK marks a play touch off every control that becomes mouse deltas, and MENU marks
     * one that drives nativeTouch. All are negative, so they never collide with a row.
     */
    static final int NONE = -9, LOOK = -2, MENU = -3;
    final MainActivity owner;
    /**
     * Passed to ControlVisibility, and compared with 1 in down: when it is 1, touches on empty
     * space become LOOK, otherwise MENU.
     */
    int context;
    /**
     * Set when a key's touch count goes from 0 to 1 and cleared when it returns to 0, whether or
     * not nativeKey was sent.
     */
    final boolean[] rawDown = new boolean[256];
    /**
     * Hold counts: keyCount per key code 1-255, bitCount per pad bit 0-15 for codes 1000-1015.
     * Native key events fire only on the 0→1 and 1→0 edges.
     */
    final int[] keyCount = new int[256], bitCount = new int[16];
    /**
     * Pointer id to the row it went down on, or to LOOK or MENU.
     */
    final SparseIntArray held = new SparseIntArray();
    /**
     * Pointer id to its last x,y; move updates the array in place so the next delta is relative to
     * it.
     */
    final SparseArray<float[]> last = new SparseArray<>();
    /**
     * Latch state per row for mode-1 rows. It is replaced by a fresh array on cancel and on
     * removal, because removal shifts row indices.
     */
    boolean[] toggled = new boolean[40];
    ControlLayout layout;
    ControlStyle style = new ControlStyle();
    /**
     * Stick deflection inside the unit circle, with Y positive upward.
     */
    float stickX, stickY;
    /**
     * -1 while no pointer owns the stick.
     */
    int stickPointer = -1;
    ConsoleKeyboard keyboard;
    boolean editing;
    /**
     * Copy taken by startEditing and put back by finishEditing(false).
     */
    ControlLayout saved;
    int selected = -1;
    LinearLayout toolbar;
    TextView size;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    TouchControls(MainActivity owner) {
        super(owner);
        this.owner = owner;
        // Loads the layout that finishEditing(true) stores under the same key, before
        // ensureConsole checks it.
        layout = ControlLayout.decode(owner.prefs().getString("control_layout", null));
        ensureConsole();
        // A missing or unreadable style file is only reported as a diagnostic, and the default
        // style from the field initializer stays.
        try { style = ControlStyle.read(styleFile()); }
        catch (Exception error) { owner.driverDiagnostic("CONTROL_STYLE", String.valueOf(error.getMessage())); }
        // Captured pointer events exist only from API 26. They go to owner.input with the captured
        // flag, and count as unhandled while input is null.
        if (Build.VERSION.SDK_INT >= 26)
            setOnCapturedPointerListener((view, event) -> owner.input != null && owner.input.motion(event, true));
    }

    File styleFile() { return new File(owner.getFilesDir(), "control-style"); }

    /** The console row cannot be removed, so a layout without it gets it back. */
    void ensureConsole() {
        // Code 96 marks the console row, which down() opens the console for.
        for (int i = 0; i < layout.values.length; i++) if (layout.code(i) == 96) return;
        // Added rows go last, so the position and size triple is written into the final row, and
        // only when add succeeds.
        if (layout.add("控制台", 96)) layout.values[layout.values.length - 1] = new float[] {.590f, .075f, .045f};
    }

    // ---------------------------------------------------------------- geometry

    int[] insets() {
        WindowInsets insets = getRootWindowInsets();
        // Cutout insets need API 28 and attached window insets; otherwise all four are zero.
        DisplayCutout cutout = insets == null || Build.VERSION.SDK_INT < 28 ? null : insets.getDisplayCutout();
        if (cutout == null) return new int[4];
        // Order is left, top, right, bottom, which center() relies on.
        return new int[] {cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()};
    }

    /**
     * The radius is a fraction of the view height; for example 0.045 on a 1080-pixel-high view
     * gives 48.6 px.
     */
    float radius(int row) { return layout.values[row][2] * getHeight(); }

    /**
     * Each axis is placed by ControlGeometry from the stored fraction, the view size, the radius
     * and that axis's pair of safe insets.
     */
    float[] center(int row, int[] insets) {
        float radius = radius(row);
        return new float[] {
            ControlGeometry.center(layout.values[row][0], getWidth(), radius, insets[0], insets[2]),
            ControlGeometry.center(layout.values[row][1], getHeight(), radius, insets[1], insets[3])};
    }

    boolean shown(int row) {
        if (editing) return true;
        // Outside the editor a row shows only if its code is visible in the current context and
        // owner.input is not asking to hide touch controls.
        return ControlVisibility.visible(context, layout.code(row)) && !(owner.input != null && owner.input.hideTouch());
    }

    /** The topmost shown control under the point, or -1. */
    int hit(float x, float y) {
        int[] insets = insets();
        // Rows are scanned last to first, matching onDraw, which paints later rows on top, so
        // overlapping controls resolve to the one drawn visibly.
        for (int row = layout.values.length - 1; row >= 0; row--) {
            if (!shown(row)) continue;
            float[] center = center(row, insets);
            if (ControlGeometry.contains(x, y, center[0], center[1], radius(row))) return row;
        }
        return -1;
    }

    // ---------------------------------------------------------------- input

    boolean drag(int row) {
        // Action 2001 marks a drag row; press skips it as a code.
        for (int action : layout.actions(row)) if (action == 2001) return true;
        return false;
    }

    void pressCode(int code) {
        // Pad codes only count, and padButtons turns the counts into a mask. Key codes outside
        // 1-255 are ignored.
        if (code >= 1000 && code <= 1015) bitCount[code - 1000]++;
        else if (code > 0 && code < 256 && keyCount[code]++ == 0) {
            // When a physical device already holds the key, the native press is skipped so no
            // second down event is sent; the count and rawDown still record the touch hold.
            boolean physical = owner.input != null && owner.input.heldElsewhere(code);
            rawDown[code] = true;
            if (!physical) MainActivity.nativeKey(code, true);
        }
    }

    void releaseCode(int code) {
        // Pad counts stop at zero, so an extra release cannot make them negative.
        if (code >= 1000 && code <= 1015) bitCount[code - 1000] = Math.max(0, bitCount[code - 1000] - 1);
        else if (code > 0 && code < 256 && keyCount[code] > 0 && --keyCount[code] == 0) {
            rawDown[code] = false;
            // A key a physical device still holds stays down.
            if (!(owner.input != null && owner.input.heldElsewhere(code))) MainActivity.nativeKey(code, false);
        }
    }

    void press(int row, boolean down) {
        for (int action : layout.actions(row)) {
            // -1 and 2001 are markers for the stick and drag, not codes to press.
            if (action == -1 || action == 2001) continue;
            if (down) pressCode(action); else releaseCode(action);
        }
    }

    int padButtons() {
        int mask = 0;
        // For example, counts held for 1000 and 1003 give mask 0b1001 = 9.
        for (int bit = 0; bit < 16; bit++) if (bitCount[bit] > 0) mask |= 1 << bit;
        return mask;
    }

    boolean stickActive() { return stickPointer >= 0; }

    void stick(int row, float x, float y) {
        float[] center = center(row, insets());
        // Offsets are divided by the radius and clamped to the unit circle. A touch 2r to the
        // right of center gives length 2, so the stick becomes (1, 0).
        float radius = radius(row), dx = (x - center[0]) / radius, dy = (y - center[1]) / radius;
        float length = (float) Math.hypot(dx, dy);
        if (length > 1) { dx /= length; dy /= length; }
        stickX = dx;
        // Screen Y grows downward, so it is negated to make up positive.
        stickY = -dy;
    }

    /**
     * Maps view coordinates to the render resolution; x=540 on a 1080-wide view with renderWidth
     * 1280 gives 640. Before layout, when the size is zero, the value passes through unscaled.
     */
    float renderX(float x) { return getWidth() > 0 ? x * owner.renderWidth / getWidth() : x; }
    float renderY(float y) { return getHeight() > 0 ? y * owner.renderHeight / getHeight() : y; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (owner.input != null) owner.input.touched();
        if (editing) return editTouch(event);
        int action = event.getActionMasked(), index = event.getActionIndex();
        // A MOVE event carries every pointer, so all are updated. DOWN and UP use the action index
        // to find the one pointer that changed.
        if (action == MotionEvent.ACTION_CANCEL) cancel();
        else if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) move(event.getPointerId(i), event.getX(i), event.getY(i));
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
            down(event.getPointerId(index), event.getX(index), event.getY(index));
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
            up(event.getPointerId(index), event.getX(index), event.getY(index));
        // Redraws for the pressed highlight and the stick knob.
        invalidate();
        return true;
    }

    void down(int id, float x, float y) {
        int row = hit(x, y);
        last.put(id, new float[] {x, y});
        if (row < 0) {
            // Outside every control: look around in play, otherwise the menu pointer.
            held.put(id, context == 1 ? LOOK : MENU);
            // Menu touches run as phases: 0 here, 1 in move, 2 in up.
            if (context != 1) MainActivity.nativeTouch(0, renderX(x), renderY(y));
            return;
        }
        held.put(id, row);
        // Code -1 is the stick; this pointer now owns it, replacing any earlier owner.
        if (layout.code(row) == -1) { stickPointer = id; stick(row, x, y); }
        // Mode 1 latches: each down flips toggled and presses or releases to match, and up leaves
        // it alone. Other modes press here and release in up.
        if (layout.modes.get(row) == 1) { press(row, !toggled[row]); toggled[row] = !toggled[row]; }
        else press(row, true);
        if (layout.code(row) == 96) openConsole();
    }

    void move(int id, float x, float y) {
        int row = held.get(id, NONE);
        float[] previous = last.get(id);
        if (row == NONE || previous == null) return;
        // LOOK touches and drag rows send the movement since the last event as a mouse delta;
        // moving from (100,200) to (110,195) sends (10,-5).
        if (row == LOOK || row >= 0 && drag(row)) MainActivity.nativeMouseDelta(x - previous[0], y - previous[1]);
        else if (row == MENU) MainActivity.nativeTouch(1, renderX(x), renderY(y));
        // Only the stick's owner pointer moves the stick.
        if (id == stickPointer && row >= 0) stick(row, x, y);
        previous[0] = x;
        previous[1] = y;
    }

    void up(int id, float x, float y) {
        int row = held.get(id, NONE);
        held.delete(id);
        last.remove(id);
        // Lifting the stick pointer recenters the stick.
        if (id == stickPointer) { stickPointer = -1; stickX = stickY = 0; }
        // Latched mode-1 rows are not released here, and LOOK and NONE have nothing to release.
        if (row == MENU) MainActivity.nativeTouch(2, renderX(x), renderY(y));
        else if (row >= 0 && layout.modes.get(row) == 0) press(row, false);
    }

    /** Releases everything touch holds, latched combos included. */
    void cancel() {
        // Momentary held rows are released first, then every latched row within the current
        // layout, and the latches are then reset.
        for (int i = 0; i < held.size(); i++) if (held.valueAt(i) >= 0 && layout.modes.get(held.valueAt(i)) == 0) press(held.valueAt(i), false);
        for (int row = 0; row < toggled.length && row < layout.values.length; row++) if (toggled[row]) press(row, false);
        toggled = new boolean[40];
        held.clear();
        last.clear();
        stickPointer = -1;
        stickX = stickY = 0;
        invalidate();
    }

    void openConsole() {
        // At most one console keyboard exists at a time.
        if (keyboard != null) return;
        keyboard = new ConsoleKeyboard(owner, MainActivity::nativeConsole, this::closeConsole);
        // Full width at the bottom, with a height of half the view or dp(220), whichever is
        // larger.
        owner.gameFrame.addView(keyboard, new FrameLayout.LayoutParams(-1, Math.max(owner.dp(220), getHeight() / 2), Gravity.BOTTOM));
    }

    void closeConsole() {
        if (keyboard == null) return;
        owner.gameFrame.removeView(keyboard);
        keyboard = null;
    }

    // ---------------------------------------------------------------- drawing

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dims the game behind the controls while editing.
        if (editing) canvas.drawColor(0x66000000);
        int[] insets = insets();
        for (int row = 0; row < layout.values.length; row++) {
            if (!shown(row)) continue;
            float[] center = center(row, insets);
            float radius = radius(row);
            // A row looks pressed while any pointer holds it or its latch is on.
            boolean pressed = held.indexOfValue(row) >= 0 || row < toggled.length && toggled[row];
            int code = layout.code(row);
            Bitmap image = style.image(code);
            if (image != null) {
                // Images are drawn partly transparent unless pressed, and the alpha is reset for
                // the drawing that follows.
                paint.setAlpha(pressed ? 255 : 170);
                canvas.drawBitmap(image, null, new RectF(center[0] - radius, center[1] - radius, center[0] + radius, center[1] + radius), paint);
                paint.setAlpha(255);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(pressed ? 0xCCE8A33C : 0x88304050);
                canvas.drawCircle(center[0], center[1], radius, paint);
            }
            if (code == -1) {
                Bitmap knob = style.knob();
                // The knob moves at most 0.6 radius from the center, with Y turned back to screen
                // direction; stick (1,0) at radius 50 puts it 30 px right, at knob radius 20.
                float kx = center[0] + stickX * radius * .6f, ky = center[1] - stickY * radius * .6f, kr = radius * .4f;
                if (knob != null) canvas.drawBitmap(knob, null, new RectF(kx - kr, ky - kr, kx + kr, ky + kr), paint);
                else { paint.setColor(0xCCDDE6EE); canvas.drawCircle(kx, ky, kr, paint); }
            }
            paint.setStyle(Paint.Style.STROKE);
            // The selected row gets a thicker yellow outline in the editor.
            paint.setStrokeWidth(editing && row == selected ? 6 : 2);
            paint.setColor(editing && row == selected ? Color.YELLOW : 0xAAFFFFFF);
            canvas.drawCircle(center[0], center[1], radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(3, 0, 0, Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            // Text is 0.42 of the radius, capped at dp(16) and never below 12.
            paint.setTextSize(Math.max(12, Math.min(radius * .42f, owner.dp(16))));
            // A stick that has an image gets no label over it. Adding a third of the text size
            // lowers the baseline so the text sits near the vertical center.
            if (code != -1 || image == null) canvas.drawText(layout.label(row), center[0], center[1] + paint.getTextSize() / 3, paint);
            // Clears the shadow so the next row's fill and stroke draw without it.
            paint.clearShadowLayer();
        }
    }

    // ---------------------------------------------------------------- editor

    void startEditing() {
        if (editing) return;
        // Held input and the console are dropped first, because editor touches bypass down and up
        // and would never release them.
        cancel();
        closeConsole();
        saved = layout.copy();
        editing = true;
        selected = -1;
        LinearLayout bar = new LinearLayout(owner);
        bar.setBackgroundColor(0xDD101820);
        size = new TextView(owner);
        size.setTextColor(Color.WHITE);
        size.setPadding(owner.dp(8), 0, owner.dp(8), 0);
        bar.addView(size);
        DriverHub.button(owner, bar, "缩小", () -> scale(-10));
        DriverHub.button(owner, bar, "放大", () -> scale(10));
        DriverHub.button(owner, bar, "重命名", this::renameSelected);
        DriverHub.button(owner, bar, "删除", this::removeSelected);
        DriverHub.button(owner, bar, "添加按键", this::addKey);
        DriverHub.button(owner, bar, "添加组合键", this::addCombo);
        // Reset is followed by ensureConsole, so the console row survives it.
        DriverHub.button(owner, bar, "重置", () -> { layout.reset(); ensureConsole(); select(-1); });
        DriverHub.button(owner, bar, "恢复R1布局", () -> { layout.restoreR1Positions(); select(selected); });
        DriverHub.button(owner, bar, "导入样式", () -> DocumentPicker.open(owner, new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), MainActivity.STYLE_REQUEST));
        DriverHub.button(owner, bar, "保存", () -> finishEditing(true));
        DriverHub.button(owner, bar, "取消", () -> finishEditing(false));
        HorizontalScrollView scroll = new HorizontalScrollView(owner);
        scroll.addView(bar);
        toolbar = bar;
        // The toolbar's scroll parent is the view that editTouch repositions and finishEditing
        // removes.
        owner.gameFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        select(-1);
    }

    void select(int row) {
        selected = row;
        size.setText(row < 0 ? L.t("拖动按键调整位置") : layout.label(row) + " · " + layout.percent(row) + "%");
        invalidate();
    }

    boolean editTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The toolbar moves to the edge away from the touch, so a control under it can be reached.
            View bar = (View) toolbar.getParent();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar.getLayoutParams();
            // A touch in the upper half puts the bar at the bottom, and one in the lower half puts
            // it at the top.
            params.gravity = event.getY() < getHeight() / 2f ? Gravity.BOTTOM : Gravity.TOP;
            bar.setLayoutParams(params);
            select(hit(event.getX(), event.getY()));
        } else if (action == MotionEvent.ACTION_MOVE && selected >= 0) {
            // Dragging moves only the row selected on ACTION_DOWN; a touch on empty space selects
            // -1 and drags nothing.
            layout.move(selected, event.getX(), event.getY(), getWidth(), getHeight());
            invalidate();
        }
        return true;
    }

    boolean needSelection() {
        if (selected >= 0) return true;
        owner.message(L.t("请先选择一个按键。"));
        return false;
    }

    void scale(int step) {
        if (!needSelection()) return;
        // Steps are percentage points of the current size, for example 100 to 110.
        layout.scale(selected, layout.percent(selected) + step, getWidth(), getHeight());
        select(selected);
    }

    void renameSelected() {
        if (!needSelection()) return;
        EditText name = new EditText(owner);
        name.setText(layout.label(selected));
        new AlertDialog.Builder(owner).setTitle(L.t("重命名")).setView(name)
            .setPositiveButton(L.t("确定"), (dialog, which) -> {
                // A rejected name leaves the label unchanged and shows the rule as a message; an
                // accepted one refreshes the toolbar text.
                if (layout.rename(selected, name.getText().toString())) select(selected);
                else owner.message(L.t("名称需为1到24个字符，且不能换行。"));
            }).setNegativeButton(L.t("取消"), null).show();
    }

    void removeSelected() {
        if (!needSelection()) return;
        // A removal shifts the rows, so latches and the selection are cleared; a refusal is
        // reported instead.
        if (layout.remove(selected)) { toggled = new boolean[40]; select(-1); }
        else owner.message(L.t("内置按键、摇杆和控制台键不能删除。"));
    }

    EditText field(LinearLayout form, String hint) {
        EditText field = new EditText(owner);
        field.setHint(L.t(hint));
        form.addView(field);
        return field;
    }

    void addKey() {
        LinearLayout form = owner.column();
        EditText label = field(form, "名称（最多12个字符）");
        EditText code = field(form, "按键编号，如 103 代表 G");
        new AlertDialog.Builder(owner).setTitle(L.t("添加按键")).setView(form)
            .setPositiveButton(L.t("确定"), (dialog, which) -> {
                try {
                    // A parse failure falls through to the same message as a rejected add. On
                    // success the new row, which is last, is selected.
                    if (layout.add(label.getText().toString(), Integer.parseInt(code.getText().toString().trim()))) { select(layout.values.length - 1); return; }
                } catch (NumberFormatException ignored) {}
                owner.message(L.t("无法添加：名称需为1到12个字符，按键编号需有效，且最多36个按键。"));
            }).setNegativeButton(L.t("取消"), null).show();
    }

    void addCombo() {
        LinearLayout form = owner.column();
        EditText name = field(form, "组合键名称");
        EditText codes = field(form, "2到4个编号，用逗号分隔，如 1000,1001");
        // A one-element array lets the cycle callback write the chosen mode from inside the
        // lambda.
        int[] mode = {0};
        owner.cycle(form, L.t("模式"), new int[] {0, 1}, new String[] {L.t("按住"), L.t("切换")}, 0, value -> mode[0] = value);
        new AlertDialog.Builder(owner).setTitle(L.t("添加组合键")).setView(form)
            .setPositiveButton(L.t("确定"), (dialog, which) -> {
                try {
                    // Parts are split on commas and trimmed, and any non-numeric part aborts with
                    // the failure message.
                    String[] parts = codes.getText().toString().split(",");
                    int[] actions = new int[parts.length];
                    for (int i = 0; i < parts.length; i++) actions[i] = Integer.parseInt(parts[i].trim());
                    if (layout.combo(name.getText().toString(), actions, mode[0])) { select(layout.values.length - 1); return; }
                } catch (NumberFormatException ignored) {}
                owner.message(L.t("无法添加组合键：名称需为1到24个字符，编号需为2到4个有效编号。"));
            }).setNegativeButton(L.t("取消"), null).show();
    }

    void finishEditing(boolean save) {
        // Saving persists the encoded layout under the key the constructor reads; cancelling swaps
        // back the copy taken at start.
        if (save) owner.prefs().edit().putString("control_layout", layout.encode()).apply();
        else layout = saved;
        editing = false;
        selected = -1;
        if (toolbar != null) owner.gameFrame.removeView((View) toolbar.getParent());
        toolbar = null;
        invalidate();
    }

    /** A picked style is copied aside and replaces the old one only when ControlStyle accepts it. */
    void importStyle(Uri uri) {
        // Import goes to a separate file first, so the live style file is only touched after
        // parsing succeeds.
        File candidate = new File(owner.getFilesDir(), "control-style.import");
        try {
            try (InputStream input = owner.getContentResolver().openInputStream(uri)) {
                // readAll is given a cap of 16 MiB on the picked document.
                CompatIO.write(candidate, ControlStyle.readAll(input, 16 * 1024 * 1024));
            }
            // Parsing before the move means a bad file throws here, leaving the current style file
            // and the style field unchanged.
            ControlStyle next = ControlStyle.read(candidate);
            CompatIO.move(candidate, styleFile(), CompatIO.REPLACE_EXISTING);
            style = next;
            invalidate();
        } catch (Exception error) {
            owner.message(L.t("样式导入失败：") + error.getMessage());
        } finally { candidate.delete(); }
    }
}
