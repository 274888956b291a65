/*
 * Drives the GPU driver flows end to end through the launcher activity: installing the bundled
 * driver, importing zip packages through the document picker, and the automatic installer. Each
 * flow ends in a probe run inside DriverProbeActivity, whose result the probe helper hands back to
 * the launcher. The test then checks the message, the single driver-* directory and the registry's
 * pass flag. The first test goes on to enable the driver and start a game, then lets that run die
 * before it is marked healthy, and checks that the next launcher start turns the driver off and
 * records why. elf and driverZip build minimal packages that DriverRulesTest reuses too.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.widget.RadioButton;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Runs on a stand-in engine that reports an Adreno 740 with an accessible KGSL node (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class DriverJobsTest {
    /**
     * Delegates to PlayModesTest so every test reads the last user-facing message the same way.
     */
    static String message() { return PlayModesTest.message(); }

    static MainActivity launcher(boolean automatic) {
        // commit writes synchronously, so the flag is already stored when MainActivity reads it
        // during launch; passing true makes the launcher start a probe by itself, which the
        // automatic test waits for.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
            .putBoolean("driver_auto_install", automatic).commit();
        return Host.launch(MainActivity.class, null);
    }

    /** Runs the probe activity the launcher started and hands its result back, as the system would. */
    static void probe(MainActivity launcher, int request) throws Exception {
        // getNextStartedActivityForResult consumes the queued start, so each call handles exactly
        // one launch; checking requestCode tells a manual probe (PROBE_REQUEST) from an automatic
        // one (DriverAutoInstaller.REQUEST).
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        Intent intent = started.intent;
        DriverProbeActivity probe = Robolectric.buildActivity(DriverProbeActivity.class, intent).setup().get();
        // Robolectric gives no real drawing surface, so the test calls surfaceChanged itself with
        // a 64×64 RGBA_8888 holder to let the probe render.
        probe.surfaceChanged(Host.holder(64, 64), PixelFormat.RGBA_8888, 64, 64);
        // Waits for the probe to finish so that its result code and intent are final before they
        // are read.
        Host.settle(probe::isFinishing);
        // Replying with the original request intent lets the launcher match the result to the
        // request code checked above.
        shadowOf(launcher).receiveResult(intent, shadowOf(probe).getResultCode(), shadowOf(probe).getResultIntent());
    }

    static File only(MainActivity activity) {
        // Only entries named driver-* count, so other entries in gpu-drivers are ignored;
        // expecting exactly one also catches an install that left a second copy.
        File[] drivers = new File(activity.getFilesDir(), "gpu-drivers").listFiles(file -> file.getName().startsWith("driver-"));
        assertEquals(1, drivers.length);
        return drivers[0];
    }

    @Test public void bundledDriverInstallsProbesAppliesAndIsResetAfterAnUnfinishedRun() throws Exception {
        MainActivity launcher = launcher(false);
        Host.button(launcher, "GPU驱动").performClick();
        Host.settle(() -> DriverHub.driverDialog != null);
        // The bundled list must hold exactly one entry for the reported device, and its label must
        // end with the not-yet-probed candidate text.
        Host.button(launcher, "内置开源驱动与设备匹配").performClick();
        Host.settle(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
            && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 1);
        assertTrue(((String) ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(0)).endsWith(L.t("匹配候选，待探测")));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.button(launcher, "安装并探测").performClick();
        // peek leaves the started activity queued, so probe can still take it with
        // getNextStartedActivityForResult.
        Host.settle(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        probe(launcher, MainActivity.PROBE_REQUEST);
        assertEquals(L.t("探测通过"), message());
        File driver = only(launcher);
        assertTrue(DriverRegistry.passed(driver));

        DriverHub.driverDialog.dismiss();
        Host.button(launcher, "GPU驱动").performClick();
        Host.settle(() -> DriverHub.driverDialog != null && DriverHub.driverDialog.isShowing());
        // The driver is selected by the label prefix of its radio button, and the positive button
        // then applies the choice.
        for (android.view.View view : Host.all(DriverHub.driverDialog.getWindow().getDecorView(), RadioButton.class))
            if (((RadioButton) view).getText().toString().startsWith("Turnip placeholder")) view.performClick();
        DriverHub.driverDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(() -> launcher.prefs().getBoolean("custom_gpu", false));
        // Applying the driver also writes renderer value 1 into the encoded game_options_v1
        // string.
        assertEquals(1, GameOptions.decode(launcher.prefs().getString("game_options_v1", null)).nativeValues[GameOptions.RENDERER]);

        // Host.log(mark) later returns only the log written after this point, so lines from
        // earlier launches cannot satisfy the check.
        long mark = Host.logMark();
        MainActivity game = Host.launch(CampaignActivity.class, new Intent().putExtra("map", "killhouse"));
        String log = Host.log(mark);
        File angle = new File(launcher.getFilesDir(), "angle-" + DriverRegistry.identity(driver));
        // The ANGLE directory is named after the driver identity, so a driver whose identity
        // changes gets a separate ANGLE copy.
        assertTrue(log, log.contains("driver=" + new File(driver, "libvulkan_freedreno.so").getAbsolutePath() + " angle=" + angle.getAbsolutePath()));
        // ISO_8859_1 maps each byte to one char, so the search is byte-exact; the NUL-terminated
        // libc4vk.so name shows the copied ANGLE library went through bindAngle.
        assertTrue(new String(Files.readAllBytes(new File(angle, "libGLESv2_angle.so").toPath()), StandardCharsets.ISO_8859_1).contains("libc4vk.so\0"));
        // This marker stays on disk while the trial run is unproven, and it is what the next
        // launcher start finds.
        assertTrue(DriverRegistry.marker(launcher.getFilesDir(), false).isFile());
        game.playing = false; // The process dies here, before the run is proven healthy.

        MainActivity reopened = Host.launch(MainActivity.class, null);
        // The new launcher must turn custom_gpu off, store the interruption text as the last
        // failure, and clear the pass flag so the driver needs a fresh probe.
        assertFalse(reopened.prefs().getBoolean("custom_gpu", true));
        assertTrue(reopened.prefs().getString("driver_last_failure", "").contains(L.t("上次游戏在渲染器初始化或稳定运行前中断，已恢复可用设置。")));
        assertFalse(DriverRegistry.passed(driver));
        // Clearing the static reference first makes the wait below see the dialog built for the
        // reopened launcher, not the stale one from the first launcher.
        DriverHub.driverDialog = null;
        DriverHub.show(reopened);
        Host.settle(() -> DriverHub.driverDialog != null && DriverHub.driverDialog.isShowing());
        assertTrue(Host.texts(reopened).stream().anyMatch(text -> text.startsWith(L.t("最近一次失败："))));
        mark = Host.logMark();
        Host.launch(CampaignActivity.class, new Intent().putExtra("map", "killhouse")).quit();
        // With the custom driver off, the game logs empty driver and ANGLE paths.
        assertTrue(Host.log(mark), Host.log(mark).contains("driver= angle= "));
    }

    /** A 64-bit AArch64 shared object whose dynamic table needs the given library. */
    static byte[] elf(String needed) {
        // The buffer starts zeroed, so every byte not written here is 0; that also ends the needed
        // name, which leaves room for at most 98 bytes of name (400 − 301 − 1).
        ByteBuffer elf = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN);
        elf.put(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1, 0});
        // Offset 18 is the ELF machine field; DriverRulesTest overwrites it with 62 to get a
        // binary for a different machine.
        elf.putShort(16, (short) 3).putShort(18, (short) 183).putInt(20, 1);
        // Two 56-byte program headers start at offset 64: a load segment that spans all 400 bytes,
        // and a dynamic segment of 48 bytes at offset 200.
        elf.putLong(32, 64).putShort(52, (short) 64).putShort(54, (short) 56).putShort(56, (short) 2);
        elf.putInt(64, 1).putLong(72, 0).putLong(80, 0).putLong(96, 400).putLong(104, 400);
        elf.putInt(120, 2).putLong(128, 200).putLong(136, 200).putLong(152, 48).putLong(160, 48);
        // The dynamic table holds a needed entry pointing at string offset 1, a string-table entry
        // at 300, and a zero terminator, so the name goes at 301 (300 + 1).
        elf.putLong(200, 1).putLong(208, 1).putLong(216, 5).putLong(224, 300).putLong(232, 0).putLong(240, 0);
        byte[] name = needed.getBytes(StandardCharsets.US_ASCII);
        elf.position(301);
        elf.put(name);
        return elf.array();
    }

    /**
     * meta.json always names libvulkan_desk.so, but the entry name is a parameter, so a test can
     * store the library under a path such as ../libvulkan_desk.so.
     */
    static byte[] driverZip(String libraryEntry, byte[] library) throws Exception {
        return Host.zip("meta.json", "{\"name\":\"Desk\",\"libraryName\":\"libvulkan_desk.so\"}".getBytes(StandardCharsets.UTF_8),
            libraryEntry, library);
    }

    static void importZip(MainActivity launcher, byte[] zip) throws Exception {
        launcher.pickDriver();
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("application/zip", request.getType());
        // nanoTime keeps each picked file name unique, so a later import never reuses the bytes of
        // an earlier pick.
        File picked = Host.write(new File(launcher.getCacheDir(), "picked-" + System.nanoTime() + ".zip"), zip);
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Waits until the import flag is cleared and a dialog is present, meaning the background
        // import has reported back.
        Host.settle(() -> !launcher.driverImporting.get() && ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test public void importedZipsAreRefusedWithTheirReason() throws Exception {
        MainActivity launcher = launcher(false);
        // A library that needs libc.so.6 is refused as a desktop Linux build.
        importZip(launcher, driverZip("libvulkan_desk.so", elf("libc.so.6")));
        assertEquals(L.t("不支持桌面Linux驱动，请使用Android Bionic驱动包。") + " [DRIVER_IMPORT_ABI_UNSUPPORTED]", message());
        importZip(launcher, driverZip("../libvulkan_desk.so", elf("libm.so")));
        assertEquals(L.t("驱动包路径无效。") + " [DRIVER_IMPORT_ZIP_UNSAFE]", message());
        assertTrue(ShadowLog.getLogsForTag("COD4").stream().anyMatch(item -> item.msg.equals("DRIVER_IMPORT_FAILED DRIVER_IMPORT_ZIP_UNSAFE")));
        // A refused import leaves no driver-* directory behind.
        assertFalse(new File(launcher.getFilesDir(), "gpu-drivers").list((dir, name) -> name.startsWith("driver-")).length > 0);
        importZip(launcher, driverZip("libvulkan_desk.so", elf("libvulkan.so")));
        Host.settle(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        probe(launcher, MainActivity.PROBE_REQUEST);
        // startsWith allows for extra text after the pass message.
        assertTrue(message(), message().startsWith(L.t("探测通过")));
    }

    @Test public void automaticSwitchInstallsAndProbesTheBundledDriverByItself() throws Exception {
        MainActivity launcher = launcher(true);
        Host.settle(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        // Until the probe result comes back, the status line shows that probing is running in a
        // separate process.
        assertEquals(L.t("自动驱动：正在独立进程探测"), launcher.autoDriverStatus.getText().toString());
        probe(launcher, DriverAutoInstaller.REQUEST);
        Host.settle(() -> launcher.autoDriverStatus.getText().toString().equals(L.t("自动驱动：探测通过，可在GPU驱动页启用")));
        assertTrue(DriverRegistry.passed(only(launcher)));
    }
}
