/*
 * Checks whether an SDK level reaches API 30; systemOnly is true for any nonzero angleMode below
 * it.
 */
package com.priroria.firstmission;

final class AngleCompatibility {
    static final int MIN_API = 30;

    static boolean systemOnly(int sdk, int angleMode) {
        return angleMode != 0 && !available(sdk);
    }

    static boolean available(int sdk) {
        return sdk >= MIN_API;
    }
}
