/*
 * Covers launcher string lookup in L, the saved language file in LanguageStore, the choice of the
 * game's zone language folder in GameLanguage, and checks on the Chinese font archive in
 * ResourceProfile. These are plain JUnit tests, each with its own TemporaryFolder. L keeps the
 * current language in static state shared by every test in the run.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanguageRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Resets the language that L.set changed, so later tests see zh-CN even after a failed
     * assertion.
     */
    @After public void chinese() { L.set("zh-CN"); }

    @Test public void lookupAcceptsAnyLanguageAndFallsBack() {
        L.set("ru");
        // The same entry is found through its Chinese key or its English text, and a string that
        // is no key comes back unchanged.
        assertEquals("Кампания", L.t("战役"));
        assertEquals("Кампания", L.t("Campaign"));
        assertEquals("not a key", L.t("not a key"));
        // An unknown id falls back to index 0. Every row of DATA has one column per id in IDS, and
        // its first column is the key that L.key returns for that row.
        L.set("xx");
        assertEquals(0, L.index());
        for (String[] row : Translations.DATA) {
            assertEquals(row[0], L.key(row[0]));
            assertEquals(L.IDS.length, row.length);
        }
    }

    @Test public void storeKeepsOnlyKnownIds() throws Exception {
        File root = folder.getRoot();
        // Writing a known id ("ja") succeeds, while an unknown one ("de") throws IOException and
        // leaves the stored value unchanged.
        LanguageStore.write(root, "ja");
        assertEquals("ja", LanguageStore.read(root, "zh-CN"));
        try { LanguageStore.write(root, "de"); fail(); } catch (IOException expected) {}
        assertEquals("ja", LanguageStore.read(root, "zh-CN"));
        File file = new File(root, "launcher-language.txt");
        // read trims surrounding whitespace. Text that is not an id, or a file of 42 bytes, falls
        // back to the default passed in.
        Files.write(file.toPath(), " en \n".getBytes(StandardCharsets.US_ASCII));
        assertEquals("en", LanguageStore.read(root, "zh-CN"));
        Files.write(file.toPath(), "english".getBytes(StandardCharsets.US_ASCII));
        assertEquals("zh-CN", LanguageStore.read(root, "zh-CN"));
        Files.write(file.toPath(), ("en" + " ".repeat(40)).getBytes(StandardCharsets.US_ASCII));
        assertEquals("zh-CN", LanguageStore.read(root, "zh-CN"));
        // After several writes, the root still holds only the language file.
        assertEquals(1, root.list().length);
    }

    @Test public void zoneNeedsAllThreeFilesOfTheMode() throws Exception {
        File game = folder.getRoot();
        // With no zone files, "auto" gives "" rather than null.
        assertEquals("", GameLanguage.zone(game, "auto", false));
        // LanguageTest.zones creates the files for only one of the two modes, so the other mode
        // gives null. Deleting one file (common_mp.ff) makes that mode incomplete as well.
        LanguageTest.zones(game, "russian", true);
        assertNull(GameLanguage.zone(game, "russian", false));
        assertEquals("russian", GameLanguage.zone(game, "russian", true));
        new File(game, "zone/russian/common_mp.ff").delete();
        assertNull(GameLanguage.zone(game, "russian", true));
        // An unknown name maps to index 0, and the native code for russian is 6.
        assertEquals(0, GameLanguage.index("klingon"));
        assertEquals(6, GameLanguage.NATIVE[GameLanguage.index("russian")]);
    }

    @Test public void chineseFallsBackToEnglishOnlyWithValidFonts() throws Exception {
        File game = folder.getRoot();
        LanguageTest.zones(game, "english", false);
        // Chinese with only English zones and no fonts gives null.
        assertNull(GameLanguage.zone(game, "chinese", false));
        LanguageTest.fonts(game, 6);
        // Once the fonts pass the check, Chinese falls back to the English zones for the mode they
        // were created for (false) but not for the other mode. Real Chinese zones take priority
        // when present.
        assertNull(ResourceProfile.error(game));
        assertEquals("english", GameLanguage.zone(game, "chinese", false));
        assertNull(GameLanguage.zone(game, "chinese", true));
        LanguageTest.zones(game, "chinese", false);
        assertEquals("chinese", GameLanguage.zone(game, "chinese", false));
    }

    @Test public void fontArchiveFaultsAreReported() throws Exception {
        File game = folder.getRoot();
        File archive = new File(game, ResourceProfile.CHINESE_FONTS);
        // An archive missing gamefonts_pc_small.iwi produces a message that names both the archive
        // and the missing entry.
        Host.write(archive, Host.zip("images/gamefonts_pc_normal.iwi", LanguageTest.font(40, 6)));
        assertEquals(L.t("汉化字库不完整：") + ResourceProfile.CHINESE_FONTS + L.t(" 中缺少 ")
            + "images/gamefonts_pc_small.iwi", ResourceProfile.error(game));
        byte[] wrongSize = LanguageTest.font(40, 6);
        // Overwriting byte 12 of an otherwise valid font makes the check name that entry in the
        // error.
        wrongSize[12] = 41;
        Host.write(archive, Host.zip("images/gamefonts_pc_normal.iwi", wrongSize,
            "images/gamefonts_pc_small.iwi", LanguageTest.font(40, 6), "images/gamefonts_pc_extrabig.iwi", LanguageTest.font(40, 6)));
        assertTrue(ResourceProfile.error(game).contains("gamefonts_pc_normal.iwi"));
        // Ten zero bytes give the "damaged or mismatched format" message, and a file that is no
        // ZIP at all gives the "cannot read" message.
        Host.write(archive, Host.zip("images/gamefonts_pc_normal.iwi", new byte[10],
            "images/gamefonts_pc_small.iwi", LanguageTest.font(40, 6), "images/gamefonts_pc_extrabig.iwi", LanguageTest.font(40, 6)));
        assertTrue(ResourceProfile.error(game).startsWith(L.t("汉化字体损坏或格式不匹配：")));
        Host.write(archive, "not a zip".getBytes(StandardCharsets.US_ASCII));
        assertTrue(ResourceProfile.error(game).startsWith(L.t("无法读取汉化字库：")));
    }
}
