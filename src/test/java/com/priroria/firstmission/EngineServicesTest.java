/*
 * Checks engine-side helpers in plain JUnit: the asset downloader against a loopback HTTP server,
 * AES-CBC encryption, server-address rules, campaign map discovery and installation of patch
 * resources. Each test builds its game folder in its own TemporaryFolder, so files written by one
 * test never reach another. The download test configures a root, starts a download with begin and
 * then polls through finish until the downloader reports a final state.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineServicesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), and returns the first nonzero
     * state. A return of 0 means nothing finished in time. The test expects 1 for a completed
     * download and 2 for a refused one.
     */
    static int finish() throws Exception {
        for (int i = 0; i < 500; i++) {
            int state = AssetDownload.poll();
            if (state != 0) return state;
            Thread.sleep(10);
        }
        return 0;
    }

    @Test public void downloadsOnlyAllowedPathsAndRefusesTruncatedBodies() throws Exception {
        byte[] body = "iwd bytes".getBytes(StandardCharsets.US_ASCII);
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        // A 302 with length -1 sends no body, so a correct file at the target proves the
        // downloader followed the relative Location to /file.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/file");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // Announces 100 bytes but writes only the 9-byte body before closing, so the client gets a
        // body shorter than its Content-Length.
        server.createContext("/short", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(body);
            exchange.getResponseBody().flush();
            exchange.getHttpContext().getServer();
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File game = folder.getRoot();
            // Every relative target path passed to begin below resolves under this temporary root.
            AssetDownload.configure(game.getPath());
            assertTrue(AssetDownload.begin("mods/pack/z_mod.iwd", base + "/moved", false));
            // A result of 1 after the redirect, plus the exact bytes on disk, shows that the
            // intermediate directories mods/pack were created.
            assertEquals(1, finish());
            assertArrayEquals(body, Files.readAllBytes(new File(game, "mods/pack/z_mod.iwd").toPath()));
            // Each refusal comes back from begin at once, so these calls need no polling: main/ is
            // refused although .iwd is accepted under mods/, the ../ path would escape the root,
            // .txt is refused as an extension, and ftp is refused as a scheme.
            assertFalse(AssetDownload.begin("main/z_mod.iwd", base + "/file", false));
            assertFalse(AssetDownload.begin("mods/../../outside/z.iwd", base + "/file", false));
            assertFalse(AssetDownload.begin("mods/pack/readme.txt", base + "/file", false));
            assertFalse(AssetDownload.begin("mods/pack/z.iwd", "ftp://127.0.0.1/z.iwd", false));
            // usermaps/ with .ff is accepted as a target, so begin returns true and any failure
            // only shows later, in the polled state.
            assertTrue(AssetDownload.begin("usermaps/map/short.ff", base + "/short", false));
            assertEquals(2, finish());
            // A truncated download must leave nothing at the target path, not even a partial file.
            assertFalse(new File(game, "usermaps/map/short.ff").exists());
        } finally { server.stop(0); }
    }

    @Test public void cbcEncryptsWholeBlocksOnly() throws Exception {
        // NIST SP 800-38A F.2.1, first block.
        byte[] key = hex("2b7e151628aed2a6abf7158809cf4f3c"), iv = hex("000102030405060708090a0b0c0d0e0f");
        assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d"), PlatformCrypto.encrypt(key, iv, hex("6bc1bee22e409f96e93d7e117393172a")));
        // A 15-byte input is refused because CBC here works on whole 16-byte blocks only, with no
        // padding added.
        try { PlatformCrypto.encrypt(key, iv, new byte[15]); fail(); } catch (IllegalArgumentException expected) {}
        // A 24-byte key is refused as well, although AES itself defines 192-bit keys.
        try { PlatformCrypto.encrypt(new byte[24], iv, new byte[16]); fail(); } catch (IllegalArgumentException expected) {}
    }

    /**
     * Turns each pair of hex digits into one byte, e.g. "2b7e" gives {0x2b, 0x7e}. The cast wraps
     * values above 127, so "f1" (241) is stored as -15. Integer division silently drops a trailing
     * odd digit.
     */
    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /**
     * The port is optional, but when present it must lie in 1..65535. Host names may not contain
     * spaces, empty labels ("a..b"), a leading hyphen or a label longer than 63 characters. The
     * empty string is refused too.
     */
    @Test public void serverAddressRules() {
        assertTrue(ServerAddress.valid("localhost:28960"));
        assertTrue(ServerAddress.valid("play.example-host.net"));
        assertFalse(ServerAddress.valid("bad host:99999"));
        assertFalse(ServerAddress.valid("host:0"));
        assertFalse(ServerAddress.valid("host:65536"));
        assertFalse(ServerAddress.valid("a..b"));
        assertFalse(ServerAddress.valid("-host.net"));
        assertFalse(ServerAddress.valid("x".repeat(64) + ".net"));
        assertFalse(ServerAddress.valid(""));
    }

    /**
     * killhouse sits under a locale folder (zone/russian) and airplane sits directly in zone/, so
     * both layouts must count as present. Index 0 and index 20 are then available, while 21 and -1
     * fall outside the catalog.
     */
    @Test public void campaignFindsMissionsInAnyLocaleFolder() throws Exception {
        File game = folder.getRoot();
        assertFalse(CampaignCatalog.available(game, 0));
        Host.write(new File(game, "zone/russian/killhouse.ff"), new byte[] {1});
        Host.write(new File(game, "zone/airplane.ff"), new byte[] {1});
        assertTrue(CampaignCatalog.available(game, 0));
        assertTrue(CampaignCatalog.available(game, 20));
        assertFalse(CampaignCatalog.available(game, 21));
        assertFalse(CampaignCatalog.available(game, -1));
        // MAPS and NAMES are parallel arrays and must keep the same length.
        assertEquals(CampaignCatalog.MAPS.length, CampaignCatalog.NAMES.length);
    }

    /**
     * Each asset stream yields only its own name as bytes, so no file can match its expected hash.
     * The install must then fail with the hash message, keep the old zone file's contents, leave
     * main empty and add nothing beside main and zone in the game root.
     */
    @Test public void patchFilesWithAWrongHashAreNotPublished() throws Exception {
        File game = folder.getRoot(), zone = new File(game, "zone");
        new File(game, "main").mkdirs();
        zone.mkdirs();
        Host.write(new File(zone, Cod4xResources.FILES[0]), "old".getBytes(StandardCharsets.US_ASCII));
        try {
            Cod4xResources.installGame(game, zone, asset -> new ByteArrayInputStream(asset.getBytes(StandardCharsets.US_ASCII)));
            fail();
        } catch (IOException refused) { assertEquals(L.t("COD4x资源校验失败。"), refused.getMessage()); }
        assertEquals("old", new String(Files.readAllBytes(new File(zone, Cod4xResources.FILES[0]).toPath()), StandardCharsets.US_ASCII));
        assertEquals(0, new File(game, "main").list().length);
        assertEquals(2, game.list().length);
        try {
            // A 3 MiB stream is refused as too large, and zone still holds only the one earlier
            // file.
            Cod4xResources.install(zone, asset -> new ByteArrayInputStream(new byte[3 * 1024 * 1024]));
            fail();
        } catch (IOException refused) { assertEquals(L.t("COD4x资源过大。"), refused.getMessage()); }
        assertEquals(1, zone.list().length);
    }

    /**
     * An accepted companion ZIP must have images/radar_mp.iwi starting with the IWi header shown
     * here. A different entry name, a 2-byte entry, a ZIP signature in place of that header, or
     * data that is no ZIP at all must each throw IOException.
     */
    @Test public void companionArchiveNeedsARadarImage() throws Exception {
        byte[] header = {'I', 'W', 'i', 6};
        Cod4xResources.verifyCompanion(Host.zip("images/radar_mp.iwi", header));
        for (byte[] bad : new byte[][] {Host.zip("images/other.iwi", header), Host.zip("images/radar_mp.iwi", new byte[] {'I', 'W'}),
                Host.zip("images/radar_mp.iwi", new byte[] {'P', 'K', 3, 4}), "plain".getBytes(StandardCharsets.US_ASCII)}) {
            try { Cod4xResources.verifyCompanion(bad); fail(); } catch (IOException expected) {}
        }
    }
}
