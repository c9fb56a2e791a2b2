/*
 * Runs as a foreground service that keeps one OkHttp WebSocket open using the session cookies.
 * While the running flag is set, it reconnects five seconds after the socket closes or fails. Each
 * start command can switch the shared notification between the background and call variants, then
 * calls connect. Frames are parsed on the listener thread: message frames queue a chat sync on one
 * worker thread, call frames start ringing and call_end frames stop it. The socket field, guarded
 * by the instance lock, decides which socket's callbacks are acted on.
 */
package com.galrirel.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import app.call.ApiClient;
import app.call.CallInfo;
import app.call.CallNotifier;
import app.call.ChatNotifier;

/**
 * Foreground service holding the realtime WebSocket. Server frames only tell the app that
 * something changed: chat state is always re-read through ChatNotifier.syncChats.
 */
public final class RealtimeService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy; reconnect and dropAndRetry check it so no
     * reconnect is scheduled or run once the service is gone.
     */
    public static volatile boolean running;

    /**
     * Both notifications use this id, so showForeground replaces one with the other in place; it
     * is also the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs syncs one at a time in submission order; after onDestroy shuts it down, sync
     * catches the rejection.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time, since the service may have stopped after this was posted.
            if (running) connect();
        }
    };
    /**
     * Guarded by this. Null means there is neither a connection nor an attempt in progress;
     * connect sets it, dropAndRetry and onDestroy clear it.
     */
    private WebSocket socket;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        showForeground(buildServiceNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, which counts as
        // no action.
        String action = intent == null ? null : intent.getAction();
        if ("com.galrirel.app.CALL_ON".equals(action)) {
            showForeground(buildCallNotification());
        } else if ("com.galrirel.app.CALL_OFF".equals(action)) {
            showForeground(buildServiceNotification());
        }
        // Every start (null, KICK, or a call action that created the service) makes sure a socket
        // is up; with a live socket this does nothing.
        connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // The pending reconnect is removed and socket is cleared under the lock, so late callbacks
        // of the old socket fail the identity checks; the close with normal code 1000 happens
        // outside the lock.
        handler.removeCallbacks(reconnect);
        WebSocket ws;
        synchronized (this) {
            ws = socket;
            socket = null;
        }
        if (ws != null) ws.close(1000, null);
        // Tasks already queued may still finish, but new ones are rejected.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showForeground(Notification notification) {
        // API 29+ needs the type declared in the manifest (dataSync).
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent openApp() {
        Intent intent = new Intent(this, MainActivity.class);
        return PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildServiceNotification() {
        return new NotificationCompat.Builder(this, "secx_service")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText("Connected for new messages")
                .setContentIntent(openApp())
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private Notification buildCallNotification() {
        return new NotificationCompat.Builder(this, "secx_ongoing")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Call in progress")
                .setContentText("Tap to return to the call")
                .setContentIntent(openApp())
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setUsesChronometer(true)
                .build();
    }

    private synchronized void connect() {
        // A socket that is still opening also counts, so repeated start commands never open a
        // second connection.
        if (socket != null) return;
        String cookies = ApiClient.getCookies();
        // Without a session there is nobody to connect as; the next KICK tries again.
        if (cookies == null) return;
        Request request = new Request.Builder()
                .url("wss://messenger.example/ws")
                .header("Cookie", cookies)
                .header("User-Agent", ApiClient.getUserAgent(this))
                .build();
        OkHttpClient client = ApiClient.getClient();
        // newWebSocket connects asynchronously; listener callbacks go through isCurrent or
        // dropAndRetry, which lock this, so none of them sees socket before this assignment
        // completes.
        socket = client.newWebSocket(request, new Listener());
    }

    private synchronized boolean isCurrent(WebSocket ws) {
        // Filters out callbacks from sockets that have been replaced or dropped.
        return ws == socket;
    }

    private void sync() {
        final Context ctx = getApplicationContext();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Catching everything keeps a failing sync from reaching the thread's
                        // uncaught-exception handler, which on Android ends the process.
                        ChatNotifier.instance.syncChats(ctx);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The service is being destroyed.
        }
    }

    private void handleFrame(String text) {
        JSONObject frame;
        try {
            frame = new JSONObject(text);
        } catch (Throwable ignored) {
            // Text that is not a JSON object is ignored; a missing or unknown type also falls to
            // the empty default.
            return;
        }
        Context ctx = getApplicationContext();
        switch (frame.optString("type")) {
            case "message": {
                String chat = frame.optString("chat");
                String from = frame.optString("from");
                // optString returns "" for absent keys, so only group frames with both chat and
                // sender are recorded. For example,
                // {"type":"message","chat":"c1","from":"u2","is_group":true} puts c1 to u2 before
                // the sync is queued.
                if (frame.optBoolean("is_group", false) && !chat.isEmpty() && !from.isEmpty()) {
                    synchronized (ChatNotifier.groupSenders) {
                        ChatNotifier.groupSenders.put(chat, from);
                    }
                }
                sync();
                return;
            }
            case "call": {
                String callId = frame.optString("call_id");
                // A call without an id is dropped; the other fields may be empty strings.
                if (callId.isEmpty()) return;
                CallInfo call = new CallInfo(callId, frame.optString("from"), frame.optString("name"),
                        frame.optString("picture"), frame.optBoolean("video", false));
                CallNotifier.startRinging(ctx, call);
                return;
            }
            case "call_end": {
                CallInfo current = CallNotifier.currentCall;
                // An end frame for a call other than the current one is ignored.
                if (current != null && current.id.equals(frame.optString("call_id"))) {
                    CallNotifier.stopRinging(ctx, true);
                }
                return;
            }
            default:
        }
    }

    private void dropAndRetry(WebSocket ws) {
        synchronized (this) {
            // A late callback of an older socket must not drop the current one.
            if (ws != socket) return;
            socket = null;
        }
        // The current socket passes the check above once, because socket is cleared right after.
        // Removing before posting leaves at most one pending reconnect. If connect then finds no
        // cookies, nothing retries until the next start command.
        if (running) {
            handler.removeCallbacks(reconnect);
            handler.postDelayed(reconnect, 5000);
        }
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            // Chat state is re-read after every successful (re)connection.
            if (isCurrent(ws)) sync();
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (isCurrent(ws)) handleFrame(text);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // Answering the server's close completes the handshake; onClosed then drops the socket
            // and retries.
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            dropAndRetry(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            dropAndRetry(ws);
        }
    }
}
