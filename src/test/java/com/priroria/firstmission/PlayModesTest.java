/*
 * Exercises the two ways into play and the multiplayer patch installer. The campaign test writes
 * one mission zone, opens the list, and checks that a missing mission is marked and refused while
 * an available one starts with its map. The multiplayer test feeds the address dialog bad, valid
 * and empty input, then reads the resulting command line and crash-log path from the log. The
 * patch test starts an install with no multiplayer resources and checks that it fails and leaves
 * the game folder as it was.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayModesTest {
    /**
     * Text of the latest alert dialog; every refusal in these tests is reported this way.
     */
    static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    @Test public void campaignListMarksMissingMissionsAndStartsAnAvailableOne() throws Exception {
        MainActivity launcher = Host.launch(MainActivity.class, null);
        // Only cargoship exists, so entry 1 is available and entry 0, killhouse, is not.
        Host.write(new File(launcher.gameDirectory(), "zone/english/cargoship.ff"), new byte[] {1});
        Host.button(launcher, "战役").performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = list.getListView();
        // The list always holds 21 missions, whether or not their files exist.
        assertEquals(21, items.getAdapter().getCount());
        assertEquals(L.t(CampaignCatalog.NAMES[1]), items.getAdapter().getItem(1));
        // A missing mission keeps its place and gains a " · " suffix followed by the
        // missing-resources label.
        assertEquals(L.t(CampaignCatalog.NAMES[0]) + " · " + L.t("缺少资源"), items.getAdapter().getItem(0));
        shadowOf(list).clickOnItem(0);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // The refusal names the absent zone file.
        assertTrue(message(), message().contains("killhouse.ff"));
        // Picking an item closes the list, so it is reopened before choosing entry 1.
        Host.button(launcher, "战役").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CampaignActivity.class.getName(), started.getComponent().getClassName());
        long mark = Host.logMark();
        Host.launch(CampaignActivity.class, started).quit();
        assertTrue(Host.log(mark), Host.log(mark).contains("cmd=[+map cargoship]"));
    }

    /**
     * Opens the multiplayer dialog, types the address into its text field and confirms. Callers
     * read the outcome from the launcher and the latest dialog.
     */
    static AlertDialog multiplayer(MainActivity launcher, String address) {
        Host.button(launcher, "多人游戏").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) Host.find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test public void multiplayerChecksTheAddressAndConnects() throws Exception {
        MainActivity launcher = Host.launch(MainActivity.class, null);
        // An address with a space in the host and a port past 65535 is refused before any activity
        // starts.
        multiplayer(launcher, "bad host:99999");
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(L.t("服务器地址无效。"), message());
        multiplayer(launcher, "localhost:28960");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MultiplayerActivity.class.getName(), started.getComponent().getClassName());
        long mark = Host.logMark();
        MainActivity game = Host.launch(MultiplayerActivity.class, started);
        assertTrue(game.multiplayer);
        assertTrue(Host.log(mark), Host.log(mark).contains("cmd=[+connect localhost:28960]"));
        // The command line also carries the path of crash-mp.log; the assertion message shows
        // where that file sits in the app's files folder.
        assertTrue(new File(launcher.getFilesDir(), "crash-mp.log").getPath(), Host.log(mark).contains("crash-mp.log"));
        game.quit();
        // An empty address is accepted and starts the game with an empty command list.
        multiplayer(launcher, "");
        mark = Host.logMark();
        Host.launch(MultiplayerActivity.class, shadowOf(launcher).getNextStartedActivity()).quit();
        assertTrue(Host.log(mark), Host.log(mark).contains("cmd=[]"));
    }

    @Test public void patchInstallReportsItsFailureAndLeavesTheGameFolder() throws Exception {
        MainActivity launcher = Host.launch(MainActivity.class, null);
        File game = launcher.gameDirectory();
        String before = String.join(",", game.list());
        Host.button(launcher, "多人游戏").performClick();
        Host.button(launcher, "安装多人补丁文件").performClick();
        // The install finishes off the main thread. The test polls up to 50 times, sleeping 20 ms
        // and running 10 ms of main-looper work each round, about one second at most, until the
        // failure text appears.
        for (int i = 0; i < 50 && !message().startsWith(L.t("多人补丁安装失败：")); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(L.t("多人补丁安装失败：") + L.t("请先导入正版多人游戏资源。"), message());
        // The folder listing, joined in order, must match the one taken before the install.
        assertEquals(before, String.join(",", game.list()));
    }
}
