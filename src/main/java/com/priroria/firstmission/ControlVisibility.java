/*
 * Decides whether a control with a given code is shown under a visibility mode.
 */
package com.priroria.firstmission;

final class ControlVisibility {
    static boolean visible(int mode, int code) {
        if (mode == 4 || mode == 2) return false;
        if (mode == 1) return true;
        return code == 1010 || code == 96 || mode == 3 && (code == 9 || code == 1011);
    }
}
