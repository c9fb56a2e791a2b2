/*
 * Posts form-encoded requests to the chat and call endpoints using the WebView's cookies and a
 * user agent built from WebView defaults, and parses each reply as a JSON object. postChatApi and
 * postCallApi only fix the endpoint and hand off to postApi. postApi reads the cookies, builds the
 * request, runs it synchronously on the shared lazily built client, and returns null when there
 * are no cookies or when the call or the parsing throws.
 */
package app.call;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** JSON HTTP helper that sends the WebView's session cookies and user agent. */
public abstract class ApiClient {
    /** POST /inc/chat_api.php. */
    public static JSONObject postChatApi(Context ctx, String action, Map params) {
        return postApi(ctx, "https://messenger.example/inc/chat_api.php", action, params);
    }

    /** POST /inc/call_api.php. */
    public static JSONObject postCallApi(Context ctx, String action, Map params) {
        return postApi(ctx, "https://messenger.example/inc/call_api.php", action, params);
    }

    /** Posts a form with the given action and params; null without cookies or on any failure. */
    public static JSONObject postApi(Context ctx, String url, String action, Map params) {
        String cookies = getCookies();
        if (cookies == null) return null;
        FormBody.Builder body = new FormBody.Builder();
        body.add("action", action);
        // Keys and values are cast to String. This loop runs before the try, so a non-String or
        // null entry throws to the caller instead of yielding null.
        for (Map.Entry e : (Set<Map.Entry>) params.entrySet()) body.add((String) e.getKey(), (String) e.getValue());
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("Cookie", cookies);
        builder.header("User-Agent", getUserAgent(ctx));
        builder.header("X-Requested-With", "com.galrirel.app");
        builder.post(body.build());
        Request req = builder.build();
        try {
            OkHttpClient client = getClient();
            // execute() blocks until the reply arrives, so callers should run this off the UI
            // thread.
            Response r = client.newCall(req).execute();
            Throwable failure = null;
            try {
                ResponseBody responseBody = r.body();
                return responseBody == null ? null : new JSONObject(responseBody.string());
            } catch (Throwable t) {
                failure = t;
                // The failure is recorded so closeFinally can attach any close error to it, then
                // rethrown for the outer catch to turn into null.
                throw t;
            } finally {
                CloseableKt.closeFinally(r, failure);
            }
        } catch (Throwable ignored) { return null; }
    }

    /** Session cookies, or null when there are none or the CookieManager fails. */
    public static String getCookies() {
        try { return CookieManager.getInstance().getCookie("https://messenger.example/"); } catch (Throwable ignored) { return null; }
    }

    /** Lazily created shared client. */
    public static final Lazy client;

    static {
        // Kotlin's lazy is synchronized by default, so the client is built once, on the first
        // getClient call.
        client = LazyKt.lazy(ClientSupplier.HTTP_CLIENT);
    }

    /** Cached user agent. */
    public static volatile String userAgent;

    public static OkHttpClient getClient() { return (OkHttpClient) client.getValue(); }

    /**
     * Concurrent first calls may each compute the string, but every one stores the same value.
     */
    public static String getUserAgent(Context ctx) {
        String cached = userAgent;
        if (cached != null) return cached;
        String base;
        try { base = WebSettings.getDefaultUserAgent(ctx); } catch (Throwable ignored) { base = "Mozilla/5.0 (Linux; Android)"; }
        // For example, the fallback produces "Mozilla/5.0 (Linux; Android) GalriRelApp/1.5".
        String ua = base + " GalriRelApp/1.5";
        return userAgent = ua;
    }
}
