/*
 * Drives the chat notifier against the stub server. Each receive adds a peer message on the server
 * and runs a sync. The shadow NotificationManager is then checked for the chat's conversation
 * notification, its avatar, its reply and mark-read actions, and the group summary. setUp ends
 * with a sync over a chat that already holds a message, so every test starts primed and old
 * messages post nothing. Action tests replay the notification's PendingIntent through
 * MessageActionReceiver, then use await until the result shows.
 */
package app.call;

import static com.galrirel.app.RealtimeServiceTest.await;
import static com.galrirel.app.RealtimeServiceTest.lastMessage;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.galrirel.app.App;
import com.galrirel.app.MessageActionReceiver;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatNotifierTest {
    private static final String ANA = "15551234";
    /**
     * These fields belong to each test instance, but they all point at the same application's
     * NotificationManager shadow and the same stub, which setUp resets.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager nm = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() {
        server.reset();
        CookieManager.getInstance().setCookie("https://messenger.example/", server.cookie());
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Nothing is posted while the app is in the foreground, as the locked-chat test shows.
        // This static flag is reset so no earlier test leaves it set.
        App.inForeground = false;
        // The avatar bitmap cache is static. Clearing it makes each test fetch the avatar again.
        ChatNotifier.bitmapCache.clear();
        server.addChat(ANA, "Ana", false);
        server.setPicture(ANA, "/avatars/ana.png");
        server.peerSendsMessage(ANA, ANA, "old news");
        // This sync sees only "old news" and posts nothing, which the first assertion of the next
        // test checks.
        ChatNotifier.instance.syncChats(app);
    }

    @Test
    public void firstSyncPrimesThenUnreadMessagesPostConversationUntilRead() {
        assertEquals(0, nm.size());
        receive("hi");
        receive("are you there?");
        // There is one notification per chat, found by notificationId. After two new messages the
        // latest text shown is the second one.
        Notification n = nm.getNotification(ChatNotifier.notificationId(ANA));
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("are you there?", lastMessage(nm, ANA, 2).getText());
        // The avatar path set in setUp was fetched and became the large icon.
        assertNotNull(n.getLargeIcon());
        // Action 0 carries a remote input under REPLY_KEY, so the reply can be typed inline.
        assertEquals(ChatNotifier.REPLY_KEY, NotificationCompat.getAction(n, 0).getRemoteInputs()[0].getResultKey());
        assertEquals("Mark as read", NotificationCompat.getAction(n, 1).getTitle());
        // Notification ID 1 holds the group summary over the chat notifications.
        assertTrue(NotificationCompat.isGroupSummary(nm.getNotification(1)));
        // Read in another client: the next sync drops the notification and the summary.
        ApiClient.postChatApi(app, "mark_read", Map.of("chat", ANA));
        ChatNotifier.instance.syncChats(app);
        assertEquals(0, nm.size());
    }

    @Test
    public void avatarIsFetchedAgainAfterAServerError() {
        // One avatar request fails, so the first notification has no large icon. The failure is
        // not cached: the next message fetches the avatar again and shows it.
        server.failNextAvatars(1);
        receive("hi");
        assertNull(nm.getNotification(ChatNotifier.notificationId(ANA)).getLargeIcon());
        receive("are you there?");
        assertNotNull(nm.getNotification(ChatNotifier.notificationId(ANA)).getLargeIcon());
    }

    @Test
    public void lockedChatHidesContentAndForegroundShowsNothing() {
        server.lockChat(ANA);
        // In the foreground, even a new message in a locked chat posts nothing.
        App.inForeground = true;
        receive("secret one");
        assertEquals(0, nm.size());
        App.inForeground = false;
        receive("secret two");
        Notification n = nm.getNotification(ChatNotifier.notificationId(ANA));
        // A locked chat shows only a generic title and text, with one action and no avatar, so
        // neither the name nor the message appears.
        assertEquals("GalriRel", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New message", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, NotificationCompat.getActionCount(n));
        assertNull(n.getLargeIcon());
    }

    @Test
    public void typedReplyIsSentAndShownOrMarkedNotSent() {
        receive("hi");
        // Action 0 is fired with typed text. The reply becomes the newest conversation entry, and
        // the server records it for this chat.
        fire(0, "On my way");
        assertEquals("On my way", await(() -> lastMessage(nm, ANA, 2)).getText());
        assertArrayEquals(new String[] {ANA, "On my way"}, server.sentMessages().get(0));
        // The next send fails on the server. The entry is shown with a not-sent prefix, and the
        // server's sent list stays at one.
        server.failNextSends(1);
        fire(0, "Again");
        assertEquals("⚠ Not sent: Again", await(() -> lastMessage(nm, ANA, 3)).getText());
        assertEquals(1, server.sentMessages().size());
    }

    @Test
    public void markReadActionMarksChatReadAndClearsIt() {
        receive("hi");
        // Action 1 is mark-as-read and takes no typed text.
        fire(1, null);
        // Waits until every notification, the summary included, is gone, then checks the server
        // recorded this chat as read.
        await(() -> nm.size() == 0);
        assertEquals(List.of(ANA), server.readChats());
    }

    private void receive(String text) {
        server.peerSendsMessage(ANA, ANA, text);
        ChatNotifier.instance.syncChats(app);
    }

    /** Fires the notification's action as the system does, with the typed text if any. */
    private void fire(int index, String typed) {
        NotificationCompat.Action action = NotificationCompat.getAction(nm.getNotification(ChatNotifier.notificationId(ANA)), index);
        // The saved Intent is copied, so adding the typed results does not change the one held by
        // the PendingIntent shadow.
        Intent intent = new Intent(Shadows.shadowOf(action.actionIntent).getSavedIntent());
        if (typed != null) {
            Bundle results = new Bundle();
            results.putCharSequence(ChatNotifier.REPLY_KEY, typed);
            // addResultsToIntent packs the typed text under REPLY_KEY the way the system does for
            // an inline answer, so the receiver reads it as a real reply.
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, results);
        }
        // The receiver is called directly on the test thread rather than through a broadcast.
        new MessageActionReceiver().onReceive(app, intent);
    }
}
