/*
 * Turns physical keyboard, mouse and gamepad events into engine input, and tracks which
 * non-virtual devices are connected and which were used recently. Each device callback rescans the
 * device list. The rescan recomputes the capability flags, tells the native side whether to use
 * gamepad presentation, refreshes the touch controls and status text, and re-evaluates pointer
 * capture. Key and motion handlers keep per-device state: held engine keys reached through
 * per-device tokens, button and hat bitmasks, and six-axis arrays. The joystick that moved last
 * supplies the current stick and trigger fields. Releasing a device sends key-up only for keys
 * that no other device or touch control still holds.
 */
package com.priroria.firstmission;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 把物理键盘、鼠标和手柄事件转换为引擎输入，并跟踪已连接与最近使用的外设。
 */
final class HardwareInput implements InputManager.InputDeviceListener {

    final MainActivity owner;
    final InputManager manager;
    /**
     * Engine keys held per device id. This is rebuilt from tokens, so a key stays held while any
     * token of that device still maps to it.
     */
    final Map<Integer, Set<Integer>> keys = new HashMap<>();
    /**
     * Gamepad button bitmask per device id; the bit index is the button number after remapping.
     */
    final Map<Integer, Integer> pads = new HashMap<>();
    final Map<Integer, Integer> hats = new HashMap<>();
    /**
     * Per device id, a map from token to engine key. The token is the Android key code for
     * keyboards and 1000..1004 for mouse buttons.
     */
    final Map<Integer, Map<Integer, Integer>> tokens = new HashMap<>();
    final Map<Integer, InputDevice> devices = new HashMap<>();
    /**
     * Id of the first full gamepad found by the last scan, or -1 if there is none.
     */
    int preferredPad = -1;
    /**
     * Devices used since the last touch. While this is non-empty, auto mode hides the touch
     * controls.
     */
    final Set<Integer> activeDevices = new HashSet<>();
    /**
     * Latest six-axis values per joystick. Each update removes and re-puts its entry, so the
     * device that moved last iterates last.
     */
    final LinkedHashMap<Integer, float[]> axes = new LinkedHashMap<>();
    /**
     * Device whose values are currently held in x..rt, or -1 if no device supplies them.
     */
    int axisDevice = -1;
    /**
     * Sticks run from -1 to 1 with up positive, and triggers run from 0 to 1. lastMouseX and
     * lastMouseY are used for fallback mouse deltas.
     */
    float x, y, rx, ry, lt, rt, dx, dy, lastMouseX, lastMouseY;
    /**
     * haveMouse is true only while lastMouseX and lastMouseY hold a previous mouse position.
     */
    boolean haveMouse, gamepad, mouse, keyboard;

    HardwareInput(MainActivity owner) {
        this.owner = owner;
        manager = (InputManager) owner.getSystemService(Context.INPUT_SERVICE);
        // Device callbacks arrive on the handler owner.ui. The scan that follows fills the state
        // before any event is handled.
        manager.registerInputDeviceListener(this, owner.ui);
        scan();
    }

    static boolean source(InputDevice device, int source) {
        // Every bit of the requested source must be present, not just one of them.
        return (device.getSources() & source) == source;
    }

    /**
     * A device counts as a full pad when it reports the gamepad source, or when it is a joystick
     * with both X and Y ranges. Virtual devices never count.
     */
    static boolean fullPad(InputDevice device) {
        return !device.isVirtual() && (source(device, InputDevice.SOURCE_GAMEPAD)
            || (source(device, InputDevice.SOURCE_JOYSTICK)
            && device.getMotionRange(MotionEvent.AXIS_X) != null
            && device.getMotionRange(MotionEvent.AXIS_Y) != null));
    }

    boolean touchOnly() {
        // Value 1 of input_mode_v2 means touch-only mode, and every physical handler returns early
        // in that mode.
        return owner.prefs().getInt("input_mode_v2", 0) == 1;
    }

    void scan() {
        // Flags and the device map are rebuilt from scratch, so devices that have disappeared drop
        // out.
        mouse = keyboard = gamepad = false;
        devices.clear();
        preferredPad = -1;
        Set<Integer> connected = new HashSet<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            connected.add(id);
            devices.put(id, device);
            // The first full pad in getDeviceIds order becomes the preferred pad.
            if (fullPad(device) && preferredPad < 0) preferredPad = id;
            gamepad |= fullPad(device);
            Log.i("COD4", "INPUT_SOURCE " + id + " sources=" + device.getSources());
            // Only alphabetic keyboards set the keyboard flag. A device that reports the keyboard
            // source with another keyboard type is not counted.
            keyboard |= source(device, InputDevice.SOURCE_KEYBOARD)
                && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
            mouse |= source(device, InputDevice.SOURCE_MOUSE);
        }
        // Disconnected devices leave the recently-used set, so hideTouch falls back to showing
        // touch controls.
        activeDevices.retainAll(connected);
        // The native presentation call is skipped while loadError is set.
        if (MainActivity.loadError == null)
            MainActivity.nativePresentation(gamepad && !touchOnly());
        if (owner.controls != null) owner.controls.invalidate();
        if (owner.inputDeviceStatus != null) owner.inputDeviceStatus.setText(summary());
        // Capture runs last because it reads the mouse flag that was just recomputed.
        capture();
    }

    String summary() {
        return L.t("外设模式：") + L.t(touchOnly() ? "仅触屏" : "自动（推荐）") + "\n"
            + L.t("键盘：") + (keyboard ? L.t("已连接") : L.t("未检测")) + "  "
            + L.t("鼠标：") + (mouse ? L.t("已连接") : L.t("未检测")) + "  "
            + L.t("手柄：") + (gamepad ? L.t("已连接") : L.t("未检测")) + "\n"
            + L.t("连接方式由Android管理，无法确认时不推测USB或蓝牙。");
    }

    void used(int id) {
        // The controls are redrawn only when the id is newly added, not on every event.
        if (activeDevices.add(id) && owner.controls != null) owner.controls.invalidate();
    }

    /** 触屏事件清空最近使用的外设记录。 */
    void touched() {
        if (activeDevices.isEmpty()) return;
        activeDevices.clear();
        if (owner.controls != null) owner.controls.invalidate();
    }

    /** 设置为 0 时按最近实际使用的外设隐藏，为 2 时总是隐藏；仅触屏模式从不隐藏。 */
    boolean hideTouch() {
        if (touchOnly()) return false;
        int setting = owner.prefs().getInt("touch_visibility", 0);
        return setting == 2 || (setting == 0 && !activeDevices.isEmpty());
    }

    void capture() {
        // Pointer capture needs API 26. Capture is wanted only with a mouse connected, the game
        // playing, the UI not paused, controls context 1 and window focus; otherwise any capture
        // is released.
        if (Build.VERSION.SDK_INT < 26 || owner.controls == null) return;
        boolean want = !touchOnly() && mouse && owner.playing && !owner.uiPaused
            && owner.controls.context == 1 && owner.hasWindowFocus();
        if (want && !owner.controls.hasPointerCapture()) owner.controls.requestPointerCapture();
        else if (!want && owner.controls.hasPointerCapture()) owner.controls.releasePointerCapture();
    }

    @Override public void onInputDeviceAdded(int deviceId) {
        Log.i("COD4", "INPUT_DEVICE_ADDED " + deviceId);
        scan();
    }
    @Override public void onInputDeviceChanged(int deviceId) {
        // Held keys and axes of the changed device are released before the rescan, so none stay
        // stuck.
        releaseDevice(deviceId);
        scan();
    }
    @Override public void onInputDeviceRemoved(int deviceId) {
        Log.i("COD4", "INPUT_DEVICE_REMOVED " + deviceId);
        releaseDevice(deviceId);
        scan();
        if (activeDevices.isEmpty()) Log.i("COD4", "INPUT_FALLBACK_TOUCH");
    }

    /** 释放该设备按住的键；其他设备或触屏仍按住的键保持按下。 */
    void releaseDevice(int deviceId) {
        // The device's sets are removed first, so heldElsewhere only sees other devices.
        Set<Integer> held = keys.remove(deviceId);
        tokens.remove(deviceId);
        if (held != null) for (int key : held) if (!heldElsewhere(key) && !touchHeld(key))
            MainActivity.nativeKey(key, false);
        pads.remove(deviceId);
        hats.remove(deviceId);
        activeDevices.remove(deviceId);
        axes.remove(deviceId);
        // This is reset for any device, so the next mouse event does not compute a delta from an
        // old position.
        haveMouse = false;
        // Only when the released device supplied the current axes are they zeroed. The remaining
        // entries are then replayed, and the last one, the device that moved most recently, wins;
        // with none left, axisDevice stays -1.
        if (axisDevice != deviceId) return;
        x = y = rx = ry = lt = rt = 0;
        axisDevice = -1;
        for (Map.Entry<Integer, float[]> entry : axes.entrySet()) setAxes(entry.getKey(), entry.getValue());
    }

    /** 触屏控件当前是否按住该引擎键。 */
    boolean touchHeld(int key) {
        // rawDown is only read for keys 1..255. Any other key counts as not held by touch.
        return owner.controls != null && key > 0 && key < 256 && owner.controls.rawDown[key];
    }

    /**
     * The engine sees a change only when the key's held state across all devices flips. Example:
     * both shift keys map to 160. Pressing left shift sends down; pressing right shift sends
     * nothing; releasing left keeps 160 through right's token; releasing right sends up.
     */
    void updateKey(int deviceId, int token, int engineKey, boolean down) {
        Map<Integer, Integer> map = tokens.get(deviceId);
        if (map == null) { map = new HashMap<>(); tokens.put(deviceId, map); }
        Set<Integer> set = keys.get(deviceId);
        if (set == null) { set = new HashSet<>(); keys.put(deviceId, set); }
        boolean oldHeld = heldElsewhere(engineKey);
        if (down) map.put(token, engineKey);
        else map.remove(token);
        if (map.containsValue(engineKey)) set.add(engineKey);
        else set.remove(engineKey);
        boolean newHeld = heldElsewhere(engineKey);
        // 触屏按住该键时，物理键的按下/松开不改变引擎中的状态。
        if (oldHeld != newHeld && !touchHeld(engineKey)) MainActivity.nativeKey(engineKey, newHeld);
    }

    /**
     * Prefers the device that last drove the axes if it is a full pad, otherwise the preferred
     * pad. Returns null when neither exists.
     */
    InputDevice padDevice() {
        InputDevice motion = devices.get(axisDevice);
        if (motion != null && fullPad(motion)) return motion;
        return devices.get(preferredPad);
    }

    int setting(String key, int fallback) { return setting(padDevice(), key, fallback); }

    /**
     * Looks up the per-device key "pad[descriptor]_key" first, then the global key, then the
     * fallback.
     */
    int setting(InputDevice device, String key, int fallback) {
        if (device == null) return owner.prefs().getInt(key, fallback);
        return owner.prefs().getInt("pad[" + device.getDescriptor() + "]_" + key,
            owner.prefs().getInt(key, fallback));
    }

    void saveSetting(String key, int value) {
        InputDevice device = padDevice();
        // Writes the per-device key when a pad is known, otherwise the global key.
        owner.prefs().edit().putInt(device == null ? key : "pad[" + device.getDescriptor() + "]_" + key, value)
            .apply();
        Log.i("COD4", "GAMEPAD_MAPPING " + key + "=" + value);
    }

    int glyph() {
        int setting = setting("pad_glyph", 2);
        // Value 2 means automatic. Automatic returns 1 for the checked vendor id or a name
        // containing "dual", and 0 otherwise or with no pad.
        if (setting != 2) return setting;
        InputDevice device = padDevice();
        if (device == null) return 0;
        if (device.getVendorId() == 0x054c
            || device.getName().toLowerCase(Locale.ROOT).contains("dual")) return 1;
        return 0;
    }

    boolean heldElsewhere(int key) {
        for (Set<Integer> set : keys.values()) if (set.contains(key)) return true;
        return false;
    }

    /** 通过既有单键刷新路径清空，使触屏仍按住的键保持生效。 */
    void release() {
        // The key set is copied first because releaseDevice removes entries from keys during the
        // loop.
        for (Integer id : new ArrayList<>(keys.keySet())) releaseDevice(id);
        // Clears state of devices that had axes or buttons but no keyboard entry in keys.
        pads.clear(); hats.clear(); axes.clear(); activeDevices.clear(); haveMouse = false;
        x = y = rx = ry = lt = rt = dx = dy = 0; axisDevice = -1;
    }
    /**
     * Releases all held input before unregistering the device listener.
     */
    void close() { release(); manager.unregisterInputDeviceListener(this); }

    static int keyboardKey(KeyEvent event) {
        int code = event.getKeyCode();
        // Letters map to lowercase ASCII, so KEYCODE_C gives 97 + 2 = 99. Digits map to 48..57,
        // and F1..F12 map to 167..178.
        if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) return 97 + code - KeyEvent.KEYCODE_A;
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) return 48 + code - KeyEvent.KEYCODE_0;
        if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) return 167 + code - KeyEvent.KEYCODE_F1;
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) return 13;
        if (code == KeyEvent.KEYCODE_DEL) return 127;
        if (code == KeyEvent.KEYCODE_ESCAPE) return 27;
        if (code == KeyEvent.KEYCODE_SPACE) return 32;
        if (code == KeyEvent.KEYCODE_TAB) return 9;
        if (code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_SHIFT_RIGHT) return 160;
        if (code == KeyEvent.KEYCODE_ALT_LEFT || code == KeyEvent.KEYCODE_ALT_RIGHT) return 158;
        if (code == KeyEvent.KEYCODE_CTRL_LEFT || code == KeyEvent.KEYCODE_CTRL_RIGHT) return 159;
        if (code == KeyEvent.KEYCODE_DPAD_UP) return 154;
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) return 155;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) return 156;
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) return 157;
        // Meta state 0 gives the unmodified character, which is then lowercased. Anything outside
        // printable ASCII returns 0, meaning unmapped.
        int mapped = event.getUnicodeChar(0);
        if (mapped >= 32 && mapped <= 126) return Character.toLowerCase(mapped);
        return 0;
    }

    boolean key(KeyEvent event) {
        InputDevice device = event.getDevice();
        // Returns true only when the event was consumed as game input.
        if (device == null || device.isVirtual() || touchOnly() || !owner.playing || owner.uiPaused) return false;
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (event.getAction() != KeyEvent.ACTION_UP && !down) return false;
        // Only devices with the gamepad source get logical buttons. Keyboard arrow keys fall
        // through to keyboardKey.
        int logical = source(device, InputDevice.SOURCE_GAMEPAD) ? logical(event.getKeyCode()) : -1;
        if (logical >= 0) {
            if (setting(device, "pad_preset", 0) == 1) {
                // Preset 1 swaps logical 1 and 9 before per-button remapping. Example: B becomes
                // 9, pad_button_9 defaults to 9, and the bit is 512.
                if (logical == 1) logical = 9; else if (logical == 9) logical = 1;
            }
            int button = setting(device, "pad_button_" + logical, logical);
            if (down) used(device.getId());
            int bit = 1 << button;
            // A missing entry counts as no buttons held.
            int current = pads.containsKey(device.getId()) ? pads.get(device.getId()) : 0;
            pads.put(device.getId(), down ? current | bit : current & ~bit);
            return true;
        } else if (source(device, InputDevice.SOURCE_KEYBOARD)) {
            int mapped = keyboardKey(event);
            // Unmapped keys are left to the system.
            if (mapped == 0) return false;
            // 自动重复不改变按住状态；按住 Meta 的按下交给系统处理。
            if (down && event.getRepeatCount() != 0) return true;
            if (down && (event.getMetaState() & KeyEvent.META_META_ON) != 0) return false;
            if (down) used(device.getId());
            // Using the key code as the token keeps the left and right versions of a modifier
            // distinct.
            updateKey(device.getId(), event.getKeyCode(), mapped, down);
            return true;
        } return false;
    }

    float axis(MotionEvent event, int axis) {
        InputDevice.MotionRange range = event.getDevice().getMotionRange(axis);
        if (range == null) return 0;
        final boolean trigger = axis == MotionEvent.AXIS_LTRIGGER || axis == MotionEvent.AXIS_RTRIGGER || axis == MotionEvent.AXIS_GAS || axis == MotionEvent.AXIS_BRAKE;
        // Example: a stick with range -1..1 and value 0.5 gives fraction 0.75, which maps to 0.5.
        // A missing range reads 0.
        return InputAxes.normalize(event.getAxisValue(axis), range.getMin(), range.getMax(), trigger);
    }
    float flat(InputDevice device, int axis) {
        InputDevice.MotionRange range = device.getMotionRange(axis);
        // Converts the device's flat radius into [-1,1] units, capped at 0.5; a missing range
        // gives 0.
        return range == null ? 0 : InputAxes.flat(range.getFlat(), range.getMin(), range.getMax());
    }

    void setAxes(int device, float[] v) {
        // Array order is x, y, rx, ry, left trigger, right trigger.
        axisDevice = device; x = v[0]; y = v[1]; rx = v[2]; ry = v[3]; lt = v[4]; rt = v[5];
    }

    boolean motion(MotionEvent event, boolean hover) {
        InputDevice device = event.getDevice();
        if (device == null || device.isVirtual() || touchOnly() || !owner.playing || owner.uiPaused) return false;
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            // When both Z and RZ ranges exist, the right stick is read from Z/RZ; otherwise from
            // RX/RY.
            boolean dual = device.getMotionRange(MotionEvent.AXIS_Z) != null && device.getMotionRange(MotionEvent.AXIS_RZ) != null;
            int rxAxis = dual ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX;
            int ryAxis = dual ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY;
            // The deadzone is the larger of the percent setting (18 gives 0.18) and the largest
            // flat of the four stick axes.
            float deadzone = Math.max(setting(device, "pad_deadzone", 18) / 100f,
                Math.max(Math.max(flat(device, MotionEvent.AXIS_X), flat(device, MotionEvent.AXIS_Y)),
                    Math.max(flat(device, rxAxis), flat(device, ryAxis))));
            MainActivity.nativePadDeadzone(deadzone);
            float[] next = axes.get(device.getId());
            if (next == null) next = new float[6];
            // Y values are negated because Android reports up as negative.
            next[0] = axis(event, MotionEvent.AXIS_X); next[1] = -axis(event, MotionEvent.AXIS_Y);
            next[2] = axis(event, rxAxis); next[3] = -axis(event, ryAxis);
            // Falls back to the brake axis when the device has no left-trigger range, and likewise
            // to gas for the right trigger.
            int leftAxis = device.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null
                ? MotionEvent.AXIS_LTRIGGER
                : MotionEvent.AXIS_BRAKE;
            next[4] = axis(event, leftAxis);
            int rightAxis = device.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null
                ? MotionEvent.AXIS_RTRIGGER
                : MotionEvent.AXIS_GAS;
            next[5] = axis(event, rightAxis);
            // Removing before putting moves this device to the end of the insertion order.
            axes.remove(device.getId());
            axes.put(device.getId(), next); setAxes(device.getId(), next);
            float hatX = axis(event, MotionEvent.AXIS_HAT_X), hatY = axis(event, MotionEvent.AXIS_HAT_Y);
            int hat = 0;
            // A hat past ±0.5 sets the remapped d-pad bit; up is negative on HAT_Y.
            if (hatY < -.5f) hat |= 1 << setting(device, "pad_button_12", 12);
            if (hatY > .5f) hat |= 1 << setting(device, "pad_button_13", 13);
            if (hatX < -.5f) hat |= 1 << setting(device, "pad_button_14", 14);
            if (hatX > .5f) hat |= 1 << setting(device, "pad_button_15", 15);
            hats.put(device.getId(), hat);
            // These fields were just set by setAxes, so the check uses this device's values.
            boolean meaningful = Math.hypot(x, y) > deadzone
                || Math.hypot(rx, ry) > deadzone
                || lt > .2f || rt > .2f || hat != 0;
            if (meaningful) used(device.getId());
            return true;
        }
        // Events that are not hover events and not from a mouse are not consumed.
        if (!hover && !event.isFromSource(InputDevice.SOURCE_MOUSE)) return false;
        float sensitivity = owner.prefs().getInt("mouse_sensitivity_v2", 100) / 100f;
        float dx = 0, dy = 0;
        // On the hover path, the event's X and Y are sent directly as the delta.
        if (hover) {
            dx = event.getX(); dy = event.getY();
            MainActivity.nativeMouseDelta(dx * sensitivity, dy * sensitivity);
        } else if (owner.controls != null && owner.controls.context == 1) {
            dx = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
            dy = event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
            // When the relative axes read zero, the delta comes from absolute positions. Example:
            // last 100,50 and now 103,48 give 3,-2.
            if (dx == 0 && dy == 0 && haveMouse) { dx = event.getX() - lastMouseX; dy = event.getY() - lastMouseY; }
            lastMouseX = event.getX(); lastMouseY = event.getY(); haveMouse = true;
            MainActivity.nativeMouseDelta(dx * sensitivity, dy * sensitivity);
        } else if (owner.controls != null && owner.controls.getWidth() > 0 && owner.controls.getHeight() > 0) {
            // Otherwise the position is scaled to the render size. Example: width 1080, render
            // width 1920, X 540 gives 960.
            MainActivity.nativeTouch(1, event.getX() * owner.renderWidth / owner.controls.getWidth(),
                event.getY() * owner.renderHeight / owner.controls.getHeight());
        }
        // 鼠标按键映射到引擎键 200..204，滚轮映射到 205/206。
        int buttonMask = event.getButtonState();
        int deviceId = device.getId();
        int[] buttonMasks = {MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_SECONDARY,
            MotionEvent.BUTTON_TERTIARY, MotionEvent.BUTTON_BACK, MotionEvent.BUTTON_FORWARD};
        // Every event carries the full button state, so updateKey both presses and releases.
        // Tokens 1000..1004 keep the five buttons apart in the token map.
        for (int index = 0; index < buttonMasks.length; index++)
            updateKey(deviceId, 1000 + index, 200 + index,
                (buttonMask & buttonMasks[index]) != 0);
        float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        if (scroll != 0f) {
            // Positive VSCROLL gives 206 and negative gives 205. The key is pressed and released
            // at once, acting as a click.
            int wheel = scroll > 0 ? 206 : 205;
            MainActivity.nativeKey(wheel, true);
            MainActivity.nativeKey(wheel, false);
        }
        if (dx != 0 || dy != 0 || buttonMask != 0 || scroll != 0f) used(deviceId);
        return true;
    }

    /**
     * Combines the pad and hat masks of all devices. A trigger past 0.2 adds a bit only when
     * remapped away from its default; then its analog value reads 0. Example: pad_button_6 set to
     * 4 sets bit 16.
     */
    int buttons() {
        int mask = 0;
        for (int value : pads.values()) mask |= value;
        for (int value : hats.values()) mask |= value;
        int left = setting("pad_button_6", 6), right = setting("pad_button_7", 7);
        if (lt > .2f && left != 6) mask |= 1 << left;
        if (rt > .2f && right != 7) mask |= 1 << right;
        return mask;
    }
    float leftTrigger() { return setting("pad_button_6", 6) == 6 ? lt : 0; }
    float rightTrigger() { return setting("pad_button_7", 7) == 7 ? rt : 0; }

    /**
     * MENU and START both map to 10, and BACK and SELECT both map to 11. Returns -1 otherwise,
     * which sends key() to the keyboard path.
     */
    int logical(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return 0;
            case KeyEvent.KEYCODE_BUTTON_B: return 1;
            case KeyEvent.KEYCODE_BUTTON_X: return 2;
            case KeyEvent.KEYCODE_BUTTON_Y: return 3;
            case KeyEvent.KEYCODE_BUTTON_L1: return 4;
            case KeyEvent.KEYCODE_BUTTON_R1: return 5;
            case KeyEvent.KEYCODE_BUTTON_L2: return 6;
            case KeyEvent.KEYCODE_BUTTON_R2: return 7;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 8;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 9;
            case KeyEvent.KEYCODE_DPAD_UP: return 12;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 13;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 14;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 15;
            case KeyEvent.KEYCODE_MENU: return 10;
            case KeyEvent.KEYCODE_BUTTON_START: return 10;
            case KeyEvent.KEYCODE_BACK: return 11;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 11;
            default: return -1;
        }
    }
}
