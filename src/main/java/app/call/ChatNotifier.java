/*
 * Turns the server's chat list into Android message notifications and keeps per-chat notification
 * state in the "notif_state" preferences. syncChats fetches the list and records names and
 * last-seen times. For each chat with newer unread messages it appends an entry to a stored
 * history of at most eight items and calls showNotification; recordOutgoing adds the user's own
 * sent text to the same history and reposts it silently. showNotification builds a MessagingStyle
 * notification with reply and mark-read actions plus a shared group summary, and fetches round
 * avatars through loadAvatar and its process-wide cache. cancelChat and clearChat remove a chat's
 * notification and state, and drop the summary when no chat notification is left.
 */
package app.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.galrirel.app.App;
import com.galrirel.app.MainActivity;
import com.galrirel.app.MessageActionReceiver;
import com.galrirel.app.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Per chat, the preferences hold r_ (the last chat JSON from syncChats), h_ (the history array),
 * n_ (a flag that a notification was posted) and t_ (the last handled message time); nm_ keys map
 * a phone to a contact name, and "primed" marks that the first sync finished.
 */
public final class ChatNotifier {
    /**
     * Shared instance; syncChats is synchronized on it, so syncs through this object run one at a
     * time.
     */
    public static final ChatNotifier instance = new ChatNotifier();
    // RemoteInput key of the typed or picked reply (read by MessageActionTask).
    public static final String REPLY_KEY = "reply_text";
    /**
     * Fixed choices the reply action offers besides free text; a picked choice arrives the same
     * way as typed text, under REPLY_KEY.
     */
    public static final String[] QUICK_REPLIES = {"OK 👍", "Coming 🏃", "Call you later 📞", "Thanks 🙏", "Busy right now"};
    /**
     * Maps a resolved avatar URL to its round bitmap, or to null when the request got a non-5xx
     * answer but no usable image; every access synchronizes on the map itself.
     */
    public static final HashMap bitmapCache = new HashMap();
    // group chat id -> phone of the member who sent the latest message
    public static final HashMap groupSenders = new HashMap();

    /**
     * Appends the user's own message to a chat's history and reposts the notification; it does
     * nothing unless syncChats has stored an r_ snapshot for the chat, because the notification
     * needs that snapshot's name, picture and flags. An unparsable snapshot is treated like a
     * missing one.
     */
    public static void recordOutgoing(Context context, String chat, String text, boolean failed) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences("notif_state", 0);
        JSONObject chatInfo;
        try {
            String saved = preferences.getString("r_".concat(chat), null);
            if (saved == null) {
                return;
            }
            chatInfo = new JSONObject(saved);
        } catch (Throwable ignored) {
            return;
        }
        JSONArray history = loadHistory(preferences, chat);
        // A failed send keeps its text but gets the warning prefix; me=true makes showNotification
        // attribute the entry to the user instead of a sender.
        history.put(new JSONObject().put("t", failed ? "⚠ Not sent: ".concat(text) : text)
                .put("ts", System.currentTimeMillis()).put("me", true));
        // Keeps only the eight newest entries, the same cap syncChats uses; removing index 0 drops
        // the oldest.
        while (history.length() > 8) {
            history.remove(0);
        }
        preferences.edit().putString("h_".concat(chat), history.toString()).apply();
        // An unread count of 0 leaves the badge number unset, and silent=true avoids sound and
        // vibration for the user's own message.
        showNotification(context, chat, chatInfo, history, 0, true);
    }

    /**
     * Resolves a picture path to a URL, downloads it with the shared HTTP client on the calling
     * thread, and crops it to a circle. It returns null for a blank path, a failed request or an
     * undecodable image.
     */
    public static Bitmap loadAvatar(Context context, String path) {
        String url;
        if (path != null && !StringsKt.isBlank(path)) {
            if (!StringsKt.startsWith(path, "http://", false) && !StringsKt.startsWith(path, "https://", false)) {
                // relative path: drop leading slashes and resolve it against the server
                int start = 0;
                while (start < path.length() && path.charAt(start) == '/') {
                    start++;
                }
                // For example "/pics/a.jpg" becomes the server base followed by "pics/a.jpg".
                url = "https://messenger.example/" + path.substring(start);
            } else {
                url = path;
            }
        } else {
            url = null;
        }
        if (url == null) {
            return null;
        }
        HashMap cache = bitmapCache;
        synchronized (cache) {
            // Uses containsKey rather than get, so a cached null also counts as a hit and is not
            // fetched again.
            if (cache.containsKey(url)) {
                return (Bitmap) cache.get(url);
            }
        }
        String cookies = ApiClient.getCookies();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.header("User-Agent", ApiClient.getUserAgent(context));
        // The session cookie is attached only when the URL starts with the server base, so
        // absolute links to other hosts are sent without it.
        if (cookies != null && url.startsWith("https://messenger.example/")) {
            requestBuilder.header("Cookie", cookies);
        }
        byte[] bytes = null;
        try {
            OkHttpClient client = ApiClient.getClient();
            Request request = requestBuilder.build();
            Response response = client.newCall(request).execute();
            try {
                int code = response.code();
                // Only a 2xx body is read; any other status below 500 leaves bytes null, and that
                // null is cached below.
                if (200 <= code && code < 300) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        bytes = body.bytes();
                    }
                }
                // A 5xx becomes an exception, so it takes the uncached failure path below instead
                // of caching null as a 4xx does.
                if (code >= 500) {
                    throw new IOException("avatar: server error " + code);
                }
            } catch (Throwable failure) {
                // Closes the response, keeping the original failure if closing fails too, then
                // rethrows it to the outer catch.
                CloseableKt.closeFinally(response, failure);
                throw failure;
            }
            CloseableKt.closeFinally(response, null);
        } catch (Throwable ignored) {
            // a failed fetch is not remembered: the next notification tries again
            return null;
        }
        Bitmap bitmap = null;
        if (bytes != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                int sampleSize = 1;
                // Doubles the sample size until the width fits in 256 pixels: a 1000-pixel-wide
                // image goes 1 (1000), 2 (500), 4 (250), so it decodes at about a quarter size. If
                // the bounds cannot be read, the width is not positive and the size stays 1.
                while (options.outWidth / sampleSize > 256) {
                    sampleSize *= 2;
                }
                int length = bytes.length;
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, length, decodeOptions);
                // The square side is the shorter edge; if decoding fails, decoded is null, the
                // exception is caught and bitmap stays null.
                int size = Math.min(decoded.getWidth(), decoded.getHeight());
                Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(circle);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                float radius = size / 2.0f;
                // Draws an opaque disc first; SRC_IN then keeps image pixels only inside the disc,
                // so the corners stay transparent.
                canvas.drawCircle(radius, radius, radius, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // The offsets are zero or negative, so the image is centred and the excess of its
                // longer side is cropped.
                canvas.drawBitmap(decoded, (size - decoded.getWidth()) / 2.0f, (size - decoded.getHeight()) / 2.0f, paint);
                bitmap = circle;
            } catch (Throwable ignored) {
            }
        }
        synchronized (cache) {
            // The result is stored even when it is null.
            cache.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * True below API 33, where posting needs no runtime permission; from 33 on, POST_NOTIFICATIONS
     * must be granted (0 is PackageManager.PERMISSION_GRANTED).
     */
    public static boolean canPostNotifications(Context context) {
        return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0;
    }

    /**
     * Cancels the chat's notification. It then removes the group summary (id 1) when no active
     * notification in the message group has a chat id of 1000 or above. Any failure, such as a
     * missing NotificationManager, is swallowed.
     */
    public static void cancelChat(Context context, String chat) {
        try {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.cancel(null, notificationId(chat));
            List<StatusBarNotification> activeNotifications = Arrays.asList(notificationManager.getActiveNotifications());
            int count = 0;
            if (!activeNotifications.isEmpty()) {
                for (StatusBarNotification active : activeNotifications) {
                    if (active.getId() >= 1000 && Intrinsics.areEqual(active.getNotification().getGroup(), "secx_msgs")) {
                        count++;
                        if (count < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                }
            }
            // no chat notifications left: drop the group summary too
            if (count == 0) {
                notificationManager.cancel(null, 1);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Treats a missing or corrupt stored value as an empty array, so callers can always append.
     */
    public static JSONArray loadHistory(SharedPreferences preferences, String chat) {
        JSONArray history;
        try {
            history = new JSONArray(preferences.getString("h_".concat(chat), "[]"));
        } catch (Throwable ignored) {
            history = new JSONArray();
        }
        return history;
    }

    /**
     * Masks the hash to its low 30 bits and adds 1000, so ids fall in 1000..1073742822 and are
     * never negative and never the summary id 1. A hash of -1 masks to 1073741823 and gives
     * 1073742822. showNotification also uses id+1 and id+2 as request codes.
     */
    public static int notificationId(String chat) {
        return (chat.hashCode() & 1073741823) + 1000;
    }

    /**
     * Forgets the shown flag and the history but keeps r_ and t_, so recordOutgoing can still
     * repost and older messages are not notified again.
     */
    public static void clearChat(Context context, String chat) {
        context.getSharedPreferences("notif_state", 0).edit().remove("n_".concat(chat)).remove("h_".concat(chat)).apply();
        cancelChat(context, chat);
    }

    /**
     * Picks the preview line: the deletion and view-once flags win over text, non-blank text wins
     * over the media type, and the type maps to a label.
     */
    public static String previewText(JSONObject chatInfo) {
        if (chatInfo.optBoolean("last_deleted", false)) {
            return "This message was deleted";
        }
        if (chatInfo.optBoolean("last_view_once", false)) {
            return "📷 View once";
        }
        String lastText = chatInfo.optString("last_text");
        if (!StringsKt.isBlank(lastText)) {
            return lastText;
        }
        String lastType = chatInfo.optString("last_type");
        // optString returns "" for a missing key, never null, so an absent type reaches the
        // default "New message".
        if (lastType != null) {
            switch (lastType) {
                case "sticker":
                    return "Sticker";
                case "gif":
                    return "GIF";
                case "file":
                    return "\ud83d\udcc4 Document";
                // Both "audio" and "voice" break out of the switch to the voice-message label
                // after it.
                case "audio":
                    break;
                case "image":
                    return "📷 Photo";
                case "video":
                    return "🎥 Video";
                case "voice":
                    break;
                case "document":
                    return "\ud83d\udcc4 Document";
                default:
                    return "New message";
            }
            return "🎤 Voice message";
        }
        return "New message";
    }

    /**
     * Builds and posts one chat's notification from its info and history, then reposts the group
     * summary; without notification permission it does nothing. An unreadCount above zero becomes
     * the badge number, and silent suppresses sound and repeated alerts.
     */
    public static void showNotification(Context context, String chat, JSONObject chatInfo, JSONArray history, int unreadCount, boolean silent) {
        if (canPostNotifications(context)) {
            // A locked chat shows the app name, no avatar, no reply action and private visibility,
            // and is never styled as a group.
            boolean locked = chatInfo.optBoolean("locked", false);
            boolean groupChat = chatInfo.optBoolean("is_group", false) && !locked;
            String title = locked ? "GalriRel" : chatInfo.optString("name");
            // Falls back to the username, then to "+" plus the chat id: chat "123" with no name or
            // username gets "+123".
            if (StringsKt.isBlank(title)) {
                title = chatInfo.optString("username");
                if (StringsKt.isBlank(title)) {
                    title = "+" + chat;
                }
            }
            Bitmap avatar;
            if (locked) {
                avatar = null;
            } else {
                String profilePic = chatInfo.optString("profile_pic");
                avatar = loadAvatar(context, StringsKt.isBlank(profilePic) ? chatInfo.optString("picture") : profilePic);
            }
            Person.Builder self = new Person.Builder();
            self.setName("You");
            self.setIcon(null);
            self.setUri(null);
            self.setKey("me");
            self.setBot(false);
            self.setImportant(false);
            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(self.build());
            style.setConversationTitle(groupChat ? title : null);
            style.setGroupConversation(groupChat);
            int length = history.length();
            int index = 0;
            while (index < length) {
                JSONObject entry = history.optJSONObject(index);
                if (entry != null) {
                    Person sender;
                    // Entries the user sent carry me=true and get a null sender, which
                    // MessagingStyle shows as the user built above.
                    if (entry.optBoolean("me")) {
                        sender = null;
                    } else {
                        // Incoming entries without s or k fall back to the chat title and chat id,
                        // so a one-to-one history shows a single sender.
                        String senderName = entry.optString("s", title);
                        String senderKey = entry.optString("k", chat);
                        // In groups, or when no avatar loaded, senders get no icon; otherwise each
                        // incoming sender carries the chat avatar.
                        IconCompat icon = (groupChat || avatar == null) ? null : IconCompat.createWithBitmap(avatar);
                        Person.Builder senderBuilder = new Person.Builder();
                        senderBuilder.setName(senderName);
                        senderBuilder.setIcon(icon);
                        senderBuilder.setUri(null);
                        senderBuilder.setKey(senderKey);
                        senderBuilder.setBot(false);
                        senderBuilder.setImportant(false);
                        sender = senderBuilder.build();
                    }
                    NotificationCompat.MessagingStyle.Message message = new NotificationCompat.MessagingStyle.Message(entry.optString("t"), entry.optLong("ts"), sender);
                    List messages = style.getMessages();
                    messages.add(message);
                    // Caps the style at 25 messages by dropping the oldest, though stored
                    // histories are already trimmed to eight.
                    if (messages.size() > 25) {
                        messages.remove(0);
                    }
                }
                index++;
            }
            int id = notificationId(chat);
            Intent intent = new Intent(context, MainActivity.class);
            // The action includes the chat id, so intents for different chats are not equal and
            // their PendingIntents are not merged.
            intent.setAction("com.galrirel.app.OPEN_CHAT.".concat(chat));
            intent.putExtra("chat", chat);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request codes id, id+1 and id+2 keep the open, reply and mark-read PendingIntents
            // apart; FLAG_UPDATE_CURRENT refreshes their extras on each repost.
            PendingIntent activity = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // the reply intent must stay mutable so the typed text can be attached
            int mutableFlag = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            int replyRequestCode = id + 1;
            PendingIntent replyIntent = PendingIntent.getBroadcast(context, replyRequestCode, new Intent(context, MessageActionReceiver.class).setAction("com.galrirel.app.REPLY").putExtra("chat", chat), mutableFlag | PendingIntent.FLAG_UPDATE_CURRENT);
            int markReadRequestCode = id + 2;
            PendingIntent markReadIntent = PendingIntent.getBroadcast(context, markReadRequestCode, new Intent(context, MessageActionReceiver.class).setAction("com.galrirel.app.MARK_READ").putExtra("chat", chat), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            HashSet allowedDataTypes = new HashSet();
            Bundle extras = new Bundle();
            // The typed or chosen text comes back in the reply broadcast under REPLY_KEY.
            RemoteInput replyInput = new RemoteInput.Builder(REPLY_KEY).setLabel("Reply").setChoices(QUICK_REPLIES).addExtras(extras).build();
            NotificationCompat.Action.Builder replyBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_reply, "Reply", replyIntent);
            replyBuilder.addRemoteInput(replyInput);
            replyBuilder.setAllowGeneratedReplies(true);
            replyBuilder.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY);
            // Neither action opens the app's interface.
            replyBuilder.setShowsUserInterface(false);
            NotificationCompat.Action replyAction = replyBuilder.build();
            NotificationCompat.Action.Builder markReadBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_mark_read, "Mark as read", markReadIntent);
            markReadBuilder.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ);
            markReadBuilder.setShowsUserInterface(false);
            NotificationCompat.Action markReadAction = markReadBuilder.build();
            // optJSONObject(-1) on an empty history returns null, and optString gives "" rather
            // than null for a missing t, so "New message" is used only when the history is empty.
            JSONObject lastEntry = history.optJSONObject(history.length() - 1);
            String lastText = lastEntry != null ? lastEntry.optString("t") : null;
            if (lastText == null) {
                lastText = "New message";
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "secx_messages");
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(-14774017);
            builder.setStyle(style);
            builder.setContentTitle(title);
            builder.setContentText(lastText);
            builder.setLargeIcon(avatar);
            if (unreadCount > 0) {
                builder.setNumber(unreadCount);
            }
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            if (!silent) {
                // DEFAULT_ALL also sets FLAG_SHOW_LIGHTS.
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            }
            // Alerting posts get the default sound, vibration and lights, while silent posts set
            // both onlyAlertOnce and silent.
            builder.setOnlyAlertOnce(silent);
            builder.setSilent(silent);
            builder.setAutoCancel(true);
            // The same group key that cancelChat counts and the summary below uses, so all chats
            // bundle under one summary.
            builder.setGroup("secx_msgs");
            builder.setContentIntent(activity);
            builder.setDeleteIntent(null);
            if (!locked) {
                builder.addAction(replyAction);
            }
            builder.addAction(markReadAction);
            if (locked) {
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            }
            Notification chatNotification = builder.build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // A SecurityException, for example when permission is revoked after the check above,
            // means nothing is posted and the error is ignored.
            try {
                notificationManager.notify(notificationId(chat), chatNotification);
                // The summary (id 1) is reposted after every chat post; GROUP_ALERT_CHILDREN
                // leaves the alerts to the chat notifications.
                NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, "secx_messages");
                summaryBuilder.setSmallIcon(R.drawable.ic_notification);
                summaryBuilder.setColor(-14774017);
                summaryBuilder.setContentTitle("GalriRel");
                summaryBuilder.setContentText("New messages");
                summaryBuilder.setGroup("secx_msgs");
                summaryBuilder.setGroupSummary(true);
                summaryBuilder.setAutoCancel(true);
                summaryBuilder.setSilent(true);
                summaryBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
                summaryBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
                Notification summary = summaryBuilder.build();
                notificationManager.notify(1, summary);
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * Fetches the chat list and updates notifications and stored state from it; any exception
     * reaches the caller unwrapped.
     */
    public final synchronized void syncChats(Context context) {
        try {
            JSONObject result = ApiClient.postChatApi(context, "list_chats", MapsKt.emptyMap());
            // No response, or no chats array, leaves all state unchanged, including primed.
            if (result == null) {
                return;
            }
            JSONArray chats = result.optJSONArray("chats");
            if (chats == null) {
                return;
            }
            SharedPreferences preferences = context.getSharedPreferences("notif_state", 0);
            // nothing is shown on the first sync, it only records the current state
            boolean primed = preferences.getBoolean("primed", false);
            // The first pass stores display names of direct chats under nm_ plus the phone, which
            // the group branch below uses to name members.
            SharedPreferences.Editor nameEditor = preferences.edit();
            int count = chats.length();
            for (int i = 0; i < count; i++) {
                JSONObject chatInfo = chats.optJSONObject(i);
                if (chatInfo != null && !chatInfo.optBoolean("is_group")) {
                    String name = chatInfo.optString("name");
                    if (StringsKt.isBlank(name)) {
                        name = null;
                    }
                    if (name != null) {
                        nameEditor.putString("nm_" + chatInfo.optString("phone"), name);
                    }
                }
            }
            nameEditor.apply();
            SharedPreferences.Editor editor = preferences.edit();
            int total = chats.length();
            for (int i = 0; i < total; i++) {
                JSONObject chatInfo = chats.optJSONObject(i);
                if (chatInfo != null) {
                    // Direct chats are keyed by phone and others by chat_id; a chat with neither
                    // is skipped.
                    String chat = chatInfo.optString("phone");
                    if (StringsKt.isBlank(chat)) {
                        chat = chatInfo.optString("chat_id");
                    }
                    if (!StringsKt.isBlank(chat)) {
                        int unreadCount = chatInfo.optInt("unread_count", 0);
                        long lastTime = chatInfo.optLong("last_time", 0L);
                        long seenTime = preferences.getLong("t_" + chat, 0L);
                        // A fully read chat loses its notification and history if one was shown,
                        // and its last_time is stored so later messages are compared against it.
                        if (unreadCount <= 0) {
                            if (preferences.contains("n_" + chat)) {
                                cancelChat(context, chat);
                                editor.remove("n_" + chat).remove("h_" + chat);
                            }
                            editor.putLong("t_" + chat, lastTime);
                        } else if (lastTime > seenTime) {
                            // Recorded even when nothing is shown (first sync, own last message,
                            // or app in foreground), so that message never notifies later.
                            editor.putLong("t_" + chat, lastTime);
                            if (primed && !Intrinsics.areEqual(chatInfo.optString("last_from"), "me")) {
                                if (!App.inForeground) {
                                    boolean groupChat = chatInfo.optBoolean("is_group", false);
                                    boolean locked = chatInfo.optBoolean("locked", false);
                                    String senderName = chatInfo.optString("name");
                                    if (StringsKt.isBlank(senderName)) {
                                        senderName = "+" + chat;
                                    }
                                    String senderKey;
                                    // Locked chats hide the sender behind a fixed title and the
                                    // key "locked".
                                    if (locked) {
                                        senderName = "GalriRel";
                                        senderKey = "locked";
                                    } else if (groupChat) {
                                        // Uses the latest sender phone from groupSenders and names
                                        // the entry from its nm_ name, else "+" plus the phone;
                                        // with no entry the key is the chat id and the name is
                                        // "Member".
                                        String senderPhone = (String) groupSenders.get(chat);
                                        senderKey = senderPhone == null ? chat : senderPhone;
                                        if (senderPhone != null) {
                                            senderName = preferences.getString("nm_" + senderPhone, null);
                                            if (senderName == null) {
                                                senderName = "+" + senderPhone;
                                            }
                                            if (senderName == null) {
                                                senderName = "Member";
                                            }
                                        } else {
                                            senderName = "Member";
                                        }
                                    } else {
                                        senderKey = chat;
                                    }
                                    JSONArray history = loadHistory(preferences, chat);
                                    JSONObject entry = new JSONObject()
                                            .put("t", locked ? "New message" : previewText(chatInfo));
                                    // A missing or zero last_time stamps the entry with the
                                    // current time.
                                    if (lastTime <= 0L) {
                                        lastTime = System.currentTimeMillis();
                                    }
                                    // s and k let showNotification tell group members apart within
                                    // one history.
                                    history.put(entry.put("ts", lastTime).put("s", senderName).put("k", senderKey));
                                    while (history.length() > 8) {
                                        history.remove(0);
                                    }
                                    editor.putString("h_" + chat, history.toString());
                                    editor.putString("r_" + chat, chatInfo.toString());
                                    editor.putBoolean("n_" + chat, true);
                                    // Applies this chat's changes before posting; later puts on
                                    // the same editor are applied with primed at the end.
                                    editor.apply();
                                    showNotification(context, chat, chatInfo, history, unreadCount, false);
                                }
                            }
                        }
                    }
                }
            }
            // Priming is set only after a full pass, so a sync that throws midway leaves the next
            // sync silent as well.
            editor.putBoolean("primed", true).apply();
        } catch (Throwable failure) {
            // Any failure, JSONException included, reaches the caller as the original exception.
            throw sneakyThrow(failure);
        }
    }

    // Fallback while RealtimeService stays down: the Watchdog worker syncs the chats itself.
    public final void onServiceDown(Context context) {
        // Waits for any sync already running on this instance, then runs a full one.
        syncChats(context);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
