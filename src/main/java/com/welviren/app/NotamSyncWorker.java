package com.welviren.app;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class NotamSyncWorker extends Worker {

    static final String BASE_URL   = "https://backend.example";
    private static final String PREFS_NAME         = "CapacitorStorage";
    private static final String KEY_LAST_LOCATION  = "last_location";
    private static final String KEY_NOTAM_CACHE    = "notam_cache";
    private static final int    RADIUS_KM          = 50;

    public NotamSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // ── Read last known location from SharedPreferences ───────────────
        double[] loc = readLastLocation();
        // Success rather than retry avoids WorkManager back-off until the next scheduled run.
        if (loc == null) {
            // Location not yet available — not an error, just wait for next run
            return Result.success();
        }

        // ── Read auth token from SharedPreferences ────────────────────────
        // The WebView cookie is used as well, if present.
        String authToken = readAuthToken();
        String cookie = CookieManager.getInstance().getCookie(BASE_URL);

        // Either credential alone is enough to send the request; both are sent when both exist.
        if ((authToken == null || authToken.isEmpty()) &&
            (cookie    == null || cookie.isEmpty())) {
            // Not logged in — silent success (no token to send)
            return Result.success();
        }

        // ── Fetch NOTAMs from the backend ─────────────────────────────────
        HttpURLConnection conn = null;
        try {
            // Example: lat 47.5 and lon 8.25 give ?lat=47.5&lon=8.25&radius_km=50.
            String urlStr = BASE_URL + "/api/v1/notams"
                    + "?lat=" + loc[0]
                    + "&lon=" + loc[1]
                    + "&radius_km=" + RADIUS_KM;

            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            if (authToken != null && !authToken.isEmpty()) {
                // Authorization header (Bearer)
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
            }
            if (cookie != null && !cookie.isEmpty()) {
                // Session cookie
                conn.setRequestProperty("Cookie", cookie);
            }
            // Timeouts must be set before getResponseCode(), which opens the connection.
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Server errors retry with back-off; any other non-200 status, including 4xx, ends
                // without retry and keeps the old cache.
                return (code >= HttpURLConnection.HTTP_INTERNAL_ERROR) ? Result.retry() : Result.success();
            }

            // ── Read response body ────────────────────────────────────────
            String body = readBody(conn.getInputStream());

            // Only update cache if the response actually contains NOTAM data
            JSONObject json = new JSONObject(body);
            // A body that is not a JSON object throws and is retried; an object without notams
            // leaves the previous cache in place.
            if (!json.has("notams")) {
                return Result.success();
            }

            // ── Persist to SharedPreferences ──────────────────────────────
            // Same key that NotamCacheBridge reads.
            getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_NOTAM_CACHE, body)
                .apply();

            return Result.success();

        } catch (Exception e) {
            // Network error → retry with WorkManager back-off
            return Result.retry();
        } finally {
            // Runs on every return path, including the early non-200 returns.
            if (conn != null) conn.disconnect();
        }
    }

    // ─── Helpers ─────────────────────────────────────────────────────────

    /**
     * Reads the stored auth token.
     * Key: 'sora_auth_token'
     */
    private String readAuthToken() {
        try {
            return getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("sora_auth_token", null);
        } catch (Exception e) {
            // A read failure counts as no token.
            return null;
        }
    }

    /**
     * Reads the last position stored in SharedPreferences.
     * Returns null if no valid position has been stored yet.
     */
    private double[] readLastLocation() {
        try {
            String raw = getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_LOCATION, null);
            if (raw == null) return null;

            JSONObject obj = new JSONObject(raw);
            // Missing or non-numeric lat/lon yields null, so doWork skips the run.
            if (!obj.has("lat") || !obj.has("lon")) return null;
            return new double[]{ obj.getDouble("lat"), obj.getDouble("lon") };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * readLine drops line breaks; for JSON they are only whitespace between tokens, so parsing is
     * unaffected.
     */
    private String readBody(InputStream stream) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
}
