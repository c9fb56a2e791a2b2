package app.call;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galrirel.app.CallActionReceiver;
import com.galrirel.app.IncomingCallActivity;
import com.galrirel.app.MainActivity;
import com.galrirel.app.R;

/**
 * Incoming call state: the ringing notification (id 2), the ringtone and the current call.
 * Start and stop share one lock, since the realtime socket, the call-action thread and the main
 * thread each start or stop ringing.
 */
public final class CallNotifier {
    public static volatile CallInfo currentCall;
    /**
     * Call actions (declines from the call screen or the notification) run here. They reach the
     * server, so they run on a thread of their own, not the main thread.
     */
    public static final Handler handler;
    /** Main-thread call work (stopping the ringing once a call is answered, closing the call screen) runs here. */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Closes the incoming call screen when the far side ends the call. */
    public static volatile Runnable listener;

    private static final int NOTIFICATION_ID = 2;
    private static final Object lock = new Object();
    private static Ringtone ringtone;

    static {
        HandlerThread actions = new HandlerThread("call-actions");
        actions.start();
        handler = new Handler(actions.getLooper());
    }

    /**
     * Called off the main thread (the realtime socket's listener), so the avatar is loaded first:
     * the notification opens the call screen at once, and the screen reads the avatar only then.
     */
    public static void startRinging(Context ctx, CallInfo call) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        String picture = call.picture;
        if (picture != null && !picture.trim().isEmpty()) call.avatar = ChatNotifier.loadAvatar(app, picture);
        synchronized (lock) {
            currentCall = call;
            postNotification(app, call);
            startRingtone(app);
        }
    }

    public static void stopRinging(Context ctx, boolean ended) {
        synchronized (lock) {
            stopRingtone();
            try {
                NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID);
            } catch (Throwable ignored) {
            }
            currentCall = null;
        }
        // Local answer and decline finish the call screen themselves; only a remote end closes it.
        if (ended) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Runnable close = listener;
                    listener = null;
                    if (close != null) close.run();
                }
            });
        }
    }

    public static Intent buildAnswerIntent(Context ctx, CallInfo call) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction("com.galrirel.app.ANSWER_CALL");
        intent.putExtra("call_id", call.id);
        intent.putExtra("call_from", call.from);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static void postNotification(Context ctx, CallInfo call) {
        if (!ChatNotifier.canPostNotifications(ctx)) return;
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Intent screen = new Intent(ctx, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent fullScreen = PendingIntent.getActivity(ctx, NOTIFICATION_ID, screen, flags);
        Intent decline = new Intent(ctx, CallActionReceiver.class)
                .setAction("com.galrirel.app.DECLINE_CALL")
                .putExtra("call_id", call.id);
        PendingIntent declineIntent = PendingIntent.getBroadcast(ctx, NOTIFICATION_ID, decline, flags);
        PendingIntent answerIntent = PendingIntent.getActivity(ctx, NOTIFICATION_ID + 1, buildAnswerIntent(ctx, call), flags);
        String name = call.name;
        String title = name == null || name.trim().isEmpty() ? "+" + call.from : name;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "secx_calls")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(call.video ? "Incoming video call" : "Incoming voice call")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(fullScreen)
                .setFullScreenIntent(fullScreen, true)
                .addAction(R.drawable.ic_notification, "Decline", declineIntent)
                .addAction(R.drawable.ic_notification, "Answer", answerIntent);
        if (call.avatar != null) builder.setLargeIcon(call.avatar);
        Notification notification = builder.build();
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
        }
    }

    private static void stopRingtone() {
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (Throwable ignored) {
            }
            ringtone = null;
        }
    }

    private static void startRingtone(Context ctx) {
        // A new call replaces the previous one: restart from a single ringtone.
        stopRingtone();
        try {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri == null) return;
            Ringtone r = RingtoneManager.getRingtone(ctx, uri);
            if (r == null) return;
            if (Build.VERSION.SDK_INT >= 28) r.setLooping(true);
            r.play();
            ringtone = r;
        } catch (Throwable ignored) {
            // No ringtone available (or no audio); the notification still shows and vibrates.
        }
    }
}
