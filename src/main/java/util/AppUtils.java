package util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.os.BundleCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.galrirel.app.Watchdog;

import java.util.concurrent.TimeUnit;

public abstract class AppUtils {
    /** Schedules the Watchdog every 15 minutes; KEEP leaves an existing schedule alone. */
    public static void initialize(Context ctx) {
        try {
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("watchdog", ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(Watchdog.class, 15, TimeUnit.MINUTES).build());
        } catch (IllegalStateException ignored) {
            // WorkManager is not initialised (e.g. the startup provider is disabled).
        }
    }

    public static Parcelable getParcelable(String key, Bundle bundle) {
        if (bundle == null) return null;
        return BundleCompat.getParcelable(bundle, key, Parcelable.class);
    }
}
