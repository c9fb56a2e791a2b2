/*
 * A WorkManager worker that sends the KICK action through BroadcastRegistry when
 * RealtimeService.running is false; it reports success in every case.
 */
package com.galrirel.app;

import android.content.Context;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import androidx.work.ListenableWorker;
import kotlin.coroutines.Continuation;

import service.BroadcastRegistry;

import app.call.ChatNotifier;

public final class Watchdog extends CoroutineWorker {
    public Watchdog(Context ctx, WorkerParameters p) {
        super(ctx, p);
    }

    @Override
    public Object doWork(Continuation<? super ListenableWorker.Result> continuation) {
        if (!RealtimeService.running) {
            Context context = getApplicationContext();
            BroadcastRegistry.sendAction(context, "com.galrirel.app.KICK");
        }
        // The flag is read again after the kick, so onServiceDown runs only if the service still
        // reports not running at that moment.
        if (!RealtimeService.running) {
            Context context = getApplicationContext();
            ChatNotifier.instance.onServiceDown(context);
        }
        return ListenableWorker.Result.success();
    }
}
