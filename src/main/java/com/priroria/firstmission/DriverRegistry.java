/*
 * Manages driver packages stored as directories named driver-* under root/gpu-drivers. scan turns
 * each directory into an Entry by running integrity checks on the library, reading merged metadata
 * and applying compatibility rules from DriverResolver. Probe results are stored under a hash of
 * the device and the package files, so changing either one invalidates earlier results. Each
 * launch mode has a pending marker and a last-good record: begin writes the marker, healthy turns
 * it into the last-good record, and recover treats a leftover marker as an interrupted launch.
 */
package com.priroria.firstmission;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class DriverRegistry {
    /**
     * A null reason means the package is usable. passed is true only when reason is null and a
     * saved probe still matches the current identity.
     */
    static final class Entry {
        final File directory;
        final String name;
        final String reason;
        final JSONObject meta;
        final boolean passed;
        Entry(File d, String n, String r, JSONObject m, boolean p) {
            directory = d; name = n; reason = r; meta = m; passed = p;
        }
    }
    static final String PANVK_TAG = "g615-v11-csf-v0.1.0-beta.18-rc1";
    static final String PANVK_FILE = "PanVK-Kbase-Android-g615-v11-csf-v0.1.0-beta.18-rc1-5a07217f.adpkg.zip";
    static final String PANVK_SHA =
            "50f1e096d9521c3c1c63ed8e8248dc6459e7fcb30b2fc2207c52dadf63e7ba9a";
    static final String PANVK_URL =
            "https://github.com/example-org/panvk-kbase-android/releases/download/" +
                    PANVK_TAG + "/" + PANVK_FILE;

    /**
     * A missing drivers directory gives an empty list. Sorting by file name keeps the order
     * stable. A later failure message replaces an earlier one: the integrity result, then the path
     * check, then the metadata read. incompatibility runs only if none of these set a reason.
     */
    static List<Entry> scan(File root) {
        List<Entry> entries = new ArrayList<>();
        File drivers = new File(root, "gpu-drivers");
        File[] dirs = drivers.listFiles(file -> file.isDirectory() && file.getName().startsWith("driver-"));
        if (dirs == null) return entries;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            JSONObject meta = new JSONObject();
            String name = dir.getName();
            String reason = integrity(dir);
            try {
                // Comparing canonical parents rejects a directory that resolves outside
                // gpu-drivers, for example through a symbolic link.
                if (!dir.getCanonicalFile().getParentFile().equals(drivers.getCanonicalFile()))
                    reason = L.t("驱动包路径重复或越界。");
            } catch (Exception e) { reason = L.t("驱动包路径重复或越界。"); }
            try {
                meta = metadata(dir);
                // If metadata succeeds but display-name.txt can't be read, the entry keeps the
                // directory name and the parsed metadata. If metadata fails, meta stays empty.
                name = new String(CompatIO.readAllBytes(new File(dir, "display-name.txt")), StandardCharsets.UTF_8);
            } catch (Exception e) { reason = L.t("驱动包信息无法读取。"); }
            if (reason == null) reason = incompatibility(dir);
            entries.add(new Entry(dir, name, reason, meta, reason == null && passed(dir)));
        }
        return entries;
    }
    /**
     * Returns false for a path outside gpu-drivers, for a name without the driver- prefix, for the
     * selected driver when protectSelected is set, or for a driver named in either pending marker.
     * Any exception also gives false.
     */
    static boolean removable(File root, File driver, String selected, boolean protectSelected) {
        try {
            File parent = new File(root, "gpu-drivers").getCanonicalFile();
            File target = driver.getCanonicalFile();
            if (!target.getParentFile().equals(parent) || !target.getName().startsWith("driver-"))
                return false;
            if (protectSelected && target.getName().equals(selected)) return false;
            for (boolean mp : new boolean[] {false, true}) {
                if (marker(root, mp).isFile()) {
                    JSONObject pending = new JSONObject(new String(
                            CompatIO.readAllBytes(marker(root, mp)), StandardCharsets.UTF_8));
                    if (target.getName().equals(pending.optString("driver"))) return false;
                }
            }
            return true;
        } catch (Exception ignored) { return false; }
    }
    /**
     * After removal, any last-good record of either mode that names this driver is deleted, so
     * recover never restores it.
     */
    static void delete(File root, File driver, String selected, boolean protectSelected) throws Exception {
        if (!removable(root, driver, selected, protectSelected))
            throw new IOException(L.t("请先切回系统驱动，再删除当前驱动。"));
        DriverPackage.remove(driver);
        if (driver.exists()) throw new IOException(L.t("删除驱动失败。"));
        for (boolean mp : new boolean[] {false, true}) {
            File last = lastGood(root, mp);
            if (last.isFile()) {
                try {
                    JSONObject saved = new JSONObject(new String(
                            CompatIO.readAllBytes(last), StandardCharsets.UTF_8));
                    if (driver.getName().equals(saved.optString("driver"))) last.delete();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Returns null if the package passes, otherwise a localized reason. Any exception, including a
     * library shorter than 20 bytes that makes readFully fail, gives the generic read-failure
     * message. The library must be between 64 bytes and 64 MiB.
     */
    static String integrity(File driver) {
        try {
            String library = DriverPackage.library(driver);
            // Only a plain file name ending in .so is accepted, so the library name can't contain
            // a path separator.
            if (!library.matches("[A-Za-z0-9_.-]+\\.so"))
                return L.t("驱动库名称无效。");
            File file = new File(driver, library);
            if (!file.isFile() || file.length() < 64 || file.length() > 64 * 1024 * 1024)
                return L.t("驱动包缺少所需的驱动库。");
            if (!file.getCanonicalFile().getParentFile().equals(driver.getCanonicalFile()))
                return L.t("驱动包路径重复或越界。");
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                byte[] elf = new byte[20];
                input.readFully(elf);
                // 64-bit little-endian ELF shared object for AArch64
                if (elf[0] != 0x7f || elf[1] != 'E' || elf[2] != 'L' || elf[3] != 'F' ||
                        elf[4] != 2 || elf[5] != 1 || elf[16] != 3 || elf[17] != 0 ||
                        (elf[18] & 0xff) != 183 || elf[19] != 0)
                    return L.t("请选择Android ARM64驱动。");
            }
            DriverPackage.requireAndroidBionic(file);
            File info = new File(driver, "install-info.json");
            // The hash is checked only if install-info.json exists. A missing librarySha256 key
            // gives an empty string, which never equals a hex digest.
            if (info.isFile() && !digest(file).equals(new JSONObject(new String(
                    CompatIO.readAllBytes(info), StandardCharsets.UTF_8)).optString("librarySha256")))
                return L.t("驱动文件完整性校验失败。");
            return null;
        } catch (Exception e) {
            return L.t("驱动包信息无法读取。");
        }
    }

    /**
     * meta.json is read in preference to metadata.json. When catalog-match.json exists, it must
     * name the current library's SHA-256, or this throws. Its listed keys then override the
     * metadata. minApi becomes the larger of the two values, each defaulting to 24: 26 and 30 give
     * 30, and both missing give 24.
     */
    static JSONObject metadata(File driver) throws Exception {
        File rich = new File(driver, "meta.json");
        if (!rich.isFile()) rich = new File(driver, "metadata.json");
        JSONObject result = new JSONObject(new String(CompatIO.readAllBytes(rich), StandardCharsets.UTF_8));
        File catalog = new File(driver, "catalog-match.json");
        if (catalog.isFile()) {
            JSONObject match = new JSONObject(new String(CompatIO.readAllBytes(catalog), StandardCharsets.UTF_8));
            if (!digest(new File(driver, DriverPackage.library(driver)))
                    .equals(match.optString("matchedLibrarySha256")))
                throw new IOException("Catalog/library identity mismatch");
            for (String key : new String[] {"source", "gpuModels", "panvkFrontend", "tag", "sha256"})
                if (match.has(key)) result.put(key, match.get(key));
            result.put("minApi", Math.max(result.optInt("minApi", 24), match.optInt("minApi", 24)));
        }
        return result;
    }

    /**
     * The checks are substring tests on the combined lowercase text and run in order, so the first
     * family that matches is returned.
     */
    static String family(JSONObject metadata) {
        String text = (metadata.optString("backend") + " " + metadata.optString("name") + " " +
                metadata.optString("libraryName")).toLowerCase(Locale.ROOT);
        if (text.contains("turnip") || text.contains("freedreno")) return "Turnip";
        if (text.contains("panvk") || text.contains("panfrost")) return "PanVK";
        if (text.contains("radv") || text.contains("radeon")) return "RADV/Xclipse";
        if (text.contains("powervr") || text.contains("pvr")) return "PowerVR";
        if (text.contains("swiftshader")) return "SwiftShader";
        return "Unknown";
    }

    static String probeIncompatibility(File driver) { return compatibility(driver, false); }
    static String incompatibility(File driver) { return compatibility(driver, true); }

    /**
     * A probe calls this with requireReady false, and normal use calls it with true. The last
     * argument is always the opposite of requireReady.
     */
    static String compatibility(File driver, boolean requireReady) {
        if (!AngleCompatibility.available(Build.VERSION.SDK_INT)) return L.t(
                "本版Vulkan/ANGLE需要Android 11或更高版本；当前系统使用OpenGL ES。");
        try {
            String failure = integrity(driver);
            if (failure != null) return failure;
            return DriverResolver.compatibility(metadata(driver),
                    DriverDevice.read(DriverDevice.root(driver)), Build.VERSION.SDK_INT,
                    requireReady, !requireReady);
        } catch (Exception e) { return L.t("驱动包信息无法读取。"); }
    }

    static String trialIncompatibility(File driver) {
        try {
            String failure = integrity(driver);
            if (failure != null) return failure;
            return DriverResolver.trialIncompatibility(metadata(driver),
                    DriverDevice.read(DriverDevice.root(driver)), Build.VERSION.SDK_INT);
        } catch (Exception e) { return L.t("驱动包信息无法读取。"); }
    }

    /**
     * A driver that has not passed may run only as a trial whose identity still matches the
     * current one and that has no trial incompatibility. A null trialIdentity throws inside the
     * try and gives false.
     */
    static boolean canRun(File driver, String trialIdentity) {
        if (passed(driver)) return true;
        try {
            return !trialIdentity.isEmpty() && trialIdentity.equals(identity(driver)) &&
                    trialIncompatibility(driver) == null;
        } catch (Exception e) { return false; }
    }

    /**
     * Returns the SHA-256 as 64 lowercase hex characters, reading the file in 64 KiB blocks.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; )
                digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        for (byte b : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }

    /**
     * The fields are joined with "|" before hashing. Changing the build fingerprint, SDK level,
     * SoC, device identity, library bytes, metadata bytes or the catalog match file changes the
     * result.
     */
    static String identity(File driver) throws Exception {
        String source = Build.FINGERPRINT + "|" + Build.VERSION.SDK_INT + "|" +
                AndroidCompat.soc() + "|ANGLE-054-r6-wsi|" + DriverDevice.identity(driver) +
                "|" + digest(new File(driver, DriverPackage.library(driver))) + "|" +
                digest(new File(driver, new File(driver, "meta.json").isFile() ?
                        "meta.json" : "metadata.json"));
        File catalogMatch = new File(driver, "catalog-match.json");
        if (catalogMatch.isFile()) source += "|" + digest(catalogMatch);
        return sha(source);
    }
    static String sha(String text) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder result = new StringBuilder();
        for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8)))
            result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }
    /**
     * The file name includes the identity, so results for an old identity stay on disk but are no
     * longer read.
     */
    static File probeFile(File driver) throws Exception {
        return new File(driver, "probe-" + identity(driver) + ".json");
    }
    /**
     * The saved result must report passed, its stored identity must equal the current one, and the
     * probe-level compatibility check must still succeed.
     */
    static boolean probePassed(File driver) {
        try {
            JSONObject saved = new JSONObject(new String(
                    CompatIO.readAllBytes(probeFile(driver)), StandardCharsets.UTF_8));
            return saved.optBoolean("passed", false) &&
                    identity(driver).equals(saved.optString("identity")) &&
                    probeIncompatibility(driver) == null;
        } catch (Exception e) { return false; }
    }
    static boolean passed(File driver) {
        return probePassed(driver) && incompatibility(driver) == null;
    }
    /**
     * A missing or unreadable probe file is reported as waiting for a probe, not as a failure.
     */
    static String probeStatus(File driver) {
        try {
            JSONObject saved = new JSONObject(new String(
                    CompatIO.readAllBytes(probeFile(driver)), StandardCharsets.UTF_8));
            if (!identity(driver).equals(saved.optString("identity")))
                return L.t("设备或驱动已变化，需要重新探测");
            if (saved.optBoolean("passed")) return L.t("探测通过");
            if (saved.optString("stage").equals("pending")) return L.t("待探测");
            return L.t("探测失败") + " · " + saved.optString("stage", "unknown") +
                    " · " + saved.optString("reason", L.t("未知原因"));
        } catch (Exception e) { return L.t("待探测"); }
    }
    static File lastGood(File root, boolean multiplayer) {
        return new File(root, multiplayer ? "driver-mp-last-good.json" : "driver-sp-last-good.json");
    }
    /**
     * Returns null if the record is missing, if the driver no longer passes, or if its identity
     * has changed since the record was saved.
     */
    static File validLastGood(File root, boolean multiplayer) {
        try {
            JSONObject saved = new JSONObject(new String(
                    CompatIO.readAllBytes(lastGood(root, multiplayer)), StandardCharsets.UTF_8));
            File driver = new File(new File(root, "gpu-drivers"), saved.getString("driver"));
            if (passed(driver) && identity(driver).equals(saved.getString("identity")))
                return driver;
        } catch (Exception ignored) {}
        return null;
    }
    /**
     * The result is written to a temporary file and then moved atomically, so readers see either
     * the old probe file or the complete new one. A result that isn't a JSON object throws before
     * anything is written.
     */
    static void probeResult(File driver, String result) throws Exception {
        JSONObject saved = new JSONObject(result);
        saved.put("fingerprint", Build.FINGERPRINT);
        saved.put("identity", identity(driver));
        File target = probeFile(driver);
        File temporary = new File(driver, "probe.tmp");
        CompatIO.write(temporary, saved.toString(2).getBytes(StandardCharsets.UTF_8));
        CompatIO.move(temporary, target, CompatIO.ATOMIC_MOVE, CompatIO.REPLACE_EXISTING);
    }

    static File marker(File root, boolean multiplayer) {
        return new File(root, multiplayer ? "driver-mp.pending" : "driver-sp.pending");
    }
    /**
     * This is called before a launch that uses the driver. If the marker is still present at the
     * next start, recover treats the launch as interrupted.
     */
    static void begin(File root, File driver, boolean multiplayer) throws Exception {
        JSONObject pending = new JSONObject();
        pending.put("driver", driver.getName());
        pending.put("identity", identity(driver));
        CompatIO.write(marker(root, multiplayer), pending.toString().getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Does nothing if there is no marker. The last-good record is written before the marker is
     * deleted, so a crash in between leaves the marker for recover and no half-written record.
     */
    static void healthy(File root, boolean multiplayer) throws Exception {
        File pending = marker(root, multiplayer);
        if (!pending.isFile()) return;
        JSONObject proven = new JSONObject(new String(CompatIO.readAllBytes(pending), StandardCharsets.UTF_8));
        proven.put("stableGameplay", true);
        proven.put("at", System.currentTimeMillis());
        File target = lastGood(root, multiplayer);
        File temporary = new File(root, "driver-last-good.tmp");
        CompatIO.write(temporary, proven.toString().getBytes(StandardCharsets.UTF_8));
        CompatIO.move(temporary, target, CompatIO.REPLACE_EXISTING, CompatIO.ATOMIC_MOVE);
        pending.delete();
    }
    /**
     * For each leftover marker, this saves a failed probe so passed() returns false, deletes the
     * marker even when an error occurs, and asks for a renderer retry. The preferences then point
     * to the single-player last-good driver, else the multiplayer one, else custom GPU is turned
     * off. Returns true if any marker was found.
     */
    static boolean recover(MainActivity activity) {
        boolean recovered = false;
        for (boolean multiplayer : new boolean[] {false, true}) {
            File pending = marker(activity.getFilesDir(), multiplayer);
            if (!pending.isFile()) continue;
            recovered = true;
            try {
                JSONObject marker = new JSONObject(new String(
                        CompatIO.readAllBytes(pending), StandardCharsets.UTF_8));
                File driver = new File(new File(activity.getFilesDir(), "gpu-drivers"),
                        marker.getString("driver"));
                JSONObject failure = new JSONObject();
                failure.put("passed", false);
                failure.put("reason", "Previous custom-driver initialization was interrupted; probe again.");
                // This replaces the probe file for the current identity, so the driver must be
                // probed again before it is used.
                probeResult(driver, failure.toString());
                pending.delete();
                RendererRecovery.retry(activity.getFilesDir(), multiplayer);
            } catch (Exception e) { pending.delete(); }
        }
        if (recovered) {
            // The trial identity is cleared, so canRun no longer lets a driver that has not passed
            // start as a trial.
            activity.prefs().edit().remove("driver_trial_identity").commit();
            File saved = validLastGood(activity.getFilesDir(), false);
            if (saved == null) saved = validLastGood(activity.getFilesDir(), true);
            if (saved != null) try {
                activity.prefs().edit()
                        .putString("driver_directory", saved.getName())
                        .putString("driver_label", new String(CompatIO.readAllBytes(
                                new File(saved, "display-name.txt")), StandardCharsets.UTF_8))
                        .putBoolean("custom_gpu", true)
                        .commit();
            } catch (Exception e) { activity.prefs().edit().putBoolean("custom_gpu", false).commit(); }
            else activity.prefs().edit().putBoolean("custom_gpu", false).commit();
        }
        return recovered;
    }
}
