/*
 * Handles only the decline-call broadcast and ignores every other action. It reads the call_id
 * extra, which may be null, and posts an ActionRunnable with that id, the code 11 and the
 * application context to CallNotifier.handler.
 */
package com.galrirel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

import app.call.CallNotifier;

import ui.ActionRunnable;

public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (Objects.equals(intent.getAction(), "com.galrirel.app.DECLINE_CALL")) {
            String callId = intent.getStringExtra("call_id");
            Context app = ctx.getApplicationContext();
            CallNotifier.handler.post(new ActionRunnable(callId, 11, app));
        }
    }
}
