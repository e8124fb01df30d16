/*
 * Calls NotamSyncWorker.doWork directly against a local HTTPS backend. The backend is fed from a
 * temporary NOTAM file and checks against the same CapacitorStorage preferences the app uses. Each
 * test changes the stored location, token or session cookie, the data file, or the server's state,
 * then checks the Result and what ends up in notam_cache. Only NOTAMs near the stored location are
 * cached. Missing input or rejected credentials end as success without touching the cache. A data
 * or connection failure asks for a retry and keeps the old cache.
 */
package com.welviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkerParameters;

import backend.NotamBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotamSyncWorkerTest {

    private static final String LOCATION = "{\"lat\":47.45,\"lon\":8.55}";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    private Path data;
    private NotamBackend backend;

    @Before
    public void setUp() throws Exception {
        // One NOTAM 5 km from LOCATION, one 670 km away.
        data = tmp.newFile().toPath();
        Files.write(data, List.of("A0001/26,47.46,8.62,RWY 14/32 CLSD", "B0002/26,52.36,13.50,TWY A CLSD"));
        // This token equals the one the backend is started with, so every request is authorized
        // unless a test changes it.
        prefs.edit().putString("last_location", LOCATION).putString("sora_auth_token", "t0k3n").commit();
        backend = new NotamBackend(data, "t0k3n", "session=abc");
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Builds the worker by hand with a fresh id, no input data and no tags, and runs doWork on
     * this thread instead of enqueueing it.
     */
    private Result sync() {
        return new NotamSyncWorker(context, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
            List.of(), new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null)).doWork();
    }

    private String cache() {
        return prefs.getString("notam_cache", "");
    }

    @Test
    public void syncCachesOnlyNearbyNotams() {
        assertEquals(Result.success(), sync());
        assertTrue(cache().contains("A0001/26"));
        assertFalse(cache().contains("B0002/26"));
    }

    @Test
    public void sessionCookieAloneFetches() {
        prefs.edit().remove("sora_auth_token").commit();
        // With no token stored, only this cookie can authorize the request; it matches the
        // session=abc the backend was started with.
        CookieManager.getInstance().setCookie(NotamSyncWorker.BASE_URL, "session=abc");
        assertEquals(Result.success(), sync());
        assertTrue(cache().contains("A0001/26"));
    }

    @Test
    public void noLocationOrNoCredentialsSkipsTheRun() {
        prefs.edit().remove("last_location").commit();
        assertEquals(Result.success(), sync());
        prefs.edit().putString("last_location", LOCATION).remove("sora_auth_token").commit();
        assertEquals(Result.success(), sync());
        // Both skipped runs report success, yet neither writes a cache entry.
        assertEquals("", cache());
    }

    @Test
    public void failuresKeepThePreviousCache() throws Exception {
        prefs.edit().putString("notam_cache", "previous").putString("sora_auth_token", "wrong").commit();
        // The backend answers 401 to the wrong token, and the worker still reports success with
        // "previous" left in place.
        assertEquals(Result.success(), sync());
        prefs.edit().putString("sora_auth_token", "t0k3n").commit();
        // Without its data file the backend replies 503.
        Files.delete(data);
        assertEquals(Result.retry(), sync());
        // With the server stopped the connection itself fails, which also gives retry.
        backend.stop();
        assertEquals(Result.retry(), sync());
        // None of the three failed runs overwrote the earlier cache.
        assertEquals("previous", cache());
    }
}
