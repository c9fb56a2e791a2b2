/*
 * Checks what the app sets up when it starts: four notification channels with their importance,
 * lights, vibration and sound, one unique watchdog work item, and the manifest entry for
 * WorkManager's job service. Robolectric creates App before the test runs, so all of this already
 * exists when the test reads it.
 */
package com.galrirel.app;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;

import androidx.work.WorkManager;
import androidx.work.impl.background.systemjob.SystemJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startCreatesChannelsAndSchedulesWatchdog() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        NotificationChannel msgs = nm.getNotificationChannel("secx_messages"), service = nm.getNotificationChannel("secx_service"),
                calls = nm.getNotificationChannel("secx_calls"), ongoing = nm.getNotificationChannel("secx_ongoing");
        // Messages are high importance with lights and vibration. Service notifications are low
        // and silent, calls are high with lights and vibration but no channel sound, and ongoing
        // ones are default and silent.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, msgs.getImportance());
        assertTrue(msgs.shouldShowLights() && msgs.shouldVibrate());
        assertEquals(NotificationManager.IMPORTANCE_LOW, service.getImportance());
        assertNull(service.getSound());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
        assertTrue(calls.shouldShowLights() && calls.shouldVibrate());
        assertNull(calls.getSound());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, ongoing.getImportance());
        assertNull(ongoing.getSound());
        // get blocks on WorkManager's future. Exactly one entry shows the watchdog is enqueued as
        // unique work.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("watchdog").get().size());
        // JobScheduler runs the watchdog only through WorkManager's job service, declared for it.
        ServiceInfo jobs = app.getPackageManager().getServiceInfo(new ComponentName(app, SystemJobService.class), 0);
        // The service requires BIND_JOB_SERVICE, which only the system holds, to be bound.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, jobs.permission);
    }
}
