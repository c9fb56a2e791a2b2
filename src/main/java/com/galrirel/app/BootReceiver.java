/*
 * Reacts to any broadcast it receives, without checking the action. It sends a null action through
 * BroadcastRegistry and then initializes AppUtils, both with the application context.
 */
package com.galrirel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import service.BroadcastRegistry;

import util.AppUtils;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Context app = ctx.getApplicationContext();
        BroadcastRegistry.sendAction(app, null);
        AppUtils.initialize(app);
    }
}
