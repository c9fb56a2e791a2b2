/*
 * Runs the Watchdog worker under Robolectric and checks it against RealtimeService.running. When
 * the flag is false, the worker starts a service with the KICK action, and a later run posts a
 * notification for a chat that has a new peer message. When it is true, the worker starts nothing
 * and makes no server request. Before each test, setUp resets the shared server, stores its
 * session cookie and grants the notification permission.
 */
package com.galrirel.app;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import app.call.ChatNotifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * start() hands back one server shared by the whole JVM, so setUp's reset() is what keeps one
     * test's chats and recorded requests out of the next.
     */
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() {
        server.reset();
        CookieManager.getInstance().setCookie("https://messenger.example/", server.cookie());
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        App.inForeground = false;
    }

    @Test
    public void downServiceIsKickedAndChatsAreSyncedFromWorker() throws Exception {
        server.addChat("15551234", "Ana", false);
        run(false);
        assertEquals("com.galrirel.app.KICK", Shadows.shadowOf(app).getNextStartedService().getAction());
        server.peerSendsMessage("15551234", "15551234", "hi");
        run(false);
        assertNotNull(Shadows.shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(ChatNotifier.notificationId("15551234")));
    }

    @Test
    public void runningServiceIsLeftAlone() throws Exception {
        run(true);
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        // The recorded request list is the failure message, so a failing run shows exactly what
        // the worker asked for.
        assertEquals(server.requests().toString(), 0, server.requests().size());
    }

    private void run(boolean running) throws Exception {
        RealtimeService.running = running;
        ListenableWorker worker = TestListenableWorkerBuilder.from(app, Watchdog.class).build();
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
        // Clearing the static flag keeps it from leaking into the next run or test; this line is
        // not reached if the assertion above fails.
        RealtimeService.running = false;
    }
}
