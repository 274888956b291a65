/*
 * Exercises GameOptions through the launcher's options dialog under Robolectric, and directly
 * through decode, clamp, dimensions, persistent and preset. The dialog tests click setting buttons
 * found with Host.setting and then save. They then read back the "game_options_v1" preference and
 * the game log to see what reached storage and what reached the engine. They rely on the saved
 * string having the format decode reads, and on cheat values living only in a running game's
 * options object.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameOptionsTest {
    /**
     * Clicks the positive button of the newest dialog, then drains the main looper so work the
     * save handler posts, such as writing prefs and logging the values, runs before the test
     * asserts.
     */
    static void save() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test public void chosenSizeReachesTheEngineAndCheatsAreNotSaved() throws Exception {
        // Sets a 2400x1080 landscape screen at mdpi; every render size expected later is derived
        // from these numbers.
        RuntimeEnvironment.setQualifiers("w2400dp-h1080dp-land-mdpi");
        MainActivity launcher = Host.launch(MainActivity.class, null);
        Host.button(launcher, "游戏选项").performClick();
        // Two clicks on the resolution setting step it on to 720 (checked on the label below), and
        // one click on the aspect setting sets that slot to 1.
        Host.setting(L.t("分辨率")).performClick();
        Host.setting(L.t("分辨率")).performClick();
        Host.setting(L.t("画面比例")).performClick();
        assertEquals(L.t("分辨率") + "：720", Host.setting(L.t("分辨率")).getText().toString());
        save();
        GameOptions saved = GameOptions.decode(launcher.prefs().getString("game_options_v1", null));
        assertEquals(720, saved.resolution);
        assertEquals(1, saved.nativeValues[GameOptions.ASPECT]);

        long mark = Host.logMark();
        MainActivity game = Host.launch(CampaignActivity.class, new Intent().putExtra("map", "killhouse"));
        // A 720 height with aspect 1 gives 1280 width (720 × 16 / 9), and the log line confirms
        // the engine was started with that size.
        assertEquals(1280, game.renderWidth);
        assertTrue(Host.log(mark), Host.log(mark).contains("GAME options size=1280x720"));
        game.gameOptions();
        Host.setting(L.t("无限冲刺")).performClick();
        mark = Host.logMark();
        save();
        // Takes the text after the first "values=" in the new log lines and splits it on commas,
        // so each entry can be indexed by a slot constant.
        String[] sent = Host.log(mark).split("values=")[1].trim().split(",");
        assertEquals("1", sent[GameOptions.SPRINT]);
        // The sprint cheat reaches the engine (1) and stays in the live options, yet the stored
        // preference still holds 0, so cheats are applied but never persisted.
        assertEquals(0, GameOptions.decode(game.prefs().getString("game_options_v1", null)).nativeValues[GameOptions.SPRINT]);
        assertEquals(1, game.options.nativeValues[GameOptions.SPRINT]);
        game.quit();
    }

    @Test public void cheatSlotsShowOnlyWhilePlaying() {
        MainActivity launcher = Host.launch(MainActivity.class, null);
        launcher.gameOptions();
        // Host.setting throws AssertionError when no such setting exists, so reaching the throw
        // means the cheat slot was wrongly shown in the launcher.
        try { Host.setting(L.t("无限冲刺")); throw new IllegalStateException("cheat shown in the launcher"); }
        catch (AssertionError expected) {}
        Host.setting(L.t("选项") + " 12");
    }

    @Test public void olderFormatsStillLoad() {
        // v1 strings are version, resolution, sensitivity and then 13 older values. decode maps
        // these to current slots, so the later assertions pin where values such as 2, 3 and 4 end
        // up.
        GameOptions v1 = GameOptions.decode("1,720,2.0,1,0,0,0,60,10,2,1,1,0,0,4,0");
        assertEquals(720, v1.resolution);
        assertEquals(2.0f, v1.sensitivity, 0);
        assertEquals(2, v1.nativeValues[6]);
        assertEquals(3, v1.nativeValues[7]);
        assertEquals(3, v1.nativeValues[8]);
        assertEquals(4, v1.nativeValues[11]);
        assertEquals(1, v1.nativeValues[GameOptions.VSYNC]);
        StringBuilder v2 = new StringBuilder("2,1080,1.0");
        // Builds a v2 string with 26 native values, all 0 except FPS; the FPS value survives and
        // RENDERER keeps 0. The v3 string below carries 28 values.
        for (int i = 0; i < 26; i++) v2.append(',').append(i == GameOptions.FPS ? 90 : 0);
        GameOptions two = GameOptions.decode(v2.toString());
        assertEquals(90, two.nativeValues[GameOptions.FPS]);
        assertEquals(0, two.nativeValues[GameOptions.RENDERER]);
        StringBuilder v3 = new StringBuilder("3,0,1.0");
        for (int i = 0; i < 28; i++) v3.append(',').append(i == GameOptions.ASPECT ? 2 : 0);
        assertEquals(2, GameOptions.decode(v3.toString()).nativeValues[GameOptions.ASPECT]);
        GameOptions fallback = new GameOptions();
        // An unknown version (4 or 5), too few fields, a non-numeric resolution or null all give
        // exactly the default options.
        for (String broken : new String[] {"4,720", "5,720,1.0", "1,x,2.0,1,0,0,0,60,10,2,1,1,0,0,4,0", null})
            assertEquals(fallback.encode(), GameOptions.decode(broken).encode());
        // 700 is not an accepted resolution and becomes 0, NaN sensitivity becomes 1.5, and a
        // sensitivity of 9 is capped at 4.
        GameOptions odd = GameOptions.decode("1,700,NaN,1,0,0,0,60,10,2,1,1,0,0,4,0");
        assertEquals(0, odd.resolution);
        assertEquals(1.5f, odd.sensitivity, 0);
        assertEquals(4f, GameOptions.decode("1,0,9,1,0,0,0,60,10,2,1,1,0,0,4,0").sensitivity, 0);
    }

    /**
     * Each slot has its own allowed values. In slot 4, 30 is raised to 50 while 0 is kept. In slot
     * 5, 500 is cut to 110. For FPS, 75 falls back to 0 but 144 is kept. MSAA 3 becomes 1, ASPECT
     * 9 becomes 3, EFFECTS -5 becomes -1, slot 11 40 becomes 16, slot 10 4 becomes 1 and SPRINT 7
     * becomes 1.
     */
    @Test public void clampKeepsOnlyEachSlotsValues() {
        assertEquals(0, GameOptions.clamp(4, 0));
        assertEquals(50, GameOptions.clamp(4, 30));
        assertEquals(110, GameOptions.clamp(5, 500));
        assertEquals(0, GameOptions.clamp(GameOptions.FPS, 75));
        assertEquals(144, GameOptions.clamp(GameOptions.FPS, 144));
        assertEquals(1, GameOptions.clamp(GameOptions.MSAA, 3));
        assertEquals(3, GameOptions.clamp(GameOptions.ASPECT, 9));
        assertEquals(-1, GameOptions.clamp(GameOptions.EFFECTS, -5));
        assertEquals(16, GameOptions.clamp(11, 40));
        assertEquals(1, GameOptions.clamp(10, 4));
        assertEquals(1, GameOptions.clamp(GameOptions.SPRINT, 7));
    }

    /**
     * The defaults give 1280x576 on 2400x1080, keeping the screen ratio at 1280 width (1080 × 1280
     * / 2400 = 576). Aspect 1 at 720 gives 1280x720 and aspect 3 gives 960x720. A height of 2160
     * with aspect 0 gives 4800 (2400 / 1080 × 2160). A zero-width screen falls back to 1280x720,
     * and a 100x50 screen gives 320x240.
     */
    @Test public void dimensionsCropThenScale() {
        GameOptions options = new GameOptions();
        assertArrayEquals(new int[] {1280, 576}, options.dimensions(2400, 1080));
        options.resolution = 720;
        options.nativeValues[GameOptions.ASPECT] = 1;
        assertArrayEquals(new int[] {1280, 720}, options.dimensions(2400, 1080));
        options.nativeValues[GameOptions.ASPECT] = 3;
        assertArrayEquals(new int[] {960, 720}, options.dimensions(2400, 1080));
        options.resolution = 2160;
        options.nativeValues[GameOptions.ASPECT] = 0;
        assertArrayEquals(new int[] {4800, 2160}, options.dimensions(2400, 1080));
        assertArrayEquals(new int[] {1280, 720}, options.dimensions(0, 1080));
        options.resolution = 0;
        assertArrayEquals(new int[] {320, 240}, options.dimensions(100, 50));
    }

    /**
     * persistent clears FRIENDLY and slot 2 in the stored copy but keeps VSYNC at 0, and the live
     * object still has FRIENDLY set. Presets 9 and 1 then write fixed quality values into slots 6,
     * 9, 10, 11 and EFFECTS. encode and decode must round-trip unchanged.
     */
    @Test public void persistentDropsCheatsAndPresetsSetQuality() {
        GameOptions options = new GameOptions();
        options.nativeValues[GameOptions.FRIENDLY] = 1;
        options.nativeValues[2] = 1;
        options.nativeValues[GameOptions.VSYNC] = 0;
        GameOptions stored = GameOptions.decode(options.persistent());
        assertEquals(0, stored.nativeValues[GameOptions.FRIENDLY]);
        assertEquals(0, stored.nativeValues[2]);
        assertEquals(0, stored.nativeValues[GameOptions.VSYNC]);
        assertEquals(1, options.nativeValues[GameOptions.FRIENDLY]);
        options.preset(9);
        assertEquals(1, options.nativeValues[6]);
        assertEquals(8, options.nativeValues[11]);
        assertEquals(1, options.nativeValues[10]);
        options.preset(1);
        assertEquals(3, options.nativeValues[6]);
        assertEquals(0, options.nativeValues[9]);
        assertEquals(1, options.nativeValues[GameOptions.EFFECTS]);
        assertEquals(options.encode(), GameOptions.decode(options.encode()).encode());
    }
}
