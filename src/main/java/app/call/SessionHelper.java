/*
 * Hashes the WebView's session cookie into a SHA-256 hex string and clears the cached shell page.
 * It also holds shared state: a single-thread executor and two flags.
 */
package app.call;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

/** Session cookie hash and reset of the cached web shell. */
public abstract class SessionHelper {
    /** Hash of the secchat_auth cookie value, or null when the cookie is missing or blank. */
    public static String sessionTokenHash() {
        try {
            String cookies = null;
            try { cookies = CookieManager.getInstance().getCookie("https://messenger.example/"); } catch (Throwable ignored) {}
            if (cookies == null) return null;
            // The header is split on ';' and each part is trimmed. The first part named exactly
            // secchat_auth wins, e.g. "a=1; secchat_auth=xyz" yields "xyz".
            for (String part : (Iterable<String>) StringsKt.split(cookies, new char[]{';'}, false, 0)) {
                String c = StringsKt.trim((CharSequence) part).toString();
                if (StringsKt.startsWith(c, "secchat_auth=", false)) {
                    // substringAfter takes everything after the first '=', so any '=' inside the
                    // value is kept.
                    String value = StringsKt.substringAfter(c, '=', c);
                    if (StringsKt.isBlank(value)) return null;
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
                    // A limit of -1 keeps every digest byte; each byte is mapped by
                    // HexByteMapper.hexPadded and the results are joined with no separator.
                    return ArraysKt.joinToString(digest, "", "", "", -1, "...", HexByteMapper.hexPadded);
                }
            }
            return null;
        } catch (Throwable t) {
            // rethrow passes any throwable, checked ones included, to the caller unchanged.
            throw rethrow(t);
        }
    }

    /**
     * Tasks submitted here run one at a time, in submission order, on a single background thread.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final AtomicBoolean fetchRunning = new AtomicBoolean(false);

    public static volatile boolean deviceCopyServed = false;

    /** Deletes the cached shell page and clears its preferences. */
    public static void clearShellCache(Context ctx) {
        try { new File(ctx.getFilesDir(), "shell/index.html").delete(); } catch (Throwable ignored) {}
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        ctx.getSharedPreferences("shellcache", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
