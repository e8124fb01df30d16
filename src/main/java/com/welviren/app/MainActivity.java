package com.welviren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Must match the preferences file NotamSyncWorker writes, or the bridge reads an empty cache.
     */
    private static final String PREFS_NAME  = "CapacitorStorage";
    private static final String KEY_NOTAM_CACHE = "notam_cache";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expose AndroidCache.getNotamCache() to the WebView so that
        // the web layer can read the native NOTAM cache.
        getBridge().getWebView().addJavascriptInterface(
            new NotamCacheBridge(this), "AndroidCache");

        // Schedule background NOTAM sync
        NotamSyncScheduler.schedule(getApplicationContext());
    }

    /**
     * Exposes a single synchronous method to JavaScript running in the WebView.
     * Called as: window.AndroidCache.getNotamCache()
     */
    public static class NotamCacheBridge {
        private final Context ctx;

        NotamCacheBridge(Context context) {
            // Application context, so the WebView bridge never keeps this Activity alive after it
            // is destroyed.
            this.ctx = context.getApplicationContext();
        }

        @JavascriptInterface
        public String getNotamCache() {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Returns an empty string, never null, until the worker has stored a first response.
            return prefs.getString(KEY_NOTAM_CACHE, "");
        }
    }
}
