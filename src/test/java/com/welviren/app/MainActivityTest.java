/*
 * Checks under Robolectric that starting MainActivity exposes a JavaScript interface named
 * AndroidCache, which reads notam_cache from the CapacitorStorage preferences at call time. It
 * also checks that starting twice leaves exactly one unique sync job, with the same id both times.
 */
package com.welviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startExposesCacheAndSchedulesOneSync() throws Exception {
        // What the device does: a WebView package, and the manifest's provider created at process start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // WorkManager.getInstance below depends on WorkManager having been set up by this startup
        // provider, and the authority must match the one declared for the app.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.welviren.app.androidx-startup");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.NotamCacheBridge cache = (MainActivity.NotamCacheBridge)
            shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidCache");
        // Nothing stored yet reads as an empty string, not null.
        assertEquals("", cache.getNotamCache());
        // commit writes synchronously, so the bridge's very next read already sees this value.
        activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .putString("notam_cache", "{\"notams\":[]}").commit();
        assertEquals("{\"notams\":[]}", cache.getNotamCache());

        WorkManager workManager = WorkManager.getInstance(activity);
        List<WorkInfo> first = workManager.getWorkInfosForUniqueWork(NotamSyncScheduler.WORK_NAME).get();
        assertEquals(1, first.size());
        // WorkManager tags each request with its worker's full class name, which ties this job to
        // NotamSyncWorker.
        assertTrue(first.get(0).getTags().contains(NotamSyncWorker.class.getName()));

        // A second full start must neither add a job nor replace the first, so both the count and
        // the id stay the same.
        Robolectric.buildActivity(MainActivity.class).setup();
        List<WorkInfo> second = workManager.getWorkInfosForUniqueWork(NotamSyncScheduler.WORK_NAME).get();
        assertEquals(1, second.size());
        assertEquals(first.get(0).getId(), second.get(0).getId());
    }
}
