package com.priroria.firstmission;

/** Pure numeric normalization of MotionRange values. */
final class InputAxes {

    /** Stick axes use [-1,1]; triggers use [0,1]. Non-finite values cannot drive the game. */
    static float normalize(float value, float minimum, float maximum, boolean trigger) {
        if (!Float.isFinite(value) || !Float.isFinite(minimum)
            || !Float.isFinite(maximum) || maximum <= minimum) return 0;
        // Example: on the range [0,255], a value of 191.25 gives a fraction of 0.75, which becomes
        // 0.5 for a stick and 0.75 for a trigger.
        float fraction = (value - minimum) / (maximum - minimum);
        return trigger ? Math.max(0f, Math.min(1f, fraction))
            : Math.max(-1f, Math.min(1f, fraction * 2f - 1f));
    }

    /** Convert the device flat radius to units of a [-1,1] range, capped at 0.5. */
    static float flat(float flat, float minimum, float maximum) {
        if (!Float.isFinite(flat) || !Float.isFinite(minimum)
            || !Float.isFinite(maximum) || maximum <= minimum) return 0;
        // Example: flat 0.1 on [-1,1] stays 0.1.
        return Math.max(0f, Math.min(0.5f, flat * 2f / (maximum - minimum)));
    }
}
