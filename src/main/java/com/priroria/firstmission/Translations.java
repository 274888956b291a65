package com.priroria.firstmission;

/** Launcher strings, one row per string, in L.IDS column order: zh-CN, zh-TW, en, ru, ja. */
final class Translations {
    static final String[][] DATA = {
    };
}
