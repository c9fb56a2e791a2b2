package app.call;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the root page and stores it as the device copy of the shell (files/shell/index.html)
 * under the session hash it was fetched for.
 */
public final class ShellIndexFetcher implements Runnable {
    public final Context ctx;
    public final SharedPreferences prefs;
    public final String hash;
    public final boolean seeded;
    public final Function0 callback;

    public ShellIndexFetcher(Context ctx, SharedPreferences prefs, String hash, boolean seeded, Function0 callback) {
        this.ctx = ctx;
        this.prefs = prefs;
        this.hash = hash;
        this.seeded = seeded;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean changed = false;
        try {
            changed = fetch();
        } catch (Throwable ignored) {
            // A failed refresh keeps the previous copy; the next page load tries again.
        } finally {
            SessionHelper.fetchRunning.set(false);
        }
        // The page on screen was the old device copy, so it is reloaded when the fresh one differs.
        if (seeded && changed && callback != null) {
            callback.invoke();
        }
    }

    /** Stores the fetched page; true when it differs from the copy it replaces (bytes or owner). */
    private boolean fetch() throws Exception {
        Request.Builder builder = new Request.Builder()
                .url("https://messenger.example/")
                .header("User-Agent", ApiClient.getUserAgent(ctx));
        String cookies = ApiClient.getCookies();
        if (cookies != null) builder.header("Cookie", cookies);
        try (Response response = ApiClient.getClient().newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            if (response.code() != 200 || body == null) return false;
            byte[] bytes = body.bytes();
            if (bytes.length == 0) return false;
            String owner = response.header("X-SecX-Owner");
            if (owner == null) owner = "";
            File dir = new File(ctx.getFilesDir(), "shell");
            File html = new File(dir, "index.html");
            boolean changed = !html.isFile() || !Arrays.equals(FilesKt.readBytes(html), bytes)
                    || !owner.equals(prefs.getString("owner", ""));
            dir.mkdirs();
            // Written to a temp file and renamed, so a reader never sees a half-written page.
            File tmp = File.createTempFile("index", ".tmp", dir);
            try {
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(bytes);
                }
                if (!tmp.renameTo(html)) return false;
            } finally {
                tmp.delete();
            }
            prefs.edit()
                    .putString("key", hash)
                    .putLong("t", System.currentTimeMillis())
                    .putString("owner", owner)
                    .apply();
            return changed;
        }
    }
}
