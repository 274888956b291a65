/*
 * Checks the driver rules underneath those flows by calling static helpers directly on temporary
 * directories. Covered are DriverPackage's zip and ELF checks, its content-derived install id and
 * ANGLE loader-name binding; DriverRegistry identity, probe results, trial markers, last-good
 * records and recovery; the compatibility and auto-install decisions of DriverResolver and
 * DriverAutoPolicy; and RendererRecovery's crash bookkeeping. root writes a device capture for an
 * Adreno 740 with a KGSL node, so rules that need device facts have them. Each refusal is matched
 * to its exact failure code or message text.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {
    /**
     * META declares the turnip backend and the library name, and ANDROID is an ELF needing
     * libvulkan.so, so the pair forms a package that install accepts.
     */
    static final byte[] META = "{\"name\":\"Turnip\",\"libraryName\":\"libvulkan_freedreno.so\",\"backend\":\"turnip\"}".getBytes(StandardCharsets.UTF_8);
    static final byte[] ANDROID = DriverJobsTest.elf("libvulkan.so");

    /**
     * Each call makes a new temporary directory, so tests do not share installs; Build.FINGERPRINT
     * ties the capture to the running build.
     */
    static File root() throws Exception {
        File files = Files.createTempDirectory("files").toFile();
        // The facts a capture on an Adreno 740 device records.
        Host.write(DriverDevice.file(files), new JSONObject().put("gpu", "Adreno (TM) 740").put("kgslNode", true)
            .put("fingerprint", Build.FINGERPRINT).toString().getBytes(StandardCharsets.UTF_8));
        return files;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // b & 0xff keeps negative bytes from sign-extending, so byte -128 prints as 80 rather than
        // a long run of f digits.
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    static String install(File files, byte[] zip) throws Exception {
        // 35 is the API level the package is checked against; the minApi 99 case below exceeds it.
        return DriverPackage.install(new ByteArrayInputStream(zip), new File(files, "gpu-drivers"), 35);
    }

    static void refused(File files, byte[] zip, String code) throws Exception {
        // fail(code) is reached only if install returns normally; otherwise failureCode must map
        // the exception to the expected code.
        try { install(files, zip); fail(code); }
        catch (DriverPackage.ImportException expected) { assertEquals(code, DriverPackage.failureCode(expected)); }
    }

    @Test public void packageChecksZipLayoutAndElf() throws Exception {
        File files = root();
        refused(files, new byte[0], "DRIVER_IMPORT_FILE_EMPTY");
        refused(files, "not a zip at all".getBytes(StandardCharsets.US_ASCII), "DRIVER_IMPORT_NOT_ZIP");
        byte[] good = Host.zip("meta.json", META, "libvulkan_freedreno.so", ANDROID);
        // Dropping the last 10 bytes cuts into the zip's end-of-central-directory record, so the
        // data is still recognised as a zip but reported as corrupt rather than not-a-zip.
        byte[] cut = java.util.Arrays.copyOf(good, good.length - 10);
        refused(files, cut, "DRIVER_IMPORT_ZIP_CORRUPT");
        // Two meta.json files in different folders do not form a single package layout.
        refused(files, Host.zip("a/meta.json", META, "b/meta.json", META), "DRIVER_IMPORT_LAYOUT_INVALID");
        refused(files, Host.zip("meta.json", META), "DRIVER_IMPORT_LIBRARY_MISSING");
        // A libraryName that climbs out with ../ is a layout error, not an unsafe-zip error,
        // because it comes from the metadata rather than from an entry name.
        refused(files, Host.zip("meta.json", "{\"libraryName\":\"../x.so\"}".getBytes(StandardCharsets.UTF_8)), "DRIVER_IMPORT_LAYOUT_INVALID");
        refused(files, Host.zip("meta.json", "{\"libraryName\":\"l.so\",\"minApi\":99}".getBytes(StandardCharsets.UTF_8)), "DRIVER_IMPORT_API_UNSUPPORTED");
        byte[] x86 = ANDROID.clone();
        // 62 in the machine field marks a binary for another machine, which is refused as an ABI
        // mismatch.
        x86[18] = 62;
        refused(files, Host.zip("meta.json", META, "libvulkan_freedreno.so", x86), "DRIVER_IMPORT_ABI_UNSUPPORTED");
        // Needing the desktop Linux AArch64 dynamic linker is also refused on ABI grounds.
        refused(files, Host.zip("meta.json", META, "libvulkan_freedreno.so", DriverJobsTest.elf("ld-linux-aarch64.so.1")), "DRIVER_IMPORT_ABI_UNSUPPORTED");
        // Any extra entry besides meta.json and the library makes the zip unsafe, even a one-byte
        // text file.
        refused(files, Host.zip("meta.json", META, "libvulkan_freedreno.so", ANDROID, "display-name.txt", new byte[1]), "DRIVER_IMPORT_ZIP_UNSAFE");
        refused(files, Host.zip("x:y", META), "DRIVER_IMPORT_ZIP_UNSAFE");
        // After all these refusals, gpu-drivers holds nothing except entries whose names begin
        // with .install.
        assertEquals(0, new File(files, "gpu-drivers").list((dir, name) -> !name.startsWith(".install")).length);

        byte[] nested = Host.zip("pkg/meta.json", META, "pkg/libvulkan_freedreno.so", ANDROID);
        String id = install(files, nested);
        // The id is driver- plus the SHA-256 of the whole zip, so the same bytes always map to the
        // same directory; a single shared top folder (pkg/) is accepted.
        assertEquals("driver-" + sha256(nested), id);
        File driver = new File(files, "gpu-drivers/" + id);
        assertEquals("libvulkan_freedreno.so", DriverPackage.library(driver));
        // A fresh install reports no integrity finding.
        assertNull(DriverRegistry.integrity(driver));
        // Installing identical bytes again returns the same id rather than making a second copy.
        assertEquals(id, install(files, nested));
    }

    @Test public void angleIsBoundOnlyWithOneLoaderName() throws Exception {
        byte[] bound = DriverPackage.bindAngle("xxlibvulkan.so\0yy".getBytes(StandardCharsets.US_ASCII));
        // Only the single NUL-terminated libvulkan.so is replaced: 13 bytes become libc4vk.so plus
        // three NULs, also 13 bytes, so no other offset in the library shifts.
        assertEquals("xxlibc4vk.so\0\0\0yy", new String(bound, StandardCharsets.US_ASCII));
        // Refused inputs: no loader name, two occurrences, and libvulkan.so.1, where no NUL
        // follows the name.
        for (String bad : new String[] {"none", "libvulkan.so\0libvulkan.so\0", "libvulkan.so.1"}) {
            try { DriverPackage.bindAngle(bad.getBytes(StandardCharsets.US_ASCII)); fail(bad); }
            catch (java.io.IOException expected) { assertEquals(L.t("ANGLE驱动绑定失败。"), expected.getMessage()); }
        }
    }

    @Test public void registryIdentityTrialAndRecovery() throws Exception {
        MainActivity launcher = DriverJobsTest.launcher(false);
        File files = launcher.getFilesDir();
        // A real launcher supplies the preferences that recover needs, and the device capture is
        // copied into its files directory.
        Host.write(DriverDevice.file(files), Files.readAllBytes(DriverDevice.file(root()).toPath()));
        File driver = new File(files, "gpu-drivers/" + install(files, Host.zip("meta.json", META, "libvulkan_freedreno.so", ANDROID)));
        String identity = DriverRegistry.identity(driver);
        // canRun holds only when the given identity equals the driver's own; an empty or different
        // identity is refused.
        assertFalse(DriverRegistry.canRun(driver, ""));
        assertTrue(DriverRegistry.canRun(driver, identity));
        assertFalse(DriverRegistry.canRun(driver, "other"));
        assertEquals(L.t("待探测"), DriverRegistry.probeStatus(driver));
        DriverRegistry.probeResult(driver, "{\"passed\":true}");
        assertTrue(DriverRegistry.passed(driver));
        // Rewriting meta.json changes the identity, and the recorded pass no longer applies, so
        // the driver reads as not passed until probed again.
        Files.write(new File(driver, "meta.json").toPath(), "{\"name\":\"T\",\"libraryName\":\"libvulkan_freedreno.so\",\"backend\":\"turnip\",\"v\":2}".getBytes(StandardCharsets.UTF_8));
        assertNotEquals(identity, DriverRegistry.identity(driver));
        assertFalse(DriverRegistry.passed(driver));
        DriverRegistry.probeResult(driver, "{\"passed\":true}");

        // begin followed by healthy records this driver as the last good one for the false flag.
        DriverRegistry.begin(files, driver, false);
        DriverRegistry.healthy(files, false);
        assertEquals(driver, DriverRegistry.validLastGood(files, false));
        // With the driver's own name given as the third argument, removal is refused.
        assertFalse(DriverRegistry.removable(files, driver, driver.getName(), true));
        DriverRegistry.begin(files, driver, true);
        // After begin with true, removal is refused while that trial is pending.
        assertFalse(DriverRegistry.removable(files, driver, "", false));
        launcher.prefs().edit().putBoolean("custom_gpu", true).putString("driver_trial_identity", "x").commit();
        // Recovery finds the pending trial, deletes its marker, clears the pass flag, drops
        // driver_trial_identity and turns custom_gpu off.
        assertTrue(DriverRegistry.recover(launcher));
        assertFalse(DriverRegistry.marker(files, true).exists());
        assertFalse(DriverRegistry.passed(driver));
        assertFalse(launcher.prefs().contains("driver_trial_identity"));
        assertFalse(launcher.prefs().getBoolean("custom_gpu", true));
        // A second recovery returns false because nothing is left pending.
        assertFalse(DriverRegistry.recover(launcher));
        assertTrue(DriverRegistry.removable(files, driver, "", false));
        DriverRegistry.delete(files, driver, "", false);
        assertFalse(driver.exists());
        // Deleting the driver also removes the last-good record that pointed to it.
        assertFalse(DriverRegistry.lastGood(files, false).exists());
    }

    /**
     * A candidate that passes every auto-install rule for the Adreno 740 capture, with a 64-digit
     * lowercase checksum; the cases below change one field at a time.
     */
    static JSONObject turnip() throws Exception {
        return new JSONObject().put("source", "nihui/mesa-turnip-android-driver").put("sha256", "b".repeat(64))
            .put("url", "https://github.com/nihui/mesa-turnip-android-driver/releases/download/v1/mesa-turnip-android-1.zip");
    }

    @Test public void resolverAndPolicyRules() throws Exception {
        JSONObject adreno = new JSONObject().put("gpu", "Adreno (TM) 740").put("kgslNode", true);
        JSONObject item = new JSONObject().put("backend", "turnip").put("minApi", 26);
        // A null result means compatible; the true flag and API level 35 are the same in each call
        // here.
        assertNull(DriverResolver.incompatibility(item, adreno, 35, true));
        // A capture that lacks kgslNode gives the KGSL-unreachable reason, and an empty capture
        // asks for device facts first.
        assertEquals(L.t("KGSL内核节点不可访问。"), DriverResolver.incompatibility(item, new JSONObject().put("gpu", "Adreno 740"), 35, true));
        assertEquals(L.t("请先读取本设备GPU与内核信息。"), DriverResolver.incompatibility(item, new JSONObject(), 35, true));
        assertTrue(DriverResolver.incompatibility(item.put("minApi", 36), adreno, 35, true).startsWith(L.t("此驱动需要更高的Android版本。")));
        JSONObject mali = new JSONObject().put("gpu", "Mali-G720").put("maliNode", true);
        JSONObject panvk = new JSONObject().put("backend", "panvk").put("gpuModels", DriverAutoPolicy.models(DriverAutoPolicy.CSF));
        assertNull(DriverResolver.incompatibility(panvk, mali, 35, true));
        // G72 is not in the CSF model list, which gives a model mismatch here and a kernel
        // configuration mismatch from the trial check.
        assertEquals(L.t("此驱动包不匹配当前GPU型号。"), DriverResolver.incompatibility(panvk, new JSONObject().put("gpu", "Mali-G72").put("maliNode", true), 35, true));
        assertEquals(L.t("此PanVK内核配置不匹配当前GPU。"), DriverResolver.trialIncompatibility(panvk, new JSONObject().put("gpu", "Mali-G72").put("maliNode", true), 35));
        assertEquals(L.t("驱动与GPU系列不匹配。"), DriverResolver.incompatibility(panvk, adreno, 35, true));
        // Here the gpu name decides the result despite the vendorId, while a capture that has only
        // vendorId 0x13B5 still resolves to PanVK.
        assertEquals("Unknown", DriverResolver.gpuFamily(new JSONObject().put("gpu", "Maleoon 910").put("vendorId", 0x5143)));
        assertEquals("PanVK", DriverResolver.gpuFamily(new JSONObject().put("vendorId", 0x13B5)));
        assertTrue(DriverResolver.model("Mali-G72 MP3", "G72"));
        // model matches whole names only, so G72 is found in Mali-G72 MP3 but not in Mali-G720.
        assertFalse(DriverResolver.model("Mali-G720", "G72"));

        assertNull(DriverAutoPolicy.rejection(turnip(), adreno, 35));
        assertEquals("此Adreno型号不在Turnip自动匹配范围", DriverAutoPolicy.rejection(turnip(), new JSONObject().put("gpu", "Adreno 540").put("kgslNode", true), 35));
        assertEquals("发布来源不匹配", DriverAutoPolicy.rejection(turnip().put("url", "https://github.com/other/repo/releases/download/v1/mesa-turnip-android-1.zip"), adreno, 35));
        // An uppercase checksum counts as missing, so only the lowercase form is accepted.
        assertEquals("缺少发布包校验值", DriverAutoPolicy.rejection(turnip().put("sha256", "B".repeat(64)), adreno, 35));
        assertEquals("此发布包尚未配置自动安装规则", DriverAutoPolicy.rejection(turnip().put("asset", "other.zip"), adreno, 35));
        assertEquals("发布包信息不完整", DriverAutoPolicy.rejection(turnip().put("url", "not a url"), adreno, 35));
        // Normalising this release raises minApi from 33 to 35, sets the frontend and combines
        // both model lists.
        JSONObject rc = DriverAutoPolicy.normalized(new JSONObject().put("source", "zenithblue-oss/panvk-kbase-android")
            .put("tag", "panvk-kbase-v0.1.0-rc3").put("minApi", 33));
        assertEquals(35, rc.getInt("minApi"));
        assertEquals("universal-v9-v13", rc.getString("panvkFrontend"));
        assertEquals(DriverAutoPolicy.CSF.length + DriverAutoPolicy.JM.length, rc.getJSONArray("gpuModels").length());
        // rc10 does not count as rc3.
        assertFalse(DriverAutoPolicy.rc3("panvk-kbase-v0.1.0-rc10"));
        // A current time below the stored one allows a retry; otherwise one must wait 86,400,000
        // ms, which is 24 hours: 100 + 86,399,999 is still too early, and 100 + 86,400,000 is
        // allowed.
        assertTrue(DriverAutoPolicy.retry(100, 50, false));
        assertFalse(DriverAutoPolicy.retry(100, 100 + 86_399_999L, false));
        assertTrue(DriverAutoPolicy.retry(100, 100 + 86_400_000L, false));
    }

    @Test public void rendererRecoveryBlocksOnlyRunsThatNeverPresented() throws Exception {
        File files = Files.createTempDirectory("renderer").toFile();
        File log = new File(files, "crash-sp.log");
        RendererRecovery.begin(files, false, 1);
        // A run that began but never presented is recovered and forces fallback until retry clears
        // it.
        assertTrue(RendererRecovery.recover(files, false, log));
        assertTrue(RendererRecovery.fallback(files, false));
        RendererRecovery.retry(files, false);
        assertFalse(RendererRecovery.fallback(files, false));
        RendererRecovery.begin(files, false, 1);
        RendererRecovery.presented(files, false, 1);
        // Once the run has presented a frame, recovery with no crash log does nothing.
        assertFalse(RendererRecovery.recover(files, false, log));
        RendererRecovery.begin(files, false, 1);
        RendererRecovery.presented(files, false, 1);
        Host.write(log, "NATIVE_MODULE 1000-2000 /vendor/lib64/libvulkan.adreno.so\npc=0x1800\n".getBytes(StandardCharsets.US_ASCII));
        // After presenting, a crash log whose pc 0x1800 lies in the vendor Vulkan module range
        // still counts as a GPU failure.
        assertTrue(RendererRecovery.recover(files, false, log));
        assertTrue(RendererRecovery.fallback(files, false));
        // Neither a pc of 0x2000 in a module named libvulkan.so nor 0x1800 in a game library
        // counts, while a GLES context-loss fatal does.
        assertFalse(RendererRecovery.gpuFailure("NATIVE_MODULE 1000-2000 libvulkan.so\npc=0x2000"));
        assertFalse(RendererRecovery.gpuFailure("NATIVE_MODULE 1000-2000 libgame.so\npc=0x1800"));
        assertTrue(RendererRecovery.gpuFailure("ANDROID_FATAL: GLES: context lost"));
        RendererRecovery.begin(files, true, 1);
        Host.write(log, "Sys_Error: out of memory".getBytes(StandardCharsets.US_ASCII));
        // An out-of-memory Sys_Error is not a GPU failure, so the true-flag run is not recovered.
        assertFalse(RendererRecovery.recover(files, true, log));
        RendererRecovery.begin(files, true, 1);
        RendererRecovery.presented(files, true, 0);
        // Presenting with 0 after a begin with 1 still leaves fallback set.
        assertTrue(RendererRecovery.fallback(files, true));
        RendererRecovery.begin(files, true, 0);
        // begin with 0 creates no pending file.
        assertFalse(RendererRecovery.pending(files, true).exists());
    }
}
