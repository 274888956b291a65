/*
 * Downloads one file at a time over HTTP or HTTPS on a daemon thread into the root set by
 * configure, which must run before begin. begin checks the target path and URL, cancels any
 * earlier transfer and starts the worker. The worker streams into a temporary file in the
 * destination folder and then moves it into place atomically. Callers poll the state: 0 is
 * running, 1 is done and 2 is failed. The static state is guarded by the class lock, and the
 * volatile Transfer fields are read across threads.
 */
package com.priroria.firstmission;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class AssetDownload {
static final class Transfer { final File destination; final URL url; final boolean motd;
    /**
     * expected stays -1 until a content length is known, and it also stays -1 when the server
     * sends none.
     */
    volatile boolean cancelled; volatile int state; volatile long received; volatile long expected = -1; volatile HttpURLConnection connection;
    Transfer(File destination, URL url, boolean motd) { this.destination = destination; this.url = url; this.motd = motd; } }

/**
 * LIMIT is 2 × 1024³ = 2147483648 bytes for archives. In run, the motd file is capped at 1 MiB
 * instead.
 */
private static final long LIMIT = 2L * 1024 * 1024 * 1024; private static File root; private static Transfer current; private static boolean lastMotd;

synchronized static void configure(String value) throws IOException { cancel(); root = new File(value).getCanonicalFile(); }
/**
 * Only http and https URLs with a host and no user info pass. Every redirect target is checked
 * again here.
 */
static URL checkedUrl(String value) throws IOException { URL url = new URL(value); String scheme = url.getProtocol();
    if (!(scheme.equals("http") || scheme.equals("https")) || url.getHost().isEmpty() || url.getUserInfo() != null) throw new IOException("Invalid download URL");
    return url;
}
synchronized static boolean begin(String relative, String value, boolean motd) {
    // Any running transfer is cancelled even if the new request is then rejected. An absolute path
    // is accepted only if it still resolves inside root.
    cancel(); try { if (root == null) return false; File target = new File(relative); if (!target.isAbsolute()) target = new File(root, relative);
        // Canonicalising resolves ".." and symlinks before the containment check. Root itself is
        // refused as a target.
        File canonical = target.getCanonicalFile(); if (!CompatIO.within(root, canonical) || canonical.equals(root)) return false;
        String canonicalRelative = CompatIO.relative(root, canonical).replace(File.separatorChar, '/');
        // Only the motd file or mod/usermap archives may be written.
        if (motd) { if (!canonicalRelative.equals("motd.txt") && !canonicalRelative.equals("motd.txt.tmp")) return false; }
        else if (!canonicalRelative.matches("(?:mods/[A-Za-z0-9_-]+|usermaps/[A-Za-z0-9_-]+)/[A-Za-z0-9_.-]+\\.(?:iwd|ff)(?:\\.tmp)?")) return false;
        current = new Transfer(canonical, checkedUrl(value), motd); lastMotd = motd;
        // The lambda captures this Transfer in a local, so the worker keeps its own object after
        // current is replaced.
        Transfer active = current; Thread thread = new Thread(() -> run(active), "COD4-HTTP"); thread.setDaemon(true); thread.start(); return true;
    } catch (Exception error) { System.err.println("HTTP_BEGIN_FAILED " + error); return false; }
}
private static void run(Transfer transfer) { File temporary = null; HttpURLConnection connection = null;
    try { File parent = transfer.destination.getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create download directory");
        // The temporary file sits in the destination's own directory, so the final move stays on
        // one filesystem and can be atomic.
        temporary = File.createTempFile(".cod4-download-", ".part", parent); URL url = transfer.url;
        // At most five redirects are followed; a redirect response while redirects is 5 throws.
        for (int redirects = 0; redirects <= 5; ++redirects) {
            // Publishing the connection lets cancel disconnect it and unblock a pending read.
            if (transfer.cancelled) return; connection = (HttpURLConnection) url.openConnection(); transfer.connection = connection;
            connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "CoD4 MP"); connection.setRequestProperty("Accept-Encoding", "identity");
            int code = connection.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) { String location = connection.getHeaderField("Location");
                connection.disconnect(); if (location == null || redirects == 5) throw new IOException("Too many or invalid redirects"); url = checkedUrl(new URL(url, location).toString()); continue; }
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code); transfer.expected = connection.getContentLengthLong();
            // The header length is checked up front. The byte count is checked again while
            // streaming, because the header can be absent.
            long limit = transfer.motd ? 1048576 : LIMIT; if (transfer.expected > limit) throw new IOException("Asset exceeds size limit");
            try (InputStream input = new BufferedInputStream(connection.getInputStream(), 262144);
                    FileOutputStream output = new FileOutputStream(temporary)) { byte[] buffer = new byte[262144];
                for (int count; !transfer.cancelled && (count = input.read(buffer)) != -1;) { if (transfer.received + count > limit) throw new IOException("Asset exceeds size limit");
                    output.write(buffer, 0, count); transfer.received += count; }
                // When a length was announced, any shortfall counts as failure rather than
                // completion.
                if (transfer.cancelled) return; if (transfer.expected >= 0 && transfer.received != transfer.expected) throw new IOException("Truncated asset");
                // The sync flushes the data to disk before the rename makes the file visible.
                output.getFD().sync(); }
            // Holding the class lock stops begin or cancel from replacing current between this
            // check and the move, so a stale transfer never overwrites the destination.
            synchronized (AssetDownload.class) { if (transfer.cancelled || current != transfer) return;
                CompatIO.move(temporary, transfer.destination, CompatIO.REPLACE_EXISTING, CompatIO.ATOMIC_MOVE);
                transfer.state = 1; System.err.println("HTTP_COMPLETE bytes=" + transfer.received + " awaiting engine checksum"); return; } }
    } catch (Exception error) { if (!transfer.cancelled) { transfer.state = 2; System.err.println("HTTP_FAILED " + error); } }
    finally { if (connection != null) connection.disconnect(); if (temporary != null) temporary.delete(); }
}
/**
 * Returns 2 when nothing is active. A nonzero state clears current, so a finished download reports
 * 1 once and 2 on later polls.
 */
synchronized static int poll() { Transfer transfer = current; if (transfer == null) return 2;
    int state = transfer.state; if (state != 0) current = null; return state; }
/**
 * A cancelled worker returns without setting state, and its finally block removes the temporary
 * file.
 */
synchronized static void cancel() { Transfer transfer = current; current = null; if (transfer != null) { transfer.cancelled = true;
        if (transfer.connection != null) transfer.connection.disconnect(); } }
/**
 * isMotd reports the last transfer begun, even after poll has cleared current.
 */
synchronized static boolean inProgress() { return current != null; } synchronized static boolean isMotd() { return lastMotd; }
synchronized static long received() { return current == null ? 0 : current.received; } synchronized static long expected() { return current == null ? 0 : current.expected; }
}
