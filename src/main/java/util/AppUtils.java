package util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.os.BundleCompat;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.galrirel.app.Watchdog;

import java.util.concurrent.TimeUnit;

public abstract class AppUtils {
    /**
     * Schedules the Watchdog every 15 minutes; KEEP leaves an existing schedule alone. The first
     * check comes one period later: whoever starts the app starts the service anyway.
     */
    public static void initialize(Context ctx) {
        try {
            // The startup provider normally initialises WorkManager; where it has not run, the
            // defaults apply.
            if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, new Configuration.Builder().build());
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("watchdog", ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(Watchdog.class, 15, TimeUnit.MINUTES)
                            .setInitialDelay(15, TimeUnit.MINUTES).build());
        } catch (IllegalStateException ignored) {
            // WorkManager is not initialised (e.g. the startup provider is disabled).
        }
    }

    public static Parcelable getParcelable(String key, Bundle bundle) {
        if (bundle == null) return null;
        return BundleCompat.getParcelable(bundle, key, Parcelable.class);
    }
}
