/*
 * Robolectric tests of RealtimeService against StubServer. BootReceiver, MainActivity and the
 * page's bridge start the service with intents. The service opens a socket only when a session
 * cookie exists, keeps a single socket, and turns socket events into chat and call notifications.
 * setUp resets the server and the static state in App, CallNotifier and ChatNotifier, because
 * these statics outlive a single test, and tearDown destroys any service left running. Background
 * work runs off the main thread, so assertions go through await, which polls while idling the
 * looper.
 */
package com.galrirel.app;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import app.call.AppBridge;
import app.call.CallNotifier;
import app.call.ChatNotifier;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RealtimeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager nm = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
    private final StubServer server = StubServer.start();
    /**
     * Created lazily by start and reused, so later starts reach the same service instance.
     */
    private ServiceController<RealtimeService> service;

    @Before
    public void setUp() throws Exception {
        server.reset();
        // The session cookie for the messenger host; without it the service does not connect.
        CookieManager.getInstance().setCookie("https://messenger.example/", server.cookie());
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        App.inForeground = false;
        CallNotifier.currentCall = null;
        ChatNotifier.groupSenders.clear();
    }

    @After
    public void tearDown() {
        // Destroying the service ends it and clears RealtimeService.running, as the boot test
        // checks.
        if (service != null) service.destroy();
    }

    @Test
    public void bootStartsServiceThatTurnsSocketEventsIntoNotifications() {
        server.addChat("15552222", "Bob", false);
        server.addChat("g1", "Team", true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the service intent that the boot receiver started.
        start(Shadows.shadowOf(app).getNextStartedService());
        assertTrue(RealtimeService.running);
        // While idle the service runs in the foreground on the secx_service channel.
        assertEquals("secx_service", foregroundChannel());
        assertTrue(server.awaitSocket(5000));
        // After connecting the service posts to the chat API, which the server records.
        await(() -> server.requests().contains("POST /inc/chat_api.php"));

        server.peerSendsMessage("g1", "15552222", "hello team");
        // The group message is shown under the sender's name from the chat list.
        assertEquals("Bob", await(() -> lastMessage(nm, "g1", 1)).getPerson().getName());
        // A ring shows the call notification with id 2, titled with the caller's name; hanging up
        // clears the current call and that notification.
        server.peerRings("c1", "15552222", "Bob", true);
        assertEquals("Bob", await(() -> nm.getNotification(2)).extras.getString(Notification.EXTRA_TITLE));
        server.peerHangsUp("c1");
        await(() -> CallNotifier.currentCall == null);
        assertNull(nm.getNotification(2));

        // Reset drops the server's connections; the service reconnects, ending with exactly one
        // socket.
        server.reset();
        await(() -> server.socketCount() == 1);
        service.destroy();
        service = null;
        assertFalse(RealtimeService.running);
    }

    @Test
    public void activityAndPageStartServiceAndCallStateSwitchesItsNotification() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent first = Shadows.shadowOf(app).getNextStartedService();
        // The activity's first start carries no action.
        assertNull(first.getAction());
        start(first);
        AppBridge bridge = (AppBridge) Shadows.shadowOf(activity.webView).getJavascriptInterface("GalriRelAndroid");
        bridge.callState(true);
        // CALL_ON moves the foreground notification to secx_ongoing, and CALL_OFF moves it back.
        start(lastStarted());
        assertEquals("secx_ongoing", foregroundChannel());
        bridge.callState(false);
        start(lastStarted());
        assertEquals("secx_service", foregroundChannel());
        Shadows.shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://messenger.example/");
        // A finished page load sends a KICK to the service.
        assertEquals("com.galrirel.app.KICK", lastStarted().getAction());
    }

    @Test
    public void connectsOnlyWithSessionAndKeepsOneSocket() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        start(null);
        // Without a cookie no socket opens within 500 ms.
        assertFalse(server.awaitSocket(500));
        CookieManager.getInstance().setCookie("https://messenger.example/", server.cookie());
        start(new Intent("com.galrirel.app.KICK"));
        assertTrue(server.awaitSocket(5000));
        // A second KICK while connected opens no further socket.
        start(new Intent("com.galrirel.app.KICK"));
        Thread.sleep(500);
        assertEquals(1, server.socketCount());
    }

    /**
     * Creates the service once, then delivers each intent through startCommand with flags 0 and
     * start id 1.
     */
    private void start(Intent intent) {
        if (service == null) service = Robolectric.buildService(RealtimeService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    private String foregroundChannel() {
        return Shadows.shadowOf(service.get()).getLastForegroundNotification().getChannelId();
    }

    /**
     * Drains the queue of started services and returns the newest, or null if none were started.
     */
    private Intent lastStarted() {
        Intent last = null;
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) last = i;
        return last;
    }

    /** The chat notification's last message once it shows count messages, else null. */
    public static NotificationCompat.MessagingStyle.Message lastMessage(ShadowNotificationManager nm, String chat, int count) {
        Notification n = nm.getNotification(ChatNotifier.notificationId(chat));
        List<NotificationCompat.MessagingStyle.Message> m = n == null ? null
                : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
        // The count must match exactly, so a notification holding two messages returns null when
        // count is 1.
        return m != null && m.size() == count ? m.get(count - 1) : null;
    }

    /**
     * Tries up to 100 rounds, each advancing the main looper 100 ms and then sleeping 50 ms of
     * real time. That comes to about five seconds of wall time before it throws. It returns the
     * first value that is neither null nor false.
     */
    public static <T> T await(Supplier<T> probe) {
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            // The real sleep gives the service's background threads time to run between probes.
            LockSupport.parkNanos(50_000_000L);
        }
        throw new AssertionError("timed out");
    }
}
