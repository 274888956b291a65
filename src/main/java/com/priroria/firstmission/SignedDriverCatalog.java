/*
 * Downloads a catalog of driver entries over HTTPS, checks its Ed25519 signature and limits, and
 * caches the raw envelope in app storage. refresh fetches through open, verifies against the last
 * recorded sequence, writes the cache, then stores the new sequence. entries re-verifies the
 * cached file on every call and yields an empty array on any failure. The cache file name and the
 * sequence preference key both derive from DriverRegistry.sha of the configured key, so each key
 * has its own cache and downgrade floor.
 */
package com.priroria.firstmission;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class SignedDriverCatalog {

    /**
     * The signature covers only the base64-decoded payload bytes, so the outer schema field is not
     * signed; the returned object is the parsed payload, with each entry tagged by trust.
     */
    static JSONObject verify(byte[] envelope, String base64PublicKey, long minimumSequence, long now) throws Exception {
        if (envelope.length > 1_048_576) {
            throw new IOException("Catalog too large");
        }
        JSONObject root = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
        if (root.getInt("schema") != 1) {
            throw new IOException("Unsupported catalog schema");
        }
        byte[] publicKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
        byte[] signature = Base64.decode(root.getString("signature"), Base64.DEFAULT);
        byte[] payloadBytes = Base64.decode(root.getString("payload"), Base64.DEFAULT);
        // 32 bytes and 64 bytes are the Ed25519 public key and signature sizes.
        if (publicKey.length != 32
                || signature.length != 64
                || payloadBytes.length > 524_288) {
            throw new IOException("Invalid key, signature or payload size");
        }
        EdDSAEngine engine = new EdDSAEngine();
        engine.initVerify(new EdDSAPublicKey(new EdDSAPublicKeySpec(
                publicKey,
                EdDSANamedCurveTable.getByName("Ed25519"))));
        engine.update(payloadBytes);
        if (!engine.verify(signature)) {
            throw new IOException("Ed25519 signature verification failed");
        }
        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        // A sequence equal to the minimum passes, so refetching the same catalog is allowed; only
        // a lower one is rejected.
        if (payload.getInt("schema") != 1
                || payload.getLong("sequence") < minimumSequence) {
            throw new IOException("Catalog downgrade rejected");
        }
        long expires = payload.getLong("expiresAtMs");
        // Expiry must lie in the future and at most 30 days ahead (2,592,000,000 ms): with now=0,
        // expires=2,592,000,001 is rejected.
        if (expires <= now || expires - now > 30L * 24L * 60L * 60L * 1000L) {
            throw new IOException("Catalog expired or invalid validity window");
        }
        JSONArray entries = payload.getJSONArray("entries");
        if (entries.length() > 128) {
            throw new IOException("Too many catalog entries");
        }
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            URL url = new URL(entry.getString("url"));
            if (!"https".equals(url.getProtocol())
                    || url.getUserInfo() != null
                    || url.getHost().isEmpty()
                    || !entry.getString("sha256").matches("[0-9a-f]{64}")
                    || !entry.optString("abi", "arm64-v8a").equals("arm64-v8a")) {
                throw new IOException("Invalid signed candidate");
            }
            // This marker changes only the returned object; the cached bytes never contain it.
            entry.put("trust", "ed25519");
        }
        return payload;
    }

    private final static String KEY_SIGNED_CATALOG_KEY = "signed_catalog_key";

    static String key(MainActivity activity) {
        return activity.prefs().getString(KEY_SIGNED_CATALOG_KEY, "");
    }

    static boolean configured(MainActivity activity) {
        return !activity.prefs().getString("signed_catalog_url", "").isEmpty()
                && !key(activity).isEmpty();
    }

    /**
     * The name depends on the key, so switching keys points to a different file.
     */
    static File cache(MainActivity activity) throws Exception {
        return new File(activity.getFilesDir(),
                "driver-catalog-signed-" + DriverRegistry.sha(key(activity)) + ".json");
    }

    static HttpURLConnection open(URL url) throws Exception {
        URL next = url;
        // The loop allows six requests, the first plus five redirects; a sixth redirect response
        // ends in the throw below.
        for (int redirect = 0; redirect < 6; redirect++) {
            if (!"https".equals(next.getProtocol())
                    || next.getUserInfo() != null
                    || next.getHost().isEmpty()) {
                throw new IOException("HTTPS required");
            }
            HttpURLConnection connection =
                    (HttpURLConnection) next.openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            // Redirects are followed by hand so that every hop is checked for HTTPS and absent
            // user info.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "COD4-Android-0.5.9-r2");
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            // Among non-3xx codes only 200 is accepted; 204 or 404 disconnect and throw.
            if (status < 300 || status >= 400) {
                if (status != 200) {
                    connection.disconnect();
                    throw new IOException("HTTP " + status);
                }
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) {
                throw new IOException("Invalid redirect");
            }
            // A relative Location is resolved against the current URL.
            next = new URL(next, location);
        }
        throw new IOException("Too many redirects");
    }

    static JSONArray entries(MainActivity activity) {
        try {
            File file = cache(activity);
            if (!file.isFile()) {
                return new JSONArray();
            }
            // The floor comes from preferences, so a cached file older than the recorded sequence
            // fails verification here.
            JSONObject payload = verify(CompatIO.readAllBytes(file), key(activity),
                    activity.prefs().getLong("catalog_sequence_" + DriverRegistry.sha(key(activity)), 0L),
                    System.currentTimeMillis());
            return payload.getJSONArray("entries");
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    static String refresh(MainActivity activity) throws Exception {
        String base64PublicKey = key(activity);
        File cache = cache(activity);
        long minimumSequence = activity.prefs().getLong(
                "catalog_sequence_" + DriverRegistry.sha(base64PublicKey), 0L);
        HttpURLConnection connection = open(new URL(
                activity.prefs().getString("signed_catalog_url", "")));

        byte[] body;
        try {
            // The 1,048,576 limit passed here equals the envelope size limit in verify.
            body = DriverCatalog.read(connection.getInputStream(), 1_048_576L);
        } finally {
            connection.disconnect();
        }
        JSONObject payload = verify(body, base64PublicKey, minimumSequence, System.currentTimeMillis());
        long sequence = payload.getLong("sequence");
        // An unchanged sequence number must carry the identical payload.
        if (cache.isFile() && sequence == minimumSequence) {
            JSONObject old = new JSONObject(new String(CompatIO.readAllBytes(cache), StandardCharsets.UTF_8));
            JSONObject candidate = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (!old.getString("payload").equals(candidate.getString("payload"))) {
                throw new IOException("Catalog changed without sequence increment");
            }
        }
        File temporary = new File(activity.getFilesDir(), "driver-signed-catalog.tmp");
        CompatIO.write(temporary, body);
        // The body is written to a temporary file first and then moved with the atomic-move and
        // replace options, so the cache is not written in place.
        CompatIO.move(temporary, cache, CompatIO.ATOMIC_MOVE, CompatIO.REPLACE_EXISTING);
        // The sequence is recorded only after the cache is replaced; commit writes it
        // synchronously, raising the downgrade floor for later calls.
        activity.prefs().edit()
                .putLong("catalog_sequence_" + DriverRegistry.sha(base64PublicKey), sequence)
                .commit();
        return "Ed25519 verified · sequence=" + sequence + " · entries=" + payload.getJSONArray("entries").length();
    }
}
