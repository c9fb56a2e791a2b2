package app.call;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galrirel.app.CallActionReceiver;
import com.galrirel.app.IncomingCallActivity;
import com.galrirel.app.MainActivity;
import com.galrirel.app.R;

/**
 * Incoming call state: the ringing notification (id 2), the ringtone and the current call.
 * Start, stop and the avatar refresh share one lock so a late avatar cannot bring back the
 * notification of a call that already stopped.
 */
public final class CallNotifier {
    public static volatile CallInfo currentCall;
    /** Call actions (declines from the call screen or the notification) run here. */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /** Ringing work (stopping it once a call is answered) runs here. */
    public static final Handler ringer = new Handler(Looper.getMainLooper());
    /** Closes the incoming call screen when the far side ends the call. */
    public static volatile Runnable listener;

    private static final int NOTIFICATION_ID = 2;
    private static final Object lock = new Object();
    private static Ringtone ringtone;

    public static void startRinging(Context ctx, CallInfo call) {
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        synchronized (lock) {
            currentCall = call;
            postNotification(app, call);
            startRingtone(app);
        }
        String picture = call.picture;
        if (picture != null && !picture.trim().isEmpty()) {
            // loadAvatar does network I/O, so the notification is shown first and updated after.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap avatar = ChatNotifier.loadAvatar(app, picture);
                    if (avatar == null) return;
                    synchronized (lock) {
                        if (currentCall != call) return;
                        call.avatar = avatar;
                        postNotification(app, call);
                    }
                }
            }).start();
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
            handler.post(new Runnable() {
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
                // The avatar refresh re-posts the notification; it must not alert twice.
                .setOnlyAlertOnce(true)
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
            // No ringtone available (or no audio); the notification still rings via its channel.
        }
    }
}
