/*
 * Tracks Vulkan renderer startup through a marker file per mode, selected by the multiplayer flag.
 * begin writes INIT to the pending marker, presented turns it into READY or moves it to blocked,
 * and end deletes it. On a later start, recover judges a leftover pending marker against the crash
 * log; fallback is true while blocked holds INIT, and retry deletes blocked.
 */
package com.priroria.firstmission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RendererRecovery {
    static final String INIT = "vulkan-init:18\n";
    static final String READY = "vulkan-ready:18\n";

    static File pending(File directory, boolean multiplayer) {
        return new File(directory, multiplayer ? "renderer-mp.pending" : "renderer-sp.pending");
    }
    static File blocked(File directory, boolean multiplayer) {
        return new File(directory, multiplayer ? "renderer-mp.blocked" : "renderer-sp.blocked");
    }
    static String read(File file) throws IOException {
        // A missing file reads as empty, matching neither INIT nor READY.
        if (!file.isFile()) return "";
        return new String(CompatIO.readAllBytes(file), StandardCharsets.US_ASCII);
    }
    static void write(File directory, boolean multiplayer, String value) throws IOException {
        // Written and synced to a temporary file, then moved over the pending marker with
        // ATOMIC_MOVE and REPLACE_EXISTING, so the marker is replaced whole rather than edited in
        // place.
        File temporary = new File(directory, (multiplayer ? "renderer-mp" : "renderer-sp") + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(value.getBytes(StandardCharsets.US_ASCII));
            output.getFD().sync();
        }
        CompatIO.move(temporary, pending(directory, multiplayer), CompatIO.ATOMIC_MOVE, CompatIO.REPLACE_EXISTING);
    }
    static void begin(File directory, boolean multiplayer, int state) throws IOException {
        if (state == 0) pending(directory, multiplayer).delete(); else write(directory, multiplayer, INIT);
    }
    static void presented(File directory, boolean multiplayer, int state) throws IOException {
        File marker = pending(directory, multiplayer);
        // Only an INIT marker changes, so calls after READY do nothing; with state 0 the marker
        // itself becomes blocked.
        if (!INIT.equals(read(marker))) return;
        if (state == 0) CompatIO.move(marker, blocked(directory, multiplayer), CompatIO.ATOMIC_MOVE, CompatIO.REPLACE_EXISTING);
        else write(directory, multiplayer, READY);
    }

    static String diagnostic(File file) throws IOException {
        if (file == null || !file.isFile()) return "";
        try (RandomAccessFile log = new RandomAccessFile(file, "r")) {
            // Reads the first 256 KiB and last 64 KiB without overlap: for a 300 KiB log the tail
            // starts at 262144, not 241664, giving 45056 bytes; a 1000-byte log has an empty tail.
            int headCount = (int) Math.min(log.length(), 262144);
            byte[] head = new byte[headCount];
            log.readFully(head);
            long tailOffset = Math.max(headCount, log.length() - 65536);
            log.seek(tailOffset);
            byte[] tail = new byte[(int) (log.length() - tailOffset)];
            log.readFully(tail);
            return new String(head, StandardCharsets.UTF_8) + "\n"
                    + new String(tail, StandardCharsets.UTF_8);
        }
    }

    static boolean gpuFailure(String text) {
        if (text.contains("ANDROID_FATAL: GLES:")) return true;
        // Only the first pc= line counts; it is a GPU failure if that address is in [begin, end)
        // of a NATIVE_MODULE line naming an EGL, GLES or Vulkan library, compared unsigned.
        Matcher pc = Pattern.compile("(?:^|\\n)pc=0x([0-9a-fA-F]+)").matcher(text);
        if (!pc.find()) return false;
        long crash;
        try {
            crash = CompatIO.parseUnsignedLong(pc.group(1), 16);
        } catch (NumberFormatException ignored) {
            return false;
        }
        Matcher module = Pattern.compile("NATIVE_MODULE ([0-9a-fA-F]+)-([0-9a-fA-F]+)[^\\n]*")
                .matcher(text);
        while (module.find()) {
            String path = module.group();
            if (!path.contains("libEGL") && !path.contains("libGLES") && !path.contains("vulkan.")
                    && !path.contains("libvulkan")) continue;
            try {
                long begin = CompatIO.parseUnsignedLong(module.group(1), 16);
                long end = CompatIO.parseUnsignedLong(module.group(2), 16);
                if (CompatIO.compareUnsigned(crash, begin) >= 0
                        && CompatIO.compareUnsigned(crash, end) < 0) return true;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    static boolean recover(File directory, boolean multiplayer) throws IOException {
        return recover(directory, multiplayer, null);
    }

    static boolean recover(File directory, boolean multiplayer, File records) throws IOException {
        File marker = pending(directory, multiplayer);
        if (!marker.isFile()) return false;
        String state = read(marker);
        // Any other content is deleted without blocking.
        if (!INIT.equals(state) && !READY.equals(state)) {
            marker.delete();
            return false;
        }
        String diagnostic = diagnostic(records);
        boolean gpu = gpuFailure(diagnostic);
        // Without a GPU match, READY or a logged Sys_Error or ANDROID_FATAL clears the marker.
        // With no records the log is empty, so READY returns false while INIT is blocked and
        // returns true.
        if (!gpu && (READY.equals(state) || diagnostic.contains("Sys_Error:")
                || diagnostic.contains("ANDROID_FATAL:"))) {
            marker.delete();
            return false;
        }
        // Rewritten to INIT first because fallback accepts only INIT.
        if (READY.equals(state)) write(directory, multiplayer, INIT);
        CompatIO.move(marker, blocked(directory, multiplayer), CompatIO.ATOMIC_MOVE, CompatIO.REPLACE_EXISTING);
        return true;
    }

    static boolean fallback(File directory, boolean multiplayer) {
        try {
            return INIT.equals(read(blocked(directory, multiplayer)));
        } catch (IOException error) {
            return false;
        }
    }
    static void end(File directory, boolean multiplayer) {
        pending(directory, multiplayer).delete();
    }
    static void retry(File directory, boolean multiplayer) {
        blocked(directory, multiplayer).delete();
    }
}
