/*
 * Covers incoming calls from ring to answer or decline. The realtime service gets a ring over its
 * socket from the stub, and CallNotifier posts notification ID 2 on the calls channel. That
 * notification has a full-screen intent to IncomingCallActivity plus Decline and Answer actions.
 * Answering goes to MainActivity, and declines reach the server through the screen buttons or
 * CallActionReceiver. CallNotifier keeps static currentCall and listener fields and its own
 * handler looper, so setUp clears the statics and idle runs that looper and then the main looper.
 * tearDown destroys the service and stops any ringing.
 */
package com.galrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import app.call.CallInfo;
import app.call.CallNotifier;
import app.call.ChatNotifier;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServiceController<RealtimeService> service;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        CookieManager.getInstance().setCookie("https://messenger.example/", server.cookie());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Static notifier state is cleared so no call from an earlier test is still current.
        CallNotifier.currentCall = null;
        CallNotifier.listener = null;
        // The cache is cleared inside its own monitor, matching other synchronized users of it, so
        // the avatar is fetched again.
        synchronized (ChatNotifier.bitmapCache) {
            ChatNotifier.bitmapCache.clear();
        }
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        // Stops any ringing a test left behind.
        CallNotifier.stopRinging(app, false);
    }

    @Test
    public void realtimeCallRingsOpensCallScreenAndHangUpClosesIt() throws Exception {
        // Starts the service with flags 0 and start id 1, which opens its socket to the stub.
        service = Robolectric.buildService(RealtimeService.class).create().startCommand(0, 1);
        // Waits up to five seconds for that socket before the peer rings.
        assertTrue(server.awaitSocket(5000));
        // The last argument makes this a video call, which the subtitle shows later.
        server.peerRings("c1", "15551234", "Ana", true);
        // The avatar is loaded before the notification first appears and opens the call screen.
        assertTrue(waitFor(() -> notifications().getNotification(2) != null));
        assertNotNull(CallNotifier.currentCall.avatar);
        Notification n = notifications().getNotification(2);
        assertEquals("secx_calls", n.getChannelId());
        // The full-screen intent is what opens the call screen over the lock screen.
        Intent screenIntent = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screenIntent.getComponent().getClassName());
        assertEquals("Decline", n.actions[0].title.toString());
        assertEquals("Answer", n.actions[1].title.toString());

        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, screenIntent).setup().get();
        assertTrue(shadowOf(screen).getShowWhenLocked());
        assertEquals("Ana", text(screen, R.id.peerName));
        assertTrue(text(screen, R.id.subtitle).endsWith("video call"));
        ImageView avatar = screen.findViewById(R.id.avatar);
        // The screen shows the same bitmap object the notifier loaded, not a second copy.
        assertSame(CallNotifier.currentCall.avatar, ((BitmapDrawable) avatar.getDrawable()).getBitmap());

        // Hanging up closes the screen, clears the current call and removes the notification.
        server.peerHangsUp("c1");
        assertTrue(waitFor(screen::isFinishing));
        assertNull(CallNotifier.currentCall);
        assertNull(notifications().getNotification(2));
    }

    @Test
    public void callScreenShowsNumberWithoutNameIgnoresBackAndClosesWithoutCall() {
        // With a blank name and no avatar, the screen shows the number with a + prefix and no
        // bitmap.
        CallNotifier.startRinging(app, new CallInfo("c2", "15557777", " ", "", false));
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        assertEquals("+15557777", text(screen, R.id.peerName));
        assertTrue(text(screen, R.id.subtitle).endsWith("voice call"));
        assertFalse(((ImageView) screen.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);
        // Back is ignored while ringing.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(screen.isFinishing());

        CallNotifier.stopRinging(app, false);
        // A screen opened with no call ringing finishes at once.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class).setup().get().isFinishing());
    }

    @Test
    public void answerButtonOpensCallPageOverLockScreenAndAsksForMicrophone() {
        CallNotifier.startRinging(app, new CallInfo("c3", "15551234", "Ana", "", true));
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        // Answer finishes the screen and starts MainActivity, built here from the intent it
        // started.
        screen.findViewById(R.id.answer).performClick();
        assertTrue(screen.isFinishing());

        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        idle();
        assertNull(CallNotifier.currentCall);
        assertNull(notifications().getNotification(2));
        // The answer is passed to the page as answer_call and answer_from query parameters.
        assertEquals("https://messenger.example/?answer_call=c3&answer_from=15551234",
                shadowOf(main.get().webView).getLastLoadedUrl());
        ShadowActivity shadow = shadowOf(main.get());
        // While answering, the page shows over the lock screen and turns the screen on. Both flags
        // are cleared once it stops.
        assertTrue(shadow.getShowWhenLocked() && shadow.getTurnScreenOn());
        // The microphone is requested because it was not granted.
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));

        main.pause().stop();
        assertFalse(shadow.getShowWhenLocked() || shadow.getTurnScreenOn());
    }

    @Test
    public void notificationAnswerReachesRunningPageByUrlOrWhenReadyByScript() {
        // Granted up front, so no permission is asked for later.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        CallNotifier.startRinging(app, new CallInfo("c4", "15551234", "Ana", "", false));
        // Action 1 is Answer, and it opens MainActivity directly.
        Intent answer = shadowOf(notifications().getNotification(2).actions[1].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());

        // Before the page is visible, the answer is passed by loading the answer URL.
        main.newIntent(answer);
        idle();
        assertNull(CallNotifier.currentCall);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("https://messenger.example/?answer_call=c4&answer_from=15551234",
                shadowOf(activity.webView).getLastLoadedUrl());

        // Once the page is visible, the answer is passed through the page script with the call id
        // and number instead.
        shadowOf(activity.webView).getWebViewClient().onPageCommitVisible(activity.webView, "https://messenger.example/");
        main.newIntent(answer);
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.__secAnswerCall(c,f)") && js.endsWith("(\"c4\",\"15551234\")"));
    }

    @Test
    public void declineButtonStopsRingingAndDeclinesCall() {
        // The notifier runs on its own looper, which is why idle runs that looper as well as the
        // main one.
        assertNotSame(Looper.getMainLooper(), CallNotifier.handler.getLooper());
        CallNotifier.startRinging(app, new CallInfo("c5", "15551234", "Ana", "", false));
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        // Decline finishes the screen, clears the call and removes the notification, and the
        // server records the call's id.
        screen.findViewById(R.id.decline).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertNull(CallNotifier.currentCall);
        assertNull(notifications().getNotification(2));
        assertEquals("c5", server.declines().get(0)[0]);
    }

    @Test
    public void notificationDeclineStopsRingingAndDeclinesCall() {
        CallNotifier.startRinging(app, new CallInfo("c6", "15551234", "Ana", "", false));
        Intent decline = shadowOf(notifications().getNotification(2).actions[0].actionIntent).getSavedIntent();
        // The receiver is called directly, as the system would call it when the action fires.
        new CallActionReceiver().onReceive(app, decline);
        idle();
        assertNull(CallNotifier.currentCall);
        assertNull(notifications().getNotification(2));
        assertEquals("c6", server.declines().get(0)[0]);
    }

    @Test
    public void declineOfOtherCallKeepsCurrentRingingAndBareDeclineTakesCurrentCall() {
        CallNotifier.startRinging(app, new CallInfo("old", "15551234", "Ana", "", false));
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        CallNotifier.startRinging(app, new CallInfo("new", "15552222", "Bo", "", false));
        // The open screen still declines the call it was opened for; the newer call keeps ringing.
        screen.findViewById(R.id.decline).performClick();
        idle();
        assertEquals("new", CallNotifier.currentCall.id);
        assertNotNull(notifications().getNotification(2));

        // Without a call id the current call is declined; with none left nothing is sent.
        Intent bare = new Intent("com.galrirel.app.DECLINE_CALL");
        new CallActionReceiver().onReceive(app, bare);
        idle();
        assertNull(CallNotifier.currentCall);
        // A second bare decline finds no current call and sends nothing, so the server holds
        // exactly the two ids.
        new CallActionReceiver().onReceive(app, bare);
        idle();
        String[] ids = server.declines().stream().map(d -> d[0]).toArray(String[]::new);
        assertEquals(Arrays.asList("old", "new"), Arrays.asList(ids));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static String text(IncomingCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // The notifier looper runs first, then the main one, so work the notifier posts to the
        // main looper also runs.
        shadowOf(CallNotifier.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 100 times, 50 ms apart and idling between tries, about five seconds in all,
        // then checks once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return condition.getAsBoolean();
    }
}
