/*
 * Plays a mission on a fixed landscape screen and checks that each input path reaches the engine
 * log. The touch tests press control rows at their computed centres and drag the joystick and the
 * free look area. They also open the console keyboard to type commands that change the control
 * context, and tap a toggle combo. The device test registers a keyboard and a gamepad with the
 * input manager and checks that hardware input hides the touch controls until the screen is
 * touched again. The overlay test turns the performance panel on from the pause menu, drags it,
 * and checks that a relaunch puts it back at the saved place.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayingTest {
    /**
     * FIRE is a row index into the control layout, not a key code.
     */
    static final int FIRE = 10;

    static MainActivity mission() {
        // At mdpi one dp is one pixel, so the coordinates below land on an 800 by 400 screen whose
        // middle is (400, 200).
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land-mdpi");
        return Host.launch(CampaignActivity.class, new Intent().putExtra("map", "killhouse"));
    }

    /**
     * 40 ms of main-looper time lets the game's periodic pad report reach the log.
     */
    static void tick() { ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS); }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // recycle returns the event to MotionEvent's pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * center takes the current insets, so a row's centre matches where the view draws it.
     */
    static float[] at(TouchControls controls, int row) { return controls.center(row, controls.insets()); }

    static int row(TouchControls controls, int code) {
        // Returns the first row whose code matches; the error names the code that no row has.
        for (int i = 0; i < controls.layout.values.length; i++) if (controls.layout.code(i) == code) return i;
        throw new AssertionError("no row " + code);
    }

    static void press(TouchControls controls, int row, int action) {
        float[] center = at(controls, row);
        touch(controls, action, center[0], center[1]);
    }

    static void type(MainActivity game, String text) {
        // Each character is typed by clicking the keyboard button with that label. A space has its
        // own labelled key, and the enter key submits the line.
        for (char c : text.toCharArray()) Host.button(game, c == ' ' ? "空格" : String.valueOf(c)).performClick();
        Host.button(game, "确认 ↵").performClick();
        tick();
    }

    @Test public void touchControlsDriveTheEngine() throws Exception {
        MainActivity game = mission();
        TouchControls controls = game.controls;
        long mark = Host.logMark();
        // Holding FIRE shows as 128 in the next pad report; the trailing space stops 128 from
        // matching a longer number.
        press(controls, FIRE, MotionEvent.ACTION_DOWN);
        tick();
        assertTrue(Host.log(mark), Host.log(mark).contains("pad buttons=128 "));
        press(controls, FIRE, MotionEvent.ACTION_UP);
        float[] stick = at(controls, ControlLayout.JOYSTICK);
        touch(controls, MotionEvent.ACTION_DOWN, stick[0], stick[1]);
        // Moving up by exactly the stick radius gives full deflection, and screen-up is logged as
        // y=1.00.
        touch(controls, MotionEvent.ACTION_MOVE, stick[0], stick[1] - controls.radius(ControlLayout.JOYSTICK));
        tick();
        assertTrue(Host.log(mark), Host.log(mark).contains("pad buttons=0 x=0.00 y=1.00"));
        touch(controls, MotionEvent.ACTION_UP, stick[0], stick[1]);
        mark = Host.logMark();
        // The screen middle is on no control, so this drag is look input. The 30 px right and 10
        // px up move is logged as 30.0 -10.0.
        touch(controls, MotionEvent.ACTION_DOWN, 400, 200);
        touch(controls, MotionEvent.ACTION_MOVE, 430, 190);
        touch(controls, MotionEvent.ACTION_UP, 430, 190);
        assertTrue(Host.log(mark), Host.log(mark).contains("GAME look 30.0 -10.0"));

        // The row with code 96 opens the console keyboard once it is released.
        press(controls, row(controls, 96), MotionEvent.ACTION_DOWN);
        press(controls, row(controls, 96), MotionEvent.ACTION_UP);
        assertNotNull(controls.keyboard);
        mark = Host.logMark();
        // The typed command is echoed to the log and switches controls.context to 2, where no row
        // is shown.
        type(game, "context 2");
        assertTrue(Host.log(mark), Host.log(mark).contains("GAME console: context 2"));
        assertEquals(2, controls.context);
        for (int i = 0; i < controls.layout.values.length; i++) assertFalse(controls.shown(i));
        // Passing the engine's current context to the panel hides it while in context 2.
        game.panel.sceneChanged(MainActivity.nativeContext());
        assertEquals(View.INVISIBLE, game.panel.getVisibility());
        type(game, "context 0");
        ArrayList<Integer> shown = new ArrayList<>();
        for (int i = 0; i < controls.layout.values.length; i++) if (controls.shown(i)) shown.add(controls.layout.code(i));
        // Back in context 0, only the rows with codes 1010 and 96 remain, in layout order.
        assertEquals("[1010, 96]", shown.toString());
        Host.button(game, "关闭键盘").performClick();
        assertNull(controls.keyboard);
        mark = Host.logMark();
        // With the keyboard closed and no control under the finger, the touch is passed on and
        // logged as GAME touch 0.
        touch(controls, MotionEvent.ACTION_DOWN, 400, 200);
        assertTrue(Host.log(mark), Host.log(mark).contains("GAME touch 0 "));
        game.quit();
    }

    @Test public void toggleComboLatchesBothKeys() throws Exception {
        MainActivity game = mission();
        TouchControls controls = game.controls;
        // combo appends a new row built from the two key codes, so the new row is the last index.
        assertTrue(controls.layout.combo("Walk+Use", new int[] {119, 102}, 1));
        int combo = controls.layout.values.length - 1;
        long mark = Host.logMark();
        press(controls, combo, MotionEvent.ACTION_DOWN);
        press(controls, combo, MotionEvent.ACTION_UP);
        // One tap presses both keys in order and releases neither.
        assertTrue(Host.log(mark), Host.log(mark).contains("GAME key 119 down\nGAME key 102 down"));
        assertFalse(Host.log(mark).contains("up"));
        press(controls, combo, MotionEvent.ACTION_DOWN);
        // The next press releases them in the same order.
        assertTrue(Host.log(mark), Host.log(mark).contains("GAME key 119 up\nGAME key 102 up"));
        game.quit();
    }

    static InputDevice device(int id, int sources, boolean pad) {
        // Each device gets a unique descriptor and an alphabetic keyboard type. A pad also gets X,
        // Y, Z and RZ ranges from -1 to 1 on the joystick source.
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(pad ? "Pad" : "Keyboard")
            .setDescriptor("device-" + id).setSources(sources).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        if (pad) for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ})
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        InputDevice device = builder.build();
        // Registering with the shadow InputManager lets lookups by id find the device.
        shadowOf((InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE)).addInputDevice(device);
        return device;
    }

    /** Robolectric keeps an event's device in its shadow; a device's input stack would set it. */
    static <E extends android.view.InputEvent> E from(E event, InputDevice device) {
        ((org.robolectric.shadows.ShadowInputEvent) org.robolectric.shadow.api.Shadow.extract(event)).setDevice(device);
        return event;
    }

    static MotionEvent stick(int deviceId, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        long now = SystemClock.uptimeMillis();
        // Builds one pointer with only X and Y set, tagged with the device id and the joystick
        // source, like a stick move from the pad.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
            new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test public void keyboardAndGamepadReachTheEngineAndHideTouchUntilTouched() throws Exception {
        MainActivity game = mission();
        InputDevice keyboard = device(7, InputDevice.SOURCE_KEYBOARD, false);
        InputDevice pad = device(8, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, true);
        // Announcing device 8 makes the input tracker update, after which both the gamepad and the
        // keyboard are known.
        game.input.onInputDeviceAdded(8);
        assertTrue(game.input.summary(), game.input.gamepad && game.input.keyboard);
        long mark = Host.logMark();
        long now = SystemClock.uptimeMillis();
        game.dispatchKeyEvent(from(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 0, 0, 7, 0, 0, InputDevice.SOURCE_KEYBOARD), keyboard));
        game.dispatchKeyEvent(from(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, 0, 0, 7, 0, 0, InputDevice.SOURCE_KEYBOARD), keyboard));
        // KEYCODE_W reaches the engine as key 119.
        assertTrue(Host.log(mark), Host.log(mark).contains("GAME key 119 down\nGAME key 119 up"));
        assertFalse(game.controls.shown(FIRE));
        // Any touch brings the hidden controls back.
        touch(game.controls, MotionEvent.ACTION_DOWN, 1, 1);
        touch(game.controls, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(game.controls.shown(FIRE));
        game.dispatchKeyEvent(from(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 8, 0, 0,
            InputDevice.SOURCE_GAMEPAD), pad));
        game.dispatchGenericMotionEvent(from(stick(8, 0.5f, -0.8f), pad));
        tick();
        // Button A shows as 1 in the pad report, and the stick's -0.8 on Y is logged as 0.80, the
        // same sign flip the touch joystick shows.
        assertTrue(Host.log(mark), Host.log(mark).contains("GAME pad buttons=1 x=0.50 y=0.80"));
        // Pad input hides the touch controls again.
        assertFalse(game.controls.shown(FIRE));
        // touch_visibility 1 keeps the controls shown despite the pad, and it takes effect as soon
        // as it is committed.
        game.prefs().edit().putInt("touch_visibility", 1).commit();
        assertTrue(game.controls.shown(FIRE));
        game.quit();
    }

    @Test public void overlayShowsFrameDataAndKeepsItsDraggedPlace() throws Exception {
        MainActivity game = mission();
        game.pauseMenu();
        // Item 4 of the pause menu opens the performance settings that the next clicks change.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ShadowLooper.idleMainLooper();
        Host.setting(L.t("性能浮窗")).performClick();
        Host.setting(L.t("锁定位置")).performClick();
        GameOptionsTest.save();
        // After saving, the native monitor reports state 1. The 600 ms wait then lets the panel
        // fill its values.
        assertEquals(1, MainActivity.nativeMonitorState());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        PerformancePanel panel = game.panel;
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Only entries 0 and 7 are required to hold data.
        assertTrue(panel.values[7] > 0 && panel.values[0] > 0);
        touch(panel, MotionEvent.ACTION_DOWN, 10, 10);
        // Dragging the panel 200 px right and 50 px down moves it and stores its x in perf_x.
        touch(panel, MotionEvent.ACTION_MOVE, 210, 60);
        touch(panel, MotionEvent.ACTION_UP, 210, 60);
        float x = game.prefs().getFloat("perf_x", 0);
        assertTrue(x > 0);
        game.quit();
        MainActivity again = mission();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The relaunch turns the saved x back into a left margin using the frame and panel widths,
        // so the margin must match.
        assertEquals(PerformancePosition.offset(x, again.gameFrame.getWidth(), again.panel.getWidth()),
            ((android.widget.FrameLayout.LayoutParams) again.panel.getLayoutParams()).leftMargin);
        again.performanceSettings();
        Host.setting(L.t("性能浮窗")).performClick();
        // Toggling the overlay from the direct settings entry brings the native monitor state back
        // to 0.
        assertEquals(0, MainActivity.nativeMonitorState());
        again.quit();
    }
}
