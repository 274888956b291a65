/*
 * The overlay shows only while playing, unpaused, with a frame, monitor state 1, outside scenes 2
 * and 4.
 */
package com.priroria.firstmission;

final class PerformanceVisibility {
    static boolean allowed(boolean playing, boolean paused, boolean hasFrame, int monitorState,
            int scene) {
        return playing && !paused && hasFrame && monitorState == 1 && scene != 2 && scene != 4;
    }
}
