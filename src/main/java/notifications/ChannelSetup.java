package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.provider.Settings;

/**
 * The app's four notification channels, built step by step by App.onCreate (API 26+ only).
 * Order: first = messages ("secx_messages"), second = background service ("secx_service"),
 * third = incoming calls ("secx_calls"), fourth = ongoing call ("secx_ongoing").
 * The two alerting channels (messages and calls) are first and third, so they are the ones that
 * get the shared applyCommonSettings (lights) and applyCommonExtras (vibration) steps.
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

    // Shared by the alerting channels (first and third).

    public static void applyCommonSettings(NotificationChannel ch) {
        ch.enableLights(true);
        ch.setLightColor(LIGHT_COLOR);
    }

    public static void applyCommonExtras(NotificationChannel ch) {
        ch.enableVibration(true);
    }

    // First: chat messages.

    public static NotificationChannel createFirstChannel() {
        NotificationChannel ch = new NotificationChannel("secx_messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("New chat messages");
        return ch;
    }

    public static void configureFirstChannel(NotificationChannel ch) {
        ch.setShowBadge(true);
    }

    public static void adjustFirstChannel(NotificationChannel ch) {
        // Message text stays hidden on a secure lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static void extendFirstChannel(NotificationChannel ch) {
        ch.setVibrationPattern(MESSAGE_VIBRATION);
    }

    public static void finishFirstChannel(NotificationChannel ch) {
        ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                audio.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
    }

    // Second: the RealtimeService foreground notification.

    public static NotificationChannel createSecondChannel() {
        NotificationChannel ch = new NotificationChannel("secx_service", "Background connection", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Keeps the connection that delivers new messages and calls");
        return ch;
    }

    public static void configureSecondChannel(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    public static void adjustSecondChannel(NotificationChannel ch) {
        // Nothing worth seeing on the lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
    }

    public static void finishSecondChannel(NotificationChannel ch) {
        ch.setSound(null, null);
    }

    // Third: incoming calls.

    public static NotificationChannel createThirdChannel() {
        NotificationChannel ch = new NotificationChannel("secx_calls", "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Ringing for incoming calls");
        return ch;
    }

    public static void configureThirdChannel(NotificationChannel ch) {
        // The caller is shown on the lock screen so the call can be answered from there.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void adjustThirdChannel(NotificationChannel ch) {
        ch.setVibrationPattern(RING_VIBRATION);
    }

    public static void finishThirdChannel(NotificationChannel ch) {
        // CallNotifier plays and stops the ringtone itself; a channel sound would ring twice.
        ch.setSound(null, null);
    }

    // Fourth: ongoing call; informative only.

    public static NotificationChannel createFourthChannel() {
        NotificationChannel ch = new NotificationChannel("secx_ongoing", "Ongoing call", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Shown while a call is in progress");
        return ch;
    }

    public static void configureFourthChannel(NotificationChannel ch) {
        ch.setSound(null, null);
    }
}
