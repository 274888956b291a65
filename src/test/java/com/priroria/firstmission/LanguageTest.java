/*
 * Drives the launcher through its two language settings under Robolectric. The first test picks a
 * launcher language from the dialog, then checks that the launcher, a relaunch, the console
 * keyboard and the driver probe all use it. The second builds a game folder with zone files and a
 * zipped font pack. It checks that a Chinese game language on English zones starts with an engine
 * language setting, and that a damaged font or a missing zone file blocks the start with a dialog.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * L is static, process-wide state, so each test ends by putting it back to Chinese and the
     * next test starts in the same language.
     */
    @After public void chinese() { L.set("zh-CN"); }

    @Test public void switchingLanguageRebuildsTheLauncherAndHoldsAfterARestart() {
        MainActivity launcher = Host.launch(MainActivity.class, null);
        Host.button(launcher, "启动器语言").performClick();
        // Item 2 of the language list is the one whose texts are English, as the next assertion
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(Host.texts(launcher).contains("Campaign"));
        // L is set back by hand before relaunching, so the English texts that follow show the
        // choice is stored and reapplied on launch rather than kept in memory.
        L.set("zh-CN");
        MainActivity restarted = Host.launch(MainActivity.class, null);
        assertTrue(Host.texts(restarted).contains("GPU drivers"));
        ConsoleKeyboard keyboard = new ConsoleKeyboard(restarted, code -> {}, () -> {});
        java.util.List<String> keys = new java.util.ArrayList<>();
        Host.collect(keyboard, keys);
        assertTrue(keys.toString(), keys.contains("Close keyboard") && keys.contains("Backspace"));
        // The driver path does not exist; only the status text shown right after create is
        // checked.
        DriverProbeActivity probe = org.robolectric.Robolectric.buildActivity(DriverProbeActivity.class,
            new Intent().putExtra("driver", "/missing")).create().get();
        assertEquals("Checking the driver in a separate process…", probe.status.getText().toString());
    }

    static void zones(File game, String language, boolean mp) throws Exception {
        String suffix = mp ? "_mp" : "";
        // Writes a one-byte file for each of the three zones, e.g. language english with mp gives
        // zone/english/ui_mp.ff.
        for (String name : new String[] {"code_post_gfx", "common", "ui"})
            Host.write(new File(game, "zone/" + language + "/" + name + suffix + ".ff"), new byte[] {1});
    }

    static byte[] font(int size, int magic) {
        byte[] data = new byte[size];
        // Bytes 0-2 hold "IWi", byte 3 the given magic, and bytes 12-15 the total size, low byte
        // first; font(40, 6) puts 40 at byte 12 and zeros at 13-15.
        data[0] = 'I'; data[1] = 'W'; data[2] = 'i'; data[3] = (byte) magic;
        for (int i = 0; i < 4; i++) data[12 + i] = (byte) (size >> (8 * i));
        return data;
    }

    static void fonts(File game, int magic) throws Exception {
        // Only the extrabig entry takes the given magic, so fonts(game, 7) damages just that one
        // font and leaves the other two valid.
        Host.write(new File(game, ResourceProfile.CHINESE_FONTS), Host.zip(
            "images/gamefonts_pc_normal.iwi", font(40, 6), "images/gamefonts_pc_small.iwi", font(40, 6),
            "images/gamefonts_pc_extrabig.iwi", font(40, magic)));
    }

    @Test public void chineseOnEnglishZonesStartsWithItsEngineLanguageAndDamageStopsTheStart() throws Exception {
        MainActivity launcher = Host.launch(MainActivity.class, null);
        File game = launcher.gameDirectory();
        zones(game, "english", false);
        fonts(game, 6);
        // commit rather than apply, so the language is stored before startGame reads it.
        launcher.prefs().edit().putString("game_language", "chinese").commit();
        launcher.startGame(CampaignActivity.class, "map", "killhouse");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        long mark = Host.logMark();
        MainActivity game1 = Host.launch(CampaignActivity.class, started);
        // The language setting must come before the map on the engine's command line.
        assertTrue(Host.log(mark), Host.log(mark).contains("cmd=[+set loc_language 0 +map killhouse]"));
        game1.quit();

        // A wrong magic must stop the start before any activity is queued, with the profile's own
        // error text in the dialog.
        fonts(game, 7);
        launcher.startGame(CampaignActivity.class, "map", "killhouse");
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(ResourceProfile.error(game), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ResourceProfile.error(game).startsWith(L.t("汉化字体损坏或格式不匹配：")));

        fonts(game, 6);
        // The fonts are valid again, but one of the three english zones is gone, so the
        // missing-resource message names the selected game language.
        new File(game, "zone/english/ui.ff").delete();
        launcher.startGame(CampaignActivity.class, "map", "killhouse");
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(L.t("所选游戏语言缺少资源文件：") + "chinese",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
