/*
 * Checks how the game's input layer merges keyboards, gamepads and touch controls.
 * PlayingTest.mission starts a running mission, and PlayingTest.device and from build events bound
 * to a test device. Results are read from "GAME key N down/up" lines in the log and from the input
 * layer's state. The last tests call the pure helpers for axis ranges, control visibility and
 * placement, and the performance overlay directly.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    static KeyEvent key(InputDevice device, int action, int code, int source) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with repeat, meta state, scan code and flags all
        // 0. The device id comes from the device so the input layer can find it, and
        // PlayingTest.from attaches the device itself.
        return PlayingTest.from(new KeyEvent(now, now, action, code, 0, 0, device.getId(), 0, 0, source), device);
    }

    @Test public void aKeyHeldOnTwoDevicesIsReleasedOnceByTheLast() throws Exception {
        MainActivity game = PlayingTest.mission();
        InputDevice left = PlayingTest.device(7, InputDevice.SOURCE_KEYBOARD, false);
        InputDevice right = PlayingTest.device(9, InputDevice.SOURCE_KEYBOARD, false);
        long mark = Host.logMark();
        // Both shift keys map to engine key 160. Only one "down" is sent, and releasing the left
        // key while the right still holds sends nothing.
        game.input.key(key(left, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, InputDevice.SOURCE_KEYBOARD));
        game.input.key(key(right, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_RIGHT, InputDevice.SOURCE_KEYBOARD));
        game.input.key(key(left, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, InputDevice.SOURCE_KEYBOARD));
        assertEquals("GAME key 160 down\n", Host.log(mark));
        game.input.key(key(right, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_RIGHT, InputDevice.SOURCE_KEYBOARD));
        // The single "up" appears only when the last device holding key 160 lets go.
        assertEquals("GAME key 160 down\nGAME key 160 up\n", Host.log(mark));
        // A key that a touch control holds stays down when the keyboard lets go of it.
        game.controls.pressCode(119);
        // The keyboard press and release of W must not send "119 up" while the touch control still
        // holds 119. The up comes only from releaseCode.
        game.input.key(key(left, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, InputDevice.SOURCE_KEYBOARD));
        game.input.key(key(left, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, InputDevice.SOURCE_KEYBOARD));
        assertFalse(Host.log(mark), Host.log(mark).contains("119 up"));
        game.controls.releaseCode(119);
        assertTrue(Host.log(mark).endsWith("GAME key 119 up\n"));
        game.quit();
    }

    @Test public void padButtonsFollowPresetRemapsAndDeadzone() throws Exception {
        MainActivity game = PlayingTest.mission();
        InputDevice pad = PlayingTest.device(8, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, true);
        // Registering device 8 makes later settings save under a per-device prefix.
        game.input.onInputDeviceAdded(8);
        game.input.saveSetting("pad_preset", 1);
        game.input.saveSetting("pad_button_0", 3);
        // The value is stored as "pad[device-8]_pad_button_0", and no global "pad_button_0" key is
        // written.
        assertEquals(3, game.prefs().getInt("pad[device-8]_pad_button_0", -1));
        assertFalse(game.prefs().contains("pad_button_0"));
        game.input.key(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD));
        game.input.key(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        // With preset 1 and button 0 remapped to 3, B and A together set bits 9 and 3 (512 + 8 =
        // 520). Releasing B leaves bit 3, so B drives bit 9 and A drives bit 3.
        assertEquals((1 << 9) | (1 << 3), game.input.buttons());
        game.input.key(key(pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD));
        assertEquals(1 << 3, game.input.buttons());
        // Clears the held buttons, so activeDevices starts the stick checks empty.
        game.input.release();
        long mark = Host.logMark();
        game.input.saveSetting("pad_deadzone", 30);
        // A deadzone setting of 30 is sent to the engine as 0.30. A stick at (0.2, 0.1) stays
        // inside it and leaves the device inactive, while 0.6 on one axis marks device 8 active.
        game.input.motion(PlayingTest.from(PlayingTest.stick(8, 0.2f, 0.1f), pad), false);
        assertTrue(Host.log(mark), Host.log(mark).contains("GAME deadzone 0.30"));
        assertTrue(game.input.activeDevices.isEmpty());
        game.input.motion(PlayingTest.from(PlayingTest.stick(8, 0.6f, 0f), pad), false);
        assertTrue(game.input.activeDevices.contains(8));
        game.quit();
    }

    @Test public void axesNormalizeToTheirRanges() {
        // 191.25 lies at 0.75 of 0..255. With true the result stays in 0..1 (0.75), and with false
        // it is mapped to -1..1 (0.75 × 2 - 1 = 0.5). -9 is clamped to -1, while NaN and a
        // zero-width range such as 1..1 both give 0.
        assertEquals(0.5f, InputAxes.normalize(191.25f, 0, 255, false), 1e-4);
        assertEquals(0.75f, InputAxes.normalize(191.25f, 0, 255, true), 1e-4);
        assertEquals(-1f, InputAxes.normalize(-9, -1, 1, false), 0);
        assertEquals(0f, InputAxes.normalize(Float.NaN, -1, 1, false), 0);
        assertEquals(0f, InputAxes.normalize(1, 1, 1, true), 0);
        // In -1..1, flat returns 0.1 unchanged. In 0..255, a flat value of 200 must give 0.5, and
        // an infinite flat value gives 0.
        assertEquals(0.1f, InputAxes.flat(0.1f, -1, 1), 1e-6);
        assertEquals(0.5f, InputAxes.flat(200, 0, 255), 0);
        assertEquals(0f, InputAxes.flat(Float.POSITIVE_INFINITY, -1, 1), 0);
    }

    @Test public void controlsShowPerContext() {
        // The expected results form a table of (first, second) argument pairs. For example, first
        // argument 3 is shown for 1011 and 9 but hidden for 1007, while 0 is shown for 96 but
        // hidden for 1011.
        assertTrue(ControlVisibility.visible(1, -1));
        assertFalse(ControlVisibility.visible(2, 1010));
        assertFalse(ControlVisibility.visible(4, 96));
        assertTrue(ControlVisibility.visible(0, 96));
        assertFalse(ControlVisibility.visible(0, 1011));
        assertTrue(ControlVisibility.visible(3, 1011));
        assertTrue(ControlVisibility.visible(3, 9));
        assertFalse(ControlVisibility.visible(3, 1007));
    }

    @Test public void controlsStayInsideTheInsets() {
        // All four results fit a center clamped to [start inset + size, length - end inset -
        // size]. 50 is raised to 120 (20 + 100), and 990 is lowered to 860 (1000 - 40 - 100).
        // Negative insets count as 0, and when size 80 cannot fit in length 100 the control goes
        // to the middle (50).
        assertEquals(120f, ControlGeometry.center(.05f, 1000, 100, 20, 0), 0);
        assertEquals(860f, ControlGeometry.center(.99f, 1000, 100, 0, 40), 0);
        assertEquals(500f, ControlGeometry.center(.5f, 1000, 100, -30, -30), 0);
        assertEquals(50f, ControlGeometry.center(0f, 100, 80, 0, 0), 0);
        // A point at distance 10 from the centre (100,100) with radius 10 is inside, so the edge
        // counts. (108,108) is about 11.3 away and lies outside.
        assertTrue(ControlGeometry.contains(110, 100, 100, 100, 10));
        assertFalse(ControlGeometry.contains(108, 108, 100, 100, 10));
    }

    @Test public void overlayPlacementAndVisibility() {
        // offset places the overlay at fraction × (length - size): 0.5 × 700 = 350. A fraction of
        // 4 is clamped to 1, giving 700, and an overlay wider than its length (300 > 200) sits at
        // 0.
        assertEquals(350, PerformancePosition.offset(.5f, 1000, 300));
        assertEquals(700, PerformancePosition.offset(4f, 1000, 300));
        assertEquals(0, PerformancePosition.offset(1f, 200, 300));
        // normalized is the inverse of offset: 350 / 700 = 0.5. Equal length and size give 0, and
        // 900, past the end at 700, is capped at 1.
        assertEquals(0.5f, PerformancePosition.normalized(350, 1000, 300), 0);
        assertEquals(0f, PerformancePosition.normalized(50, 300, 300), 0);
        assertEquals(1f, PerformancePosition.normalized(900, 1000, 300), 0);
        // Only the first combination is allowed. Changing the second argument to true, the third
        // to false, the fourth to 2 or the fifth to 4 each hides the overlay, while 3 as the fifth
        // argument is still allowed.
        assertTrue(PerformanceVisibility.allowed(true, false, true, 1, 1));
        assertFalse(PerformanceVisibility.allowed(true, false, true, 2, 1));
        assertFalse(PerformanceVisibility.allowed(true, true, true, 1, 1));
        assertFalse(PerformanceVisibility.allowed(true, false, false, 1, 1));
        assertFalse(PerformanceVisibility.allowed(true, false, true, 1, 4));
        assertTrue(PerformanceVisibility.allowed(true, false, true, 1, 3));
    }
}
