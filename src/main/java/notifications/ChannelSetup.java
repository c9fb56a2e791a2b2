package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.provider.Settings;

/**
 * The app's four notification channels, built step by step by App.onCreate (API 26+ only).
 * In order: messages ("secx_messages"), background service ("secx_service"), incoming calls
 * ("secx_calls") and ongoing call ("secx_ongoing").
 * The two alerting channels (messages and calls) are the ones that get the shared
 * applyCommonSettings (lights) and applyCommonExtras (vibration) steps.
 */
public abstract class ChannelSetup {
    private static final String[] CURRENT_IDS = {"secx_messages", "secx_service", "secx_calls", "secx_ongoing"};
    // Same accent as the chat notifications' colour.
    private static final int LIGHT_COLOR = 0xFF1E90FF;
    private static final long[] MESSAGE_VIBRATION = {0, 250, 150, 250};
    private static final long[] RING_VIBRATION = {0, 1000, 1000};

    /** Audio attributes of the channel being built; reset by beginChannel. */
    private static AudioAttributes.Builder audio;

    /** Deletes "secx_" channels left by older versions that are not among the four current ids. */
    public static void prepare(NotificationManager nm) {
        for (NotificationChannel ch : nm.getNotificationChannels()) {
            String id = ch.getId();
            if (id.startsWith("secx_") && !isCurrent(id)) nm.deleteNotificationChannel(id);
        }
    }

    private static boolean isCurrent(String id) {
        for (String current : CURRENT_IDS) {
            if (current.equals(id)) return true;
        }
        return false;
    }

    /** Starts a channel with fresh sound attributes, so no usage carries over from the last one. */
    public static void beginChannel() {
        audio = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
    }

    // Shared by the alerting channels (messages and calls).

    public static void applyCommonSettings(NotificationChannel ch) {
        ch.enableLights(true);
        ch.setLightColor(LIGHT_COLOR);
    }

    public static void applyCommonExtras(NotificationChannel ch) {
        ch.enableVibration(true);
    }

    // Chat messages.

    public static NotificationChannel createMessagesChannel() {
        NotificationChannel ch = new NotificationChannel("secx_messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("New chat messages");
        return ch;
    }

    public static void configureMessagesChannel(NotificationChannel ch) {
        ch.setShowBadge(true);
    }

    public static void adjustMessagesChannel(NotificationChannel ch) {
        // Message text stays hidden on a secure lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static void extendMessagesChannel(NotificationChannel ch) {
        ch.setVibrationPattern(MESSAGE_VIBRATION);
    }

    public static void finishMessagesChannel(NotificationChannel ch) {
        ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                audio.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
    }

    // The RealtimeService foreground notification.

    public static NotificationChannel createServiceChannel() {
        NotificationChannel ch = new NotificationChannel("secx_service", "Background connection", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Keeps the connection that delivers new messages and calls");
        return ch;
    }

    public static void configureServiceChannel(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    public static void adjustServiceChannel(NotificationChannel ch) {
        // Nothing worth seeing on the lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
    }

    public static void finishServiceChannel(NotificationChannel ch) {
        ch.setSound(null, null);
    }

    // Incoming calls.

    public static NotificationChannel createCallsChannel() {
        NotificationChannel ch = new NotificationChannel("secx_calls", "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Ringing for incoming calls");
        return ch;
    }

    public static void configureCallsChannel(NotificationChannel ch) {
        // The caller is shown on the lock screen so the call can be answered from there.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void adjustCallsChannel(NotificationChannel ch) {
        ch.setVibrationPattern(RING_VIBRATION);
    }

    public static void finishCallsChannel(NotificationChannel ch) {
        // CallNotifier plays and stops the ringtone itself; a channel sound would ring twice.
        ch.setSound(null, null);
    }

    // Ongoing call; informative only.

    public static NotificationChannel createOngoingCallChannel() {
        NotificationChannel ch = new NotificationChannel("secx_ongoing", "Ongoing call", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Shown while a call is in progress");
        return ch;
    }

    public static void configureOngoingCallChannel(NotificationChannel ch) {
        ch.setSound(null, null);
    }
}
