/*
 * Robolectric tests for driver catalogs: a signed catalog fetched from a loopback HTTPS server,
 * the checks SignedDriverCatalog.verify applies, and the cached DriverCatalog list with its
 * download limits. payload builds catalog JSON with a sequence, an expiry and one entry; envelope
 * signs a separate byte array, so passing two different arrays gives a well-formed envelope whose
 * signature fails. KEYS is generated once per test class, and PUBLIC, its raw public key in
 * Base64, is the key the tests configure.
 */
package com.priroria.firstmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.KeyPairGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DriverCatalogTest {
    static final KeyPair KEYS = new KeyPairGenerator().generateKeyPair();
    static final String PUBLIC = Base64.getEncoder().encodeToString(((EdDSAPublicKey) KEYS.getPublic()).getAbyte());

    /**
     * The sha256 is fixed at 64 hex characters, and the URL varies so tests can reach the scheme
     * check.
     */
    static byte[] payload(long sequence, long expires, String url) throws Exception {
        return new JSONObject().put("schema", 1).put("sequence", sequence).put("expiresAtMs", expires)
            .put("entries", new JSONArray().put(new JSONObject().put("name", "Signed Turnip").put("url", url)
                .put("sha256", "a".repeat(64)).put("family", "Turnip"))).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The signature covers signed, not payload; passing a different array builds a signature
     * mismatch.
     */
    static byte[] envelope(byte[] payload, byte[] signed) throws Exception {
        EdDSAEngine engine = new EdDSAEngine();
        engine.initSign(KEYS.getPrivate());
        engine.update(signed);
        return new JSONObject().put("schema", 1).put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(engine.sign())).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A loopback HTTPS server with a certificate made for this run, trusted by this process only. */
    static HttpsServer server(byte[][] body) throws Exception {
        // The keystore is generated once under target and reused on later runs, and keytool must
        // exit with 0.
        File store = new File("target/catalog-test.p12");
        if (!store.isFile()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "loopback",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store)) { keys.load(input, "secret".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is both key store and trust store, so the certificate it made is trusted.
        // Setting the default socket factory makes HttpsURLConnection in this process accept it.
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Port 0 gives a free ephemeral port, read back later for the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // The handler reads body[0] on every request, so a test can swap the response between
        // checks.
        server.createContext("/catalog.json", exchange -> {
            exchange.sendResponseHeaders(200, body[0].length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body[0]); }
        });
        server.start();
        return server;
    }

    @Test public void signedCatalogRefreshesOverHttpsAndATamperedOneIsRefused() throws Exception {
        byte[][] body = new byte[1][];
        HttpsServer server = server(body);
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/catalog.json";
            // Sequence 5, valid for one day ahead.
            byte[] good = payload(5, System.currentTimeMillis() + 86_400_000L, "https://127.0.0.1/driver.zip");
            body[0] = envelope(good, good);
            MainActivity launcher = DriverJobsTest.launcher(false);
            launcher.signedCatalogSettings();
            // The settings dialog's first two fields take the catalog URL and the public key.
            java.util.List<android.view.View> fields = Host.all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
            ((EditText) fields.get(0)).setText(url);
            ((EditText) fields.get(1)).setText(PUBLIC);
            GameOptionsTest.save();
            assertTrue(SignedDriverCatalog.configured(launcher));
            launcher.checkDriverCatalog(true);
            // Waits until the check has finished and a message starting with Ed25519 is shown.
            Host.settle(() -> !launcher.catalogChecking.get() && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && PlayModesTest.message().startsWith("Ed25519"));
            assertEquals("Ed25519 verified · sequence=5 · entries=1", PlayModesTest.message());
            assertEquals("Signed Turnip", SignedDriverCatalog.entries(launcher).getJSONObject(0).getString("name"));
            launcher.onlineDrivers();
            Host.settle(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
            assertTrue(((String) ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(1)).contains("Ed25519"));

            byte[] tampered = payload(6, System.currentTimeMillis() + 86_400_000L, "https://127.0.0.1/other.zip");
            // The payload claims sequence 6, but the signature covers the sequence-5 bytes.
            // Verification fails, and the stored sequence for this key stays 5.
            body[0] = envelope(tampered, good);
            launcher.checkDriverCatalog(true);
            Host.settle(() -> !launcher.catalogChecking.get() && PlayModesTest.message().startsWith(L.t("仓库检查失败：")));
            assertEquals(L.t("仓库检查失败：") + "Ed25519 signature verification failed", PlayModesTest.message());
            assertEquals(5, launcher.prefs().getLong("catalog_sequence_" + DriverRegistry.sha(PUBLIC), 0));
        } finally { server.stop(0); }
    }

    /**
     * Passes only if verify throws with exactly the expected message.
     */
    static void refused(byte[] envelope, long minimum, String reason) {
        try { SignedDriverCatalog.verify(envelope, PUBLIC, minimum, System.currentTimeMillis()); fail(reason); }
        catch (Exception expected) { assertEquals(reason, expected.getMessage()); }
    }

    @Test public void verifyChecksSignatureSequenceWindowAndEntries() throws Exception {
        long now = System.currentTimeMillis();
        byte[] good = payload(3, now + 60_000, "https://example.org/x.zip");
        // A sequence equal to the minimum (3 and 3) is accepted, and verify marks entries with
        // trust ed25519.
        assertEquals("ed25519", SignedDriverCatalog.verify(envelope(good, good), PUBLIC, 3, now)
            .getJSONArray("entries").getJSONObject(0).getString("trust"));
        // The same catalog with a minimum of 4 counts as a downgrade.
        refused(envelope(good, good), 4, "Catalog downgrade rejected");
        byte[] old = payload(3, now - 1, "https://example.org/x.zip");
        // An expiry already passed is refused, and so is one 31 days ahead.
        refused(envelope(old, old), 0, "Catalog expired or invalid validity window");
        byte[] far = payload(3, now + 31L * 86_400_000L, "https://example.org/x.zip");
        refused(envelope(far, far), 0, "Catalog expired or invalid validity window");
        // An http download URL is refused as a candidate, even though it is signed.
        byte[] plain = payload(3, now + 60_000, "http://example.org/x.zip");
        refused(envelope(plain, plain), 0, "Invalid signed candidate");
        refused(envelope(good, plain), 0, "Ed25519 signature verification failed");
        // The schema is changed only in the envelope, with a valid signature, so the schema check
        // alone is what refuses it.
        refused(new JSONObject(new String(envelope(good, good), StandardCharsets.UTF_8)).put("schema", 2).toString().getBytes(StandardCharsets.UTF_8),
            0, "Unsupported catalog schema");
    }

    @Test public void catalogCacheKeepsThePinnedEntryFirst() throws Exception {
        File root = java.nio.file.Files.createTempDirectory("catalog").toFile();
        // With no cache file the list holds only the pinned entry.
        assertEquals(1, DriverCatalog.entries(root).length());
        String pinned = DriverCatalog.pinned().getString("url");
        // The cache repeats the pinned URL and adds one more. The result has two entries, pinned
        // first, so the duplicate is dropped and other lands at index 1.
        Host.write(DriverCatalog.cache(root), new JSONObject().put("entries", new JSONArray()
            .put(new JSONObject().put("name", "dup").put("url", pinned))
            .put(new JSONObject().put("name", "other").put("url", "https://github.com/a/b/releases/download/t/x.zip"))).toString().getBytes(StandardCharsets.UTF_8));
        JSONArray entries = DriverCatalog.entries(root);
        assertEquals(2, entries.length());
        assertEquals("other", entries.getJSONObject(1).getString("name"));
        // An unparseable cache falls back to the pinned entry alone.
        Host.write(DriverCatalog.cache(root), "{broken".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, DriverCatalog.entries(root).length());
        // An https GitHub content host is accepted; plain http, a URL with user info, and a
        // look-alike host ending in another domain are refused.
        assertTrue(DriverCatalog.upstream(new java.net.URL("https://objects.githubusercontent.com/x")));
        assertTrue(!DriverCatalog.upstream(new java.net.URL("http://github.com/x")));
        assertTrue(!DriverCatalog.upstream(new java.net.URL("https://user@github.com/x")));
        assertTrue(!DriverCatalog.upstream(new java.net.URL("https://github.com.evil.net/x")));
        // Eleven bytes against a limit of 10 must throw.
        try { DriverCatalog.read(new java.io.ByteArrayInputStream(new byte[11]), 10); fail(); }
        catch (IOException expected) { assertEquals("Download exceeds size limit", expected.getMessage()); }
        // A two-character sha256 is refused with this message before anything is downloaded.
        try { DriverCatalog.download(new JSONObject().put("sha256", "AB"), root, 35); fail(); }
        catch (IOException expected) { assertEquals(L.t("上游未提供SHA-256，此候选不能在线安装。"), expected.getMessage()); }
    }
}
