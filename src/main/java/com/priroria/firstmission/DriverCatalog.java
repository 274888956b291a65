/*
 * Builds the list of downloadable driver packages and installs a chosen one. entries merges a
 * hard-coded pinned entry with the JSON cache that refresh writes from the GitHub releases API of
 * each listed repository. download fetches an entry's URL, checks size, length and SHA-256, and
 * then hands the file to DriverBundles.installVerified. Both network paths use open, which follows
 * redirects by hand so that upstream checks every hop. Without a cache file, entries holds only
 * the pinned entry.
 */
package com.priroria.firstmission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverCatalog {
    /**
     * The pinned entry's source is index 0, so reordering this array changes what pinned reports.
     */
    static final String[] REPOSITORIES = {
        "sample-owner-one/panvk-kbase-android",
        "sample-owner-two/mesa-turnip-android-driver",
        "sample-owner-three/radv-xclipse",
        "sample-owner-three/mali-panvk"
    };
    /**
     * 2L << 20 is 2,097,152 bytes (2 MiB), the cap on each releases API response passed to read.
     */
    private static final long MAX_METADATA = 2L << 20;
    /**
     * 64L << 20 is 64 MiB, applied both to the asset size listed by refresh and to the bytes
     * actually received in download.
     */
    private static final long MAX_PACKAGE = 64L << 20;

    /**
     * Fixed entry carrying its own expected digest, listed first by entries whether or not a cache
     * exists.
     */
    static JSONObject pinned() throws Exception {
        JSONObject entry = new JSONObject();
        entry.put("name", "PanVK Kbase G615 beta18 RC1");
        entry.put("url",
            "https://github.com/sample-owner-one/panvk-kbase-android/releases/download/"
                + "g615-v11-csf-v0.1.0-beta.18-rc1/"
                + "PanVK-Kbase-Android-g615-v11-csf-v0.1.0-beta.18-rc1-5a07217f.adpkg.zip");
        entry.put("sha256", "50f1e096d9521c3c1c63ed8e8248dc6459e7fcb30b2fc2207c52dadf63e7ba9a");
        entry.put("minApi", 35);
        entry.put("family", "PanVK");
        entry.put("experimental", true);
        entry.put("source", REPOSITORIES[0]);
        return entry;
    }
    static File cache(File root) { return new File(root, "driver-catalog.json"); }

    /**
     * Any failure, such as a malformed cache or a missing "entries" key, stops the merge and
     * returns whatever was collected so far, which is at least the pinned entry.
     */
    static JSONArray entries(File root) {
        JSONArray entries = new JSONArray();
        try {
            JSONObject builtIn = pinned();
            entries.put(builtIn);
            if (cache(root).isFile()) {
                JSONArray cached = new JSONObject(
                    new String(CompatIO.readAllBytes(cache(root)), StandardCharsets.UTF_8)
                ).getJSONArray("entries");
                for (int i = 0; i < cached.length(); i++) {
                    JSONObject entry = cached.getJSONObject(i);
                    // Duplicates are removed only against the pinned URL; repeated URLs inside the
                    // cache are all kept.
                    if (!entry.optString("url").equals(builtIn.optString("url"))) entries.put(entry);
                }
            }
        } catch (Exception ignored) {}
        return entries;
    }

    /**
     * Rejects plain HTTP and URLs with embedded user info before comparing the lower-cased host
     * against four exact names, so subdomains of these hosts do not match.
     */
    static boolean upstream(URL url) {
        if (!url.getProtocol().equals("https") || url.getUserInfo() != null) return false;
        String host = url.getHost().toLowerCase(Locale.ROOT);
        return host.equals("api.github.com") || host.equals("github.com")
            || host.equals("release-assets.githubusercontent.com")
            || host.equals("objects.githubusercontent.com");
    }

    static HttpURLConnection open(URL url) throws Exception {
        // Six attempts allow at most five redirects; the sixth response must be 200.
        for (int redirects = 0; redirects < 6; redirects++) {
            if (!upstream(url)) throw new IOException("Untrusted driver host");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            // Redirects are followed manually so each Location target passes through upstream at
            // the top of the loop.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "COD4-Android-0.5.9-r2");
            // Asks for an unencoded body, so the Content-Length that download compares counts the
            // same bytes it reads.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("Missing redirect");
                url = new URL(url, location);
                continue;
            }
            if (status != 200) { connection.disconnect(); throw new IOException("HTTP " + status); }
            return connection;
        }
        throw new IOException("Too many redirects");
    }

    static byte[] read(InputStream input, long limit) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65_536];
            int count;
            while ((count = source.read(buffer)) != -1) {
                // Checked before writing, so the buffer never holds more than limit bytes; a body
                // of exactly limit bytes is accepted.
                if (output.size() + count > limit) throw new IOException("Download exceeds size limit");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    static String refresh(File root) throws Exception {
        JSONArray entries = new JSONArray();
        StringBuilder status = new StringBuilder();
        boolean any = false;
        for (String repository : REPOSITORIES) {
            try {
                HttpURLConnection connection = open(new URL("https://api.github.com/repos/"
                    + repository + "/releases?per_page=4"));
                JSONArray releases;
                // The connection is closed even if reading or parsing fails, and that failure is
                // recorded in status by the outer catch.
                try { releases = new JSONArray(new String(read(connection.getInputStream(), MAX_METADATA), StandardCharsets.UTF_8)); }
                finally { connection.disconnect(); }
                // Any repository whose release metadata was fetched counts as a successful refresh.
                any = true;
                status.append(repository).append(": ").append(releases.length()).append(" releases\n");
                for (int r = 0; r < releases.length(); r++) {
                    JSONObject release = releases.getJSONObject(r);
                    JSONArray assets = release.getJSONArray("assets");
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject asset = assets.getJSONObject(i);
                        String name = asset.getString("name");
                        // A missing size defaults to 0 and passes; oversized packages are caught
                        // again during download.
                        if (!name.toLowerCase(Locale.ROOT).endsWith(".zip")
                            || asset.optLong("size", 0) > MAX_PACKAGE) continue;
                        String url = asset.getString("browser_download_url");
                        // Keeps only assets served from this same repository's release-download
                        // path.
                        if (!url.startsWith("https://github.com/" + repository + "/releases/download/")) continue;
                        JSONObject entry = new JSONObject();
                        entry.put("name", name);
                        entry.put("url", url);
                        String digest = asset.optString("digest", "");
                        // A digest such as "sha256:<hex>" loses its seven-character prefix; any
                        // other form leaves an empty hash, which download rejects.
                        entry.put("sha256", digest.startsWith("sha256:") ? digest.substring(7) : "");
                        entry.put("source", repository);
                        entry.put("tag", release.getString("tag_name"));
                        entry.put("experimental", release.optBoolean("prerelease", false));
                        // Order matters: "sample-owner-three/mali-panvk" matches neither earlier
                        // test and gets 28, and its family falls through to "PanVK".
                        entry.put("minApi", repository.contains("panvk-kbase") ? 35
                            : repository.contains("radv-xclipse") ? 34
                            : repository.contains("mali-panvk") ? 28 : 26);
                        entry.put("family", repository.contains("turnip") ? "Turnip"
                            : repository.contains("radv") ? "RADV/Xclipse" : "PanVK");
                        if (repository.contains("turnip")) entry.put("libraryName", "libvulkan_freedreno.so");
                        // Assets whose names contain EMULATOR in any letter case are dropped after
                        // the entry is built.
                        if (!name.toUpperCase(Locale.ROOT).contains("EMULATOR")) entries.put(entry);
                    }
                }
            } catch (Exception error) {
                status.append(repository).append(": ").append(error.getMessage()).append("\n");
            }
        }
        // If every repository failed, the old cache stays untouched and the per-repository
        // messages become the error.
        if (!any) throw new IOException(status.toString());
        // Keep cached entries of repositories whose release metadata could not be fetched this time.
        JSONArray preserved = entries(root);
        for (int i = 0; i < preserved.length(); i++) {
            JSONObject candidate = preserved.getJSONObject(i);
            String source = candidate.optString("source");
            // A candidate is kept only when its source appears in status followed by an error
            // message rather than by a release count. This also keeps the pinned entry when
            // repository 0 failed.
            if (status.toString().contains(source + ": ")
                && !status.toString().contains(source + ": 4 releases")
                && !status.toString().matches("(?s).*" + Pattern.quote(source)
                    + ": [0-9]+ releases.*")) entries.put(candidate);
        }
        JSONObject cache = new JSONObject();
        cache.put("schema", 1);
        cache.put("checkedAt", System.currentTimeMillis());
        cache.put("trust", "Upstream GitHub HTTPS release metadata; not an Ed25519-signed publisher catalog");
        cache.put("entries", entries);
        cache.put("status", status.toString());
        // Writing to a temporary file and then atomically replacing the cache means entries never
        // reads a half-written file.
        File temporary = new File(root, "driver-catalog.tmp");
        CompatIO.write(temporary, cache.toString(2).getBytes(StandardCharsets.UTF_8));
        CompatIO.move(temporary, cache(root), CompatIO.REPLACE_EXISTING, CompatIO.ATOMIC_MOVE);
        return status.toString();
    }

    static String download(JSONObject entry, File filesRoot, int activeApi) throws Exception {
        String expected = entry.getString("sha256");
        // Only 64 lowercase hex characters are accepted, so an uppercase or empty hash blocks
        // online install.
        if (!expected.matches("[0-9a-f]{64}")) throw new IOException(L.t("上游未提供SHA-256，此候选不能在线安装。"));
        // Entries without minApi are treated as requiring API 24.
        if (entry.optInt("minApi", 24) > activeApi) throw new IOException(L.t("此驱动需要更高的Android版本。"));
        // Entries marked ed25519 are opened through SignedDriverCatalog.open instead of this
        // class's host-checked open.
        HttpURLConnection connection = entry.optString("trust").equals("ed25519")
            ? SignedDriverCatalog.open(new URL(entry.getString("url")))
            : open(new URL(entry.getString("url")));
        File temporary;
        // The finally block below is not yet active here, so the connection is closed explicitly
        // when temp-file creation fails.
        try { temporary = File.createTempFile("driver-download-", ".zip", filesRoot); }
        catch (IOException failure) { connection.disconnect(); throw failure; }
        try {
            long declared = connection.getContentLengthLong();
            // An unknown length is reported as -1 and passes; the running count below still
            // enforces the cap.
            if (declared > MAX_PACKAGE) throw new IOException("Package too large");
            long count = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    count += read;
                    if (count > MAX_PACKAGE) throw new IOException("Package too large");
                    output.write(buffer, 0, read);
                }
                // The data is flushed to storage before the file is hashed and installed.
                output.getFD().sync();
            }
            // A short read is detected only when the server declared a length.
            if (declared >= 0 && count != declared) throw new IOException("Truncated package");
            if (!DriverRegistry.digest(temporary).equals(expected)) throw new IOException("SHA-256 mismatch");
            // The temporary file is deleted after installVerified returns or throws, as well as on
            // every earlier failure.
            return DriverBundles.installVerified(temporary, entry, filesRoot, activeApi);
        } finally { connection.disconnect(); temporary.delete(); }
    }
}
