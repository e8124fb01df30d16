/*
 * Registers one periodic background sync with WorkManager under a fixed unique name, allowed to
 * run only while the device has a network connection, so calling this on every start never piles
 * up duplicate jobs.
 */
package com.welviren.app;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class NotamSyncScheduler {

    static final String WORK_NAME = "notam_sync";

    /** KEEP leaves an already scheduled sync, and its period, as it is on each start. */
    public static void schedule(Context context) {
        // Uses the shortest period WorkManager accepts, given in milliseconds to match that
        // constant's unit.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotamSyncWorker.class,
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
            .setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .build();
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
