/*
 * Checks the launcher screen and its hand-off to a game activity. It covers the status lines and
 * every menu entry, and an engine load failure that both shows on screen and blocks startGame. It
 * also covers a campaign start whose map reaches the engine command line while the game ticks.
 * Labels are compared through L.t, so the checks hold in whatever language L is set to.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test public void launcherShowsStatusAndEveryEntry() {
        MainActivity activity = Host.launch(MainActivity.class, null);
        List<String> texts = Host.texts(activity);
        // The data-folder line ends with a path, so only its prefix is compared.
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith(L.t("游戏数据目录："))));
        assertTrue(texts.contains(activity.input.summary()));
        for (String entry : new String[] {"战役", "多人游戏", "游戏选项", "外设设置", "GPU驱动", "启动器语言", "游戏语言"})
            assertTrue(entry, texts.contains(L.t(entry)));
    }

    @Test public void engineLoadErrorIsShownAndStopsAStart() {
        // loadError is static and outlives the test, so it is saved here and restored in finally
        // even if an assertion fails.
        String saved = MainActivity.loadError;
        MainActivity.loadError = "java.lang.UnsatisfiedLinkError: no game";
        try {
            MainActivity activity = Host.launch(MainActivity.class, null);
            assertTrue(Host.texts(activity).contains(L.t("游戏引擎加载失败：") + MainActivity.loadError));
            activity.startGame(CampaignActivity.class, "map", "killhouse");
            // No intent is queued, because the error dialog replaces the start.
            assertNull(shadowOf(activity).getNextStartedActivity());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(L.t("游戏引擎加载失败：") + MainActivity.loadError, shadowOf(dialog).getMessage().toString());
        } finally { MainActivity.loadError = saved; }
    }

    @Test public void gameStartPassesTheMapAndTicks() throws Exception {
        long mark = Host.logMark();
        CampaignActivity game = Host.launch(CampaignActivity.class, new Intent().putExtra("map", "killhouse"));
        // Runs 100 ms of main-looper time so the running game writes at least one pad report to
        // the log.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        String log = Host.log(mark);
        assertTrue(log, log.contains("GAME start") && log.contains("cmd=[+map killhouse]"));
        assertTrue(log, log.contains("GAME pad buttons=0"));
        assertTrue(game.playing);
        // controls.context reads 1 once a mission is playing.
        assertEquals(1, game.controls.context);
        game.quit();
    }
}
