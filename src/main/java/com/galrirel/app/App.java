/*
 * On startup, on API 26 and above, builds and registers four notification channels: messages,
 * service, calls and ongoing call. Each channel gets a beginChannel call, a create call and a
 * chain of ChannelSetup steps before NotificationManager.createNotificationChannel.
 * AppUtils.initialize then runs on every API level. The static inForeground flag is volatile, so a
 * write on one thread is seen by reads on others.
 */
package com.galrirel.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import notifications.ChannelSetup;

import util.AppUtils;

public final class App extends Application {
    public static volatile boolean inForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel and createNotificationChannel exist only from API 26, so older
        // devices go straight to initialization.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Any Throwable from prepare is swallowed, so channel creation goes ahead even when
            // prepare fails.
            try {
                ChannelSetup.prepare(nm);
            } catch (Throwable ignored) {
            }
            ChannelSetup.beginChannel();
            NotificationChannel messagesChannel = ChannelSetup.createMessagesChannel();
            ChannelSetup.configureMessagesChannel(messagesChannel);
            ChannelSetup.adjustMessagesChannel(messagesChannel);
            ChannelSetup.applyCommonSettings(messagesChannel);
            ChannelSetup.applyCommonExtras(messagesChannel);
            ChannelSetup.extendMessagesChannel(messagesChannel);
            ChannelSetup.finishMessagesChannel(messagesChannel);
            nm.createNotificationChannel(messagesChannel);

            // The service channel goes only through its own configure, adjust and finish steps,
            // with no common settings or extras.
            ChannelSetup.beginChannel();
            NotificationChannel serviceChannel = ChannelSetup.createServiceChannel();
            ChannelSetup.configureServiceChannel(serviceChannel);
            ChannelSetup.adjustServiceChannel(serviceChannel);
            ChannelSetup.finishServiceChannel(serviceChannel);
            nm.createNotificationChannel(serviceChannel);

            ChannelSetup.beginChannel();
            NotificationChannel callsChannel = ChannelSetup.createCallsChannel();
            ChannelSetup.configureCallsChannel(callsChannel);
            ChannelSetup.applyCommonSettings(callsChannel);
            ChannelSetup.applyCommonExtras(callsChannel);
            ChannelSetup.adjustCallsChannel(callsChannel);
            ChannelSetup.finishCallsChannel(callsChannel);
            nm.createNotificationChannel(callsChannel);

            // Unlike the messages and calls channels, the ongoingCallChannel gets no common settings or extras.
            ChannelSetup.beginChannel();
            NotificationChannel ongoingCallChannel = ChannelSetup.createOngoingCallChannel();
            ChannelSetup.configureOngoingCallChannel(ongoingCallChannel);
            nm.createNotificationChannel(ongoingCallChannel);
        }
        AppUtils.initialize(this);
    }
}
