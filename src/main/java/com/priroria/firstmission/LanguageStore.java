/*
 * Stores the launcher language id in a small ASCII file and accepts only ids listed in L.IDS.
 * Reads fall back to the default for oversized, unreadable or unknown content. Writes go to a
 * synced temporary file that is then moved over the target.
 */
package com.priroria.firstmission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class LanguageStore {
    static String read(File root, String defaultLanguage) {
        try {
            File file = new File(root, "launcher-language.txt");
            // Files over 32 bytes are rejected without being read.
            if (file.length() > 32) return defaultLanguage;
            String value = new String(CompatIO.readAllBytes(file), StandardCharsets.US_ASCII).trim();
            for (String id : L.IDS) if (id.equals(value)) return value;
        } catch (IOException ignored) {}
        return defaultLanguage;
    }

    static void write(File root, String language) throws IOException {
        boolean known = false;
        for (String id : L.IDS) known |= id.equals(language);
        // Unknown ids are rejected before anything touches the disk.
        if (!known) throw new IOException("Invalid language");
        File temporary = File.createTempFile("launcher-language-", ".tmp", root);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(language.getBytes(StandardCharsets.US_ASCII));
                // The data is synced before the move, so the renamed file has its bytes on disk.
                output.getFD().sync();
            }
            CompatIO.move(temporary, new File(root, "launcher-language.txt"), CompatIO.ATOMIC_MOVE, CompatIO.REPLACE_EXISTING);
        } finally {
            // Deleting in finally removes the temporary file when writing or moving throws.
            temporary.delete();
        }
    }
}
