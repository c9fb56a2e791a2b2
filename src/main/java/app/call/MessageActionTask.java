/*
 * Runs a chat notification's action away from the broadcast. A reply takes the typed text from the
 * RemoteInput bundle, sends it through the chat API and updates the conversation notification with
 * the outcome. Mark-as-read tells the server and then clears that chat's notification. The
 * broadcast's PendingResult, when one was given, is finished in the finally block, so it ends
 * after the network call whichever branch ran.
 */
package app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles a chat notification's Reply or Mark-as-read action off the main thread. */
public final class MessageActionTask implements Runnable {
    public final Intent intent;
    public final Context app;
    public final String chat;
    public final BroadcastReceiver.PendingResult result;

    public MessageActionTask(Intent intent, Context app, String chat, BroadcastReceiver.PendingResult result) {
        this.intent = intent;
        this.app = app;
        this.chat = chat;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            String action = intent.getAction();
            if ("com.galrirel.app.REPLY".equals(action)) {
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                CharSequence input = results == null ? null : results.getCharSequence(ChatNotifier.REPLY_KEY);
                String text = input == null ? "" : input.toString().trim();
                // Empty or blank input sends nothing; this return still passes through the
                // finally, so the broadcast is finished.
                if (text.isEmpty()) return;
                HashMap<String, String> params = new HashMap<>();
                params.put("chat", chat);
                params.put("text", text);
                JSONObject r = ApiClient.postChatApi(app, "send_message", params);
                // A null response and an ok field other than 1 both count as failed, and the
                // notification then shows the failure.
                boolean failed = r == null || r.optInt("ok") != 1;
                try {
                    // Updates the conversation notification, showing the reply or that it failed.
                    ChatNotifier.recordOutgoing(app, chat, text, failed);
                } catch (JSONException ignored) {
                }
            } else if ("com.galrirel.app.MARK_READ".equals(action)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("chat", chat);
                ApiClient.postChatApi(app, "mark_read", params);
                ChatNotifier.clearChat(app, chat);
            }
        } finally {
            if (result != null) result.finish();
        }
    }
}
