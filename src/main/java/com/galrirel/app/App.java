package com.galrirel.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import notifications.ChannelSetup;

import util.AppUtils;

/**
 * Notification channels exist only on API 26 and up, so they are created only there.
 * AppUtils.initialize runs on every API level, after the channels.
 */
public final class App extends Application {
    public static volatile boolean inForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // A failure in prepare is swallowed, so the four channels below are still created.
            try {
                ChannelSetup.prepare(nm);
            } catch (Throwable ignored) {
            }
            ChannelSetup.beginChannel();
            NotificationChannel firstChannel = ChannelSetup.createFirstChannel();
            ChannelSetup.configureFirstChannel(firstChannel);
            ChannelSetup.adjustFirstChannel(firstChannel);
            ChannelSetup.applyCommonSettings(firstChannel);
            ChannelSetup.applyCommonExtras(firstChannel);
            ChannelSetup.extendFirstChannel(firstChannel);
            ChannelSetup.finishFirstChannel(firstChannel);
            // Every configuration step runs before this call, which registers the channel as it
            // stands at that moment.
            nm.createNotificationChannel(firstChannel);

            ChannelSetup.beginChannel();
            NotificationChannel secondChannel = ChannelSetup.createSecondChannel();
            ChannelSetup.configureSecondChannel(secondChannel);
            ChannelSetup.adjustSecondChannel(secondChannel);
            ChannelSetup.finishSecondChannel(secondChannel);
            nm.createNotificationChannel(secondChannel);

            ChannelSetup.beginChannel();
            NotificationChannel thirdChannel = ChannelSetup.createThirdChannel();
            ChannelSetup.configureThirdChannel(thirdChannel);
            ChannelSetup.applyCommonSettings(thirdChannel);
            ChannelSetup.applyCommonExtras(thirdChannel);
            ChannelSetup.adjustThirdChannel(thirdChannel);
            ChannelSetup.finishThirdChannel(thirdChannel);
            nm.createNotificationChannel(thirdChannel);

            // Unlike the first and third channels, the fourth gets no common settings or extras.
            ChannelSetup.beginChannel();
            NotificationChannel fourthChannel = ChannelSetup.createFourthChannel();
            ChannelSetup.configureFourthChannel(fourthChannel);
            nm.createNotificationChannel(fourthChannel);
        }
        AppUtils.initialize(this);
    }
}
