/*
 * Maps a panel's edge offset to a 0–1 fraction of the frame's spare room and back, clamped; with
 * no spare room the fraction is 0.
 */
package com.priroria.firstmission;

final class PerformancePosition {
    static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
    static int offset(float normalized, int frame, int panel) {
        return Math.round(clamp(normalized) * Math.max(0, frame - panel));
    }
    static float normalized(float left, int frame, int panel) {
        return frame <= panel ? 0f : clamp(left / (float) (frame - panel));
    }
}
