package com.galrirel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.call.MessageActionTask;

public final class MessageActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String chat = intent.getStringExtra("chat");
        // Intents without a "chat" extra are dropped before goAsync, so no pending result is left
        // open.
        if (chat == null) return;
        Context app = ctx.getApplicationContext();
        final PendingResult result = goAsync();
        // Handles the action on a background thread while the broadcast is kept pending.
        new Thread(new MessageActionTask(intent, app, chat, result)).start();
    }
}
