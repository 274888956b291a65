/*
 * Tests the on-screen control editor and the data behind it. One test edits a layout inside a
 * running mission, then saves or cancels; others import control styles from PNG files or zips and
 * check the ControlLayout text format and its limits. UI steps drive the latest AlertDialog: form
 * fills its EditText fields in view-tree order, and ok confirms it. Starting a new mission
 * afterwards shows what was stored. ControlStyle and ControlLayout are also called directly, and
 * each refusal is matched to its exact message text.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    static String message() { return PlayModesTest.message(); }

    /**
     * values[i] goes to the i-th field in depth-first order; giving more values than there are
     * fields throws IndexOutOfBoundsException.
     */
    static void form(String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.view.ViewGroup root = (android.view.ViewGroup) dialog.getWindow().getDecorView();
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        collect(root, fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    /**
     * Pre-order walk: a view is added before its children are visited, which sets the order form
     * relies on.
     */
    static void collect(android.view.View view, java.util.List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), fields);
    }

    static void ok() { GameOptionsTest.save(); }

    static void select(TouchControls controls, int row) {
        // A full press on the row's control, down then up, selects that row while editing.
        PlayingTest.press(controls, row, MotionEvent.ACTION_DOWN);
        PlayingTest.press(controls, row, MotionEvent.ACTION_UP);
    }

    @Test public void editedLayoutIsSavedAndCheckedAndCancelRestoresIt() {
        MainActivity game = PlayingTest.mission();
        TouchControls controls = game.controls;
        game.pauseMenu();
        // Item 1 of the pause menu enters edit mode, and idling the main looper runs the work it
        // posts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(controls.editing);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        float[] pause = PlayingTest.at(controls, 0);
        PlayingTest.touch(game.gameFrame, MotionEvent.ACTION_DOWN, pause[0], pause[1]);
        PlayingTest.touch(game.gameFrame, MotionEvent.ACTION_UP, pause[0], pause[1]);
        assertEquals(0, controls.selected);
        // While editing, tapping the pause control only selects row 0 and opens no new dialog.
        assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
        PlayingTest.press(controls, PlayingTest.FIRE, MotionEvent.ACTION_DOWN);
        PlayingTest.touch(controls, MotionEvent.ACTION_MOVE, 400, 200);
        PlayingTest.touch(controls, MotionEvent.ACTION_UP, 400, 200);
        // The dragged position is stored as a fraction: dropping at x=400 gives 0.5.
        assertEquals(0.5f, controls.layout.values[PlayingTest.FIRE][0], 0.01f);
        for (int i = 0; i < 5; i++) Host.button(game, "放大").performClick();
        // Five presses of the enlarge button leave the fire control at 150 percent.
        assertEquals(150, controls.layout.percent(PlayingTest.FIRE));
        select(controls, 7);
        Host.button(game, "重命名").performClick();
        // Empty and 25-character names are both refused with the 1–24 character message, and then
        // Hop is accepted.
        form("");
        ok();
        assertEquals(L.t("名称需为1到24个字符，且不能换行。"), message());
        Host.button(game, "重命名").performClick();
        form("x".repeat(25));
        ok();
        assertEquals(L.t("名称需为1到24个字符，且不能换行。"), message());
        Host.button(game, "重命名").performClick();
        form("Hop");
        ok();
        Host.button(game, "添加按键").performClick();
        // Adds a key with code 103, then a combo mapping to actions 1000 and 1001.
        form("G", "103");
        ok();
        Host.button(game, "添加组合键").performClick();
        form("Jump+Crouch", "1000, 1001");
        ok();
        select(controls, ControlLayout.JOYSTICK);
        Host.button(game, "删除").performClick();
        assertEquals(L.t("内置按键、摇杆和控制台键不能删除。"), message());
        // Saving leaves edit mode and stores the layout, which the next mission reads back.
        Host.button(game, "保存").performClick();
        assertFalse(controls.editing);
        game.quit();

        MainActivity again = PlayingTest.mission();
        ControlLayout layout = again.controls.layout;
        assertEquals(150, layout.percent(PlayingTest.FIRE));
        assertEquals("Hop", layout.label(7));
        int rows = layout.values.length;
        // Added rows are appended: the key is second to last and the combo last.
        assertEquals(103, layout.code(rows - 2));
        assertEquals("Jump+Crouch", layout.label(rows - 1));
        assertEquals("[1000, 1001]", java.util.Arrays.toString(layout.actions(rows - 1)));
        again.controls.startEditing();
        Host.button(again, "重置").performClick();
        // Cancel after reset restores the saved layout, including the added rows and the rename.
        Host.button(again, "取消").performClick();
        assertEquals(rows, again.controls.layout.values.length);
        assertEquals("Hop", again.controls.layout.label(7));
        again.quit();
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank ARGB image of the given size, encoded with ImageIO.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return bytes.toByteArray();
    }

    static void pick(MainActivity game, byte[] data) throws Exception {
        // A unique cache file per pick, returned as a file Uri from the ACTION_OPEN_DOCUMENT
        // request as if the user had chosen it.
        File picked = Host.write(new File(game.getCacheDir(), "picked-" + System.nanoTime()), data);
        game.controls.startEditing();
        Host.button(game, "导入样式").performClick();
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        game.controls.finishEditing(false);
    }

    @Test public void importedStylesAreCheckedBeforeTheyReplaceTheOldOne() throws Exception {
        MainActivity game = PlayingTest.mission();
        pick(game, png(32, 32));
        // A single PNG already gives key 1007 an image.
        assertNotNull(game.controls.style.image(1007));
        pick(game, Host.zip("default.png", png(8, 8), "stick.png", png(16, 16), "1007.png", png(24, 24)));
        assertEquals(24, game.controls.style.image(1007).getWidth());
        // In a zip, 1007.png sets key 1007 and stick.png supplies image(-1).
        assertEquals(16, game.controls.style.image(-1).getWidth());
        pick(game, Host.zip("../x.png", png(8, 8)));
        assertEquals(L.t("样式导入失败：") + L.t("只允许根目录 PNG：default、stick、knob 或按键编号。"), message());
        // The refused import keeps the previous style both in memory and in the control-style file
        // on disk.
        assertEquals(24, game.controls.style.image(1007).getWidth());
        assertEquals(24, ControlStyle.read(new File(game.getFilesDir(), "control-style")).image(1007).getWidth());
        game.quit();
    }

    @Test public void styleRefusals() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("style").toFile();
        // A missing file gives an empty style instead of an error.
        assertTrue(ControlStyle.read(new File(dir, "none")).images.isEmpty());
        Object[][] refused = {
            {new String(Host.zip("default.png", png(8, 8), "defaulu.png", png(8, 8)), java.nio.charset.StandardCharsets.ISO_8859_1)
                .replace("defaulu", "default").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "样式包有重复图片。"},
            {Host.zip("notes.txt", png(8, 8)), "只允许根目录 PNG：default、stick、knob 或按键编号。"},
            {Host.zip("1007.png", png(4096, 8)), "请使用不超过2048×2048的PNG。"},
            {Host.zip("1007.png", "text".getBytes()), "请使用不超过2048×2048的PNG。"},
            {Host.zip(), "未找到有效PNG图片。"},
        };
        for (Object[] item : refused) {
            try { ControlStyle.read(Host.write(new File(dir, "s"), (byte[]) item[0])); fail((String) item[1]); }
            catch (IOException expected) { assertEquals(L.t((String) item[1]), expected.getMessage()); }
        }
        Object[] many = new Object[98];
        // 49 small PNG entries are enough to be refused as too many files.
        for (int i = 0; i < 49; i++) { many[2 * i] = i + ".png"; many[2 * i + 1] = png(2, 2); }
        try { ControlStyle.read(Host.write(new File(dir, "s"), Host.zip(many))); fail(); }
        catch (IOException expected) { assertEquals(L.t("样式包文件过多。"), expected.getMessage()); }
        // A plain PNG of 2048×1024 is within the size limit, and image(5) taken from it is 512
        // wide.
        assertEquals(512, ControlStyle.read(Host.write(new File(dir, "s"), png(2048, 1024))).image(5).getWidth());
    }

    @Test public void layoutFormatsRoundTripAndRejectBadInput() {
        ControlLayout layout = new ControlLayout();
        assertTrue(layout.add("Map", 109));
        // The combo gets mode 1, which shows up later in modes.
        assertTrue(layout.combo("Both", new int[] {2001, 1000, 1001}, 1));
        assertTrue(layout.rename(3, "ADS"));
        layout.scale(0, 150, 1000, 500);
        ControlLayout back = ControlLayout.decode(layout.encode());
        // Decoding and re-encoding must give the same string, including the combo's code 1000 and
        // its mode.
        assertEquals(layout.encode(), back.encode());
        assertEquals(1000, back.code(back.values.length - 1));
        assertEquals(1, (int) back.modes.get(back.values.length - 1));
        // Builds a version-2 string by removing the last three |-separated fields of each row and
        // changing the leading 3 to 2; decoding it still yields every row.
        String v2 = layout.encode().replaceAll("\\|[^|;]*\\|[^|;]*\\|[0-9]+(?=;|$)", "").replaceFirst("^3", "2");
        assertEquals(layout.values.length, ControlLayout.decode(v2).values.length);
        StringBuilder v1 = new StringBuilder("1");
        // Version 1 is "1" followed by x,y,size triples; halving x here shows that decode keeps
        // the values instead of falling back to DEFAULTS.
        for (float[] row : ControlLayout.DEFAULTS) v1.append(',').append(row[0] / 2).append(',').append(row[1]).append(',').append(row[2]);
        assertEquals(ControlLayout.DEFAULTS[4][0] / 2, ControlLayout.decode(v1.toString()).values[4][0], 0);
        int defaults = new ControlLayout().values.length;
        // Each bad input falls back to the default row count: a broken body, a trailing empty row,
        // a 1007 code changed to 1006, a v2 value moved from 0.09 to 0.5, a v1 string with an
        // extra number, and plain garbage.
        for (String bad : new String[] {"3;x", layout.encode() + ";", layout.encode().replace(";1007|", ";1006|"),
                v2.replace("|0.09;", "|0.5;"), v1.toString().replace("1,", "1,9,"), "garbage"})
            assertEquals(bad, defaults, ControlLayout.decode(bad).values.length);
    }

    @Test public void layoutLimitsAndRemoval() {
        ControlLayout layout = new ControlLayout();
        // Refused: an empty label, a 13-character label, code 500, a name with a newline, a
        // one-action combo, a duplicate action and mode 2.
        assertFalse(layout.add("", 103));
        assertFalse(layout.add("x".repeat(13), 103));
        assertFalse(layout.add("Bad", 500));
        assertFalse(layout.rename(0, "a\nb"));
        assertFalse(layout.combo("One", new int[] {1000}, 0));
        assertFalse(layout.combo("Look", new int[] {2001, 2001}, 0));
        assertFalse(layout.combo("Mode", new int[] {1000, 1001}, 2));
        // Rows fill up to 36; after that code 101 is refused but code 96 is still accepted.
        for (int i = 0; layout.values.length < 36; i++) assertTrue(layout.add("K" + i, 100));
        assertFalse(layout.add("More", 101));
        assertTrue(layout.add("Console", 96));
        // The last row (the one added with 96) and the joystick cannot be removed.
        assertFalse(layout.remove(layout.values.length - 1));
        assertFalse(layout.remove(ControlLayout.JOYSTICK));
        String third = layout.label(14);
        assertTrue(layout.remove(13));
        // Removal shifts later rows down, so the old row 14 becomes row 13 and the count returns
        // to 36.
        assertEquals(third, layout.label(13));
        assertEquals(36, layout.values.length);
        layout.values[0][0] = .9f;
        // restoreR1Positions resets row 0 to its default x and places row 35 at 0.590.
        layout.restoreR1Positions();
        assertEquals(ControlLayout.DEFAULTS[0][0], layout.values[0][0], 0);
        assertEquals(.590f, layout.values[35][0], 0);
        assertEquals(layout.encode(), layout.copy().encode());
    }
}
