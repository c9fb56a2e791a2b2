package service;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.galrirel.app.RealtimeService;

/** The one way to start RealtimeService, optionally with an action for onStartCommand. */
public final class BroadcastRegistry {
    public static void sendAction(Context ctx, String action) {
        Intent intent = new Intent(ctx, RealtimeService.class);
        if (action != null) intent.setAction(action);
        try {
            ContextCompat.startForegroundService(ctx, intent);
        } catch (IllegalStateException | SecurityException ignored) {
            // Background starts are not allowed right now; the Watchdog or the next app start
            // tries again.
        }
    }
}
