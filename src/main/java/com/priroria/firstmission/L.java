package com.priroria.firstmission;

import java.util.HashMap;
import java.util.Map;

/** Launcher interface strings; each row holds one string in every supported language. */
final class L {
    static final String[] IDS = {"zh-CN", "zh-TW", "en", "ru", "ja"};
    private static final Map<String, String[]> rows = new HashMap<>();
    private static final Map<String, String> canonical = new HashMap<>();
    private static int selected = 0;

    static void set(String id) {
        // Unknown ids fall back to index 0.
        selected = 0;
        for (int index = 0; index < IDS.length; index++) if (IDS[index].equals(id)) selected = index;
    }

    static int index() { return selected; }

    /** The first column is the one canonical key spelling. */
    static String key(String value) {
        return canonical.getOrDefault(value, value);
    }

    static String t(String value) {
        String[] row = rows.get(key(value));
        return row == null ? value : row[selected];
    }
    static {
        for (String[] row : Translations.DATA) {
            rows.put(row[0], row);
            // The first row to contain a string claims it, so t() accepts text in any language,
            // and a string shared by two rows resolves to the earlier row.
            for (String value : row) canonical.putIfAbsent(value, row[0]);
        }
    }
}
