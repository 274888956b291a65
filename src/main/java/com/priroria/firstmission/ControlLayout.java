/*
 * Holds an on-screen control layout: twelve built-in controls (eleven buttons, then the movement
 * joystick at index 11), followed by controls the user adds. Each control has a normalized x, y
 * and radius in values. customNames, actionSets and modes are indexed like values, while
 * extraCodes and extraLabels start at the first added control (index minus 12); add, remove and
 * reset keep all of them in step. Geometry methods convert between screen pixels and these
 * fractions, and the radius is always scaled by screen height. encode writes a version 3 text
 * form, and decode reads versions 1 to 3, returning a default layout on malformed input.
 */
package com.priroria.firstmission;

import java.util.ArrayList;
import java.util.Arrays;

final class ControlLayout {
    /**
     * Index of the joystick; lower indices are buttons and higher ones are added controls.
     */
    static final int JOYSTICK = 11;
    static final String[] LABELS = {"暂停", "闪光", "手雷", "瞄准", "换枪", "装弹/互动", "蹲/卧", "跳跃", "冲刺", "近战", "开火", "移动摇杆"};
    /**
     * For each built-in control: x and y as fractions of the screen, and radius as a fraction of
     * screen height. These radii are also the 100% base used by scale and percent.
     */
    static final float[][] DEFAULTS = {{.50f, .075f, .055f}, {.67f, .15f, .060f}, {.79f, .15f, .060f}, {.11f, .35f, .070f}, {.76f, .38f, .065f}, {.68f, .64f, .070f}, {.80f, .69f, .065f}, {.91f, .81f, .065f}, {.30f, .78f, .060f}, {.66f, .85f, .060f}, {.90f, .47f, .090f}, {.15f, .70f, .140f}};
    /**
     * Code offsets for indices 0 to 10; code adds 1000, so index 0 maps to code 1010.
     */
    static final int[] BUTTONS = {10, 4, 5, 6, 3, 2, 1, 0, 8, 9, 7};
    /**
     * One {x, y, radius} row per control; add and remove replace the whole array rather than
     * resizing it.
     */
    float[][] values;
    final ArrayList<Integer> extraCodes = new ArrayList<>();
    final ArrayList<String> extraLabels = new ArrayList<>(), customNames = new ArrayList<>();
    final ArrayList<int[]> actionSets = new ArrayList<>();
    final ArrayList<Integer> modes = new ArrayList<>();

    ControlLayout() {
        values = new float[DEFAULTS.length][3];
        reset();
    }

    int code(int index) {
        // Buttons map to BUTTONS plus 1000 and the joystick to -1. Added controls use their stored
        // code, so index 12 reads extraCodes[0].
        return index < JOYSTICK ? BUTTONS[index] + 1000 : index == JOYSTICK ? -1 : extraCodes.get(index - JOYSTICK - 1);
    }

    String label(int index) {
        // A non-empty custom name takes priority over the built-in or added label.
        if (!customNames.get(index).isEmpty()) return customNames.get(index);
        return L.t(index < JOYSTICK + 1 ? LABELS[index] : extraLabels.get(index - JOYSTICK - 1));
    }

    int[] actions(int index) { return actionSets.get(index); }

    boolean rename(int index, String name) {
        // The name must be at most 24 characters before trimming, not blank and on one line; it is
        // stored trimmed.
        if (index < 0 || index >= values.length || name == null || name.trim().isEmpty() || name.length() > 24 || name.contains("\n") || name.contains("\r")) return false;
        customNames.set(index, name.trim());
        return true;
    }

    boolean combo(String name, int[] gamepad, int mode) {
        if (name == null || name.trim().isEmpty() || name.length() > 24 || name.contains("\n") || name.contains("\r") || gamepad == null || gamepad.length < 2 || gamepad.length > 4 || mode < 0 || mode > 1)
            return false;
        // Accepts 2 to 4 codes. The value 2001 is allowed as an entry even though validCode
        // rejects it.
        for (int value : gamepad) if (value != 2001 && !validCode(value)) return false;
        // The first valid code identifies the combo button itself
        int first = 0;
        for (int value : gamepad) if (validCode(value)) {
            first = value;
            break;
        }
        // If every entry is 2001, first stays 0 and the combo is refused. Otherwise the combo goes
        // through add, so it obeys add's count and code limits.
        if (first == 0 || !add("Combo", first)) return false;
        // add appends the new control, so the combo is always the last row.
        int combo = values.length - 1;
        customNames.set(combo, name.trim());
        // The array is cloned so later changes to the caller's array do not change the stored
        // actions.
        actionSets.set(combo, gamepad.clone());
        modes.set(combo, mode);
        return true;
    }

    String[] labels() {
        String[] result = new String[values.length];
        for (int i = 0; i < result.length; i++) result[i] = label(i);
        return result;
    }

    /**
     * Built-in controls use their default radius as the 100% base; every added control uses .060.
     */
    float base(int index) { return index < JOYSTICK + 1 ? DEFAULTS[index][2] : .060f; }

    boolean add(String label, int code) {
        // The label is passed through L.key before the checks, and again when it is stored.
        if (label != null) label = L.key(label.trim());
        // At most 36 controls, except one more slot for code 96
        if (values.length >= 36 && !(values.length == 36 && code == 96) || label == null || label.trim().isEmpty() || label.length() > 12 || label.indexOf('\n') >= 0 || label.indexOf('\r') >= 0 || !validCode(code))
            return false;
        // Each list gains exactly one element so all stay aligned with values. A new control
        // starts centred, with radius .060, its own code as its only action, and mode 0.
        extraCodes.add(code);
        extraLabels.add(L.key(label.trim()));
        customNames.add("");
        actionSets.add(new int[]{code});
        modes.add(0);
        values = Arrays.copyOf(values, values.length + 1);
        values[values.length - 1] = new float[]{.5f, .5f, .060f};
        return true;
    }

    boolean remove(int index) {
        // Built-in controls (indices 0 to 11) and controls with code 96 cannot be removed.
        if (index < JOYSTICK + 1 || index >= values.length || code(index) == 96) return false;
        extraCodes.remove(index - JOYSTICK - 1);
        extraLabels.remove(index - JOYSTICK - 1);
        // These lists are indexed by the full control index, unlike extraCodes and extraLabels
        // above.
        customNames.remove(index);
        actionSets.remove(index);
        modes.remove(index);
        float[][] next = new float[values.length - 1][];
        for (int source = 0, target = 0; source < values.length; source++) if (source != index) next[target++] = values[source];
        values = next;
        return true;
    }

    void reset() {
        extraCodes.clear();
        extraLabels.clear();
        customNames.clear();
        actionSets.clear();
        modes.clear();
        // Rebuilds the twelve built-in entries; the joystick's action set is {-1}.
        for (int i = 0; i < JOYSTICK + 1; i++) {
            customNames.add("");
            actionSets.add(new int[]{i < JOYSTICK ? BUTTONS[i] + 1000 : -1});
            modes.add(0);
        }
        values = new float[JOYSTICK + 1][3];
        // The DEFAULTS rows are copied, not shared, so editing values never changes the defaults.
        for (int i = 0; i < values.length; i++) System.arraycopy(DEFAULTS[i], 0, values[i], 0, 3);
    }

    void restoreR1Positions() {
        // Returns built-in controls to DEFAULTS and moves added controls with code 96, 9 or 1011
        // to fixed spots. Other added controls keep their positions, and names, actions and modes
        // are untouched.
        for (int i = 0; i < JOYSTICK + 1; i++) System.arraycopy(DEFAULTS[i], 0, values[i], 0, 3);
        for (int i = JOYSTICK + 1; i < values.length; i++) {
            if (code(i) == 96) values[i] = new float[]{.590f, .075f, .045f};
            else if (code(i) == 9 || code(i) == 1011) values[i] = new float[]{.220f, .380f, .060f};
        }
    }

    ControlLayout copy() {
        // The new layout starts from defaults, so added controls are re-added first to give it the
        // same number of rows. Then each row's geometry, name, cloned actions and mode are copied.
        ControlLayout result = new ControlLayout();
        for (int i = JOYSTICK + 1; i < values.length; i++)
            result.add(extraLabels.get(i - JOYSTICK - 1), code(i));
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(values[i], 0, result.values[i], 0, 3);
            result.customNames.set(i, customNames.get(i));
            result.actionSets.set(i, actions(i).clone());
            result.modes.set(i, modes.get(i));
        }
        return result;
    }

    static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

    void fit(int index, float width, float height) {
        if (width <= 0 || height <= 0) return;
        // Keeps the circle on screen. The radius is a fraction of height, so across x it covers
        // radius*height/width of the width: radius .1 on a 2000x1000 screen keeps x within .05 to
        // .95, and y within .1 to .9.
        float radiusX = values[index][2] * height / width, radiusY = values[index][2] * height / height;
        values[index][0] = clamp(values[index][0], radiusX, 1 - radiusX);
        values[index][1] = clamp(values[index][1], radiusY, 1 - radiusY);
    }

    void move(int index, float x, float y, float width, float height) {
        if (width <= 0 || height <= 0) return;
        // Stores the pixel point as fractions, then clamps it so the control stays fully on
        // screen.
        values[index][0] = x / width;
        values[index][1] = y / height;
        fit(index, width, height);
    }

    void scale(int index, int percent, float width, float height) {
        // The percent is clamped to 50..180 of the base; for example, 200 on a base of .060 gives
        // .108.
        values[index][2] = base(index) * clamp(percent, 50, 180) / 100;
        fit(index, width, height);
    }

    /**
     * Reverses scale: a radius of .090 over a base of .060 reports 150.
     */
    int percent(int index) { return Math.round(values[index][2] * 100 / base(index)); }

    boolean contains(int index, float x, float y, float width, float height) {
        // Hit test in pixels, with the radius measured against height as in fit.
        float px = values[index][0] * width, py = values[index][1] * height, radius = values[index][2] * height;
        return (x - px) * (x - px) + (y - py) * (y - py) <= radius * radius;
    }

    /**
     * % is escaped first so the sequences produced for | and ; are not escaped again; unescape
     * restores % last for the same reason.
     */
    static String escape(String value) { return value.replace("%", "%25").replace("|", "%7C").replace(";", "%3B"); }

    static String unescape(String value) { return value.replace("%7C", "|").replace("%3B", ";").replace("%25", "%"); }

    String encode() {
        // Format: "3", then for each control ";code|label|x|y|radius|name|actions|mode", with
        // actions separated by commas, giving eight fields per row.
        StringBuilder text = new StringBuilder("3");
        for (int i = 0; i < values.length; i++) {
            text.append(';').append(code(i))
                    .append('|').append(escape(i < JOYSTICK + 1 ? LABELS[i] : extraLabels.get(i - JOYSTICK - 1)));
            for (float value : values[i]) text.append('|').append(value);
            text.append('|').append(escape(customNames.get(i))).append('|');
            int[] actions = actions(i);
            for (int action = 0; action < actions.length; action++) {
                if (action > 0) text.append(',');
                text.append(actions[action]);
            }
            text.append('|').append(modes.get(i));
        }
        return text.toString();
    }

    static ControlLayout decode(String text) {
        ControlLayout fallback = new ControlLayout();
        if (text == null) return fallback;
        // Version 3: positions are parsed through the version 2 format, then names, actions and modes
        if (text.startsWith("3;")) try {
            // A limit of -1 keeps trailing empty fields, so an empty name still leaves eight
            // fields.
            String[] parts = text.split(";", -1);
            StringBuilder version2 = new StringBuilder("2");
            for (int i = 1; i < parts.length; i++) {
                String[] fields = parts[i].split("\\|", -1);
                if (fields.length != 8) return fallback;
                // Only code, label and geometry are passed on, forming a version 2 string so
                // version 2 validation checks them.
                version2.append(';').append(fields[0]).append('|').append(fields[1]).append('|').append(fields[2]).append('|').append(fields[3]).append('|').append(fields[4]);
            }
            ControlLayout result = decode(version2.toString());
            // A mismatch in the row count, or in a row's code or position, means the version 2
            // parse rejected the rows and returned defaults.
            if (result.values.length != parts.length - 1) return fallback;
            for (int i = 0; i < result.values.length; i++) {
                String[] fields = parts[i + 1].split("\\|", -1);
                // Both sides parse the same text, so they can differ only when version 2 returned
                // defaults instead of these rows.
                if (result.code(i) != Integer.parseInt(fields[0]) || result.values[i][0] != Float.parseFloat(fields[2])
                        || result.values[i][1] != Float.parseFloat(fields[3]) || result.values[i][2] != Float.parseFloat(fields[4]))
                    return fallback;
                String name = unescape(fields[5]);
                // Names are checked with rename's rules; one invalid stored name rejects the whole
                // layout.
                if (!name.isEmpty() && !result.rename(i, name)) return fallback;
                // An empty actions field splits into one empty string, whose parse throws and
                // reaches the catch.
                String[] actionText = fields[6].split(",");
                if (actionText.length < 1 || actionText.length > 4) return fallback;
                int[] actions = new int[actionText.length];
                for (int action = 0; action < actionText.length; action++) {
                    actions[action] = Integer.parseInt(actionText[action]);
                    // -1 is accepted only as the joystick's single action; any other entry must be
                    // 2001 or pass validCode.
                    if (actions[action] == -1 ? i != JOYSTICK || actionText.length != 1 : actions[action] != 2001 && !validCode(actions[action]))
                        return fallback;
                }
                int mode = Integer.parseInt(fields[7]);
                if (mode < 0 || mode > 1) return fallback;
                result.actionSets.set(i, actions);
                result.modes.set(i, mode);
            }
            return result;
        } catch (RuntimeException ignored) {
            return fallback;
        }
        if (text.startsWith("2;")) try {
            String[] parts = text.split(";", -1);
            // Allows 12 to 37 rows. add's own limit of 36 controls, or 37 with code 96, also
            // applies.
            if (parts.length < JOYSTICK + 2 || parts.length > JOYSTICK + 27) return fallback;
            for (int i = 0; i < parts.length - 1; i++) {
                String[] fields = parts[i + 1].split("\\|", -1);
                // Earlier rows may already have changed fallback, so failures here return a fresh
                // default layout.
                if (fields.length != 5) return new ControlLayout();
                int code = Integer.parseInt(fields[0]);
                if (i < JOYSTICK + 1) {
                    // Built-in rows must carry the expected code in order; added rows go through
                    // add, which checks label and code.
                    if (code != fallback.code(i)) return new ControlLayout();
                } else if (!fallback.add(unescape(fields[1]), code))
                    return new ControlLayout();
                float x = Float.parseFloat(fields[2]), y = Float.parseFloat(fields[3]), radius = Float.parseFloat(fields[4]);
                // The radius must lie within about 49.9% to 180.1% of the control's base, around
                // scale's 50..180 range.
                if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(radius) || x < 0 || x > 1 || y < 0 || y > 1 || radius < fallback.base(i) * .499f || radius > fallback.base(i) * 1.801f)
                    return new ControlLayout();
                fallback.values[i] = new float[]{x, y, radius};
            }
            return fallback;
        } catch (RuntimeException ignored) {
            return new ControlLayout();
        }
        // Version 1: comma separated x, y, radius triples for the built-in controls
        String[] parts = text.split(",");
        // Expects "1" followed by three numbers for each of the twelve built-in controls, 37 parts
        // in all.
        if (parts.length != fallback.values.length * 3 + 1 || !parts[0].equals("1")) return fallback;
        try {
            for (int i = 0; i < fallback.values.length; i++) {
                float x = Float.parseFloat(parts[i * 3 + 1]);
                float y = Float.parseFloat(parts[i * 3 + 2]);
                float radius = Float.parseFloat(parts[i * 3 + 3]);
                if (Float.isNaN(x) || Float.isInfinite(x) || Float.isNaN(y) || Float.isInfinite(y) || Float.isNaN(radius) || Float.isInfinite(radius) || x < 0 || x > 1 || y < 0 || y > 1 || radius < DEFAULTS[i][2] * .5f || radius > DEFAULTS[i][2] * 1.801f)
                    return new ControlLayout();
                fallback.values[i][0] = x;
                fallback.values[i][1] = y;
                fallback.values[i][2] = radius;
            }
            return fallback;
        } catch (RuntimeException ignored) {
            return new ControlLayout();
        }
    }

    /**
     * Accepted codes are 1000 to 1015, 32 to 206, plus 9, 13 and 27.
     */
    static boolean validCode(int code) { return code >= 1000 && code <= 1015 || code >= 32 && code <= 126 || code == 9 || code == 13 || code == 27 || code >= 127 && code <= 206; }
}
