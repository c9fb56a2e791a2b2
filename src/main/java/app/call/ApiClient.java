package app.call;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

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
        // Without session cookies no request is sent at all.
        if (cookies == null) return null;
        p0.m_2 body = new p0.m_2();
        body.a = null;
        body.b = new ArrayList<>();
        body.c = new ArrayList<>();
        body.f("action", action);
        // Keys and values must be Strings. The cast runs outside the try below, so other types
        // throw instead of returning null.
        for (Map.Entry e : (Set<Map.Entry>) params.entrySet()) body.f((String) e.getKey(), (String) e.getValue());
        B.f_2 builder = new B.f_2();
        builder.d(url);
        builder.b("Cookie", cookies);
        builder.b("User-Agent", getUserAgent(ctx));
        builder.b("X-Requested-With", "com.galrirel.app");
        builder.c("POST", new Z0.j_2((ArrayList) body.b, (ArrayList) body.c));
        Z0.t_2 req = builder.a();
        // Network errors, an invalid JSON body or any other failure all return null.
        try {
            Z0.r_2 client = getClient();
            Z0.v_2 r = new d1.i(client, req, false).e();
            Throwable failure = null;
            try {
                Z0.w_2 responseBody = r.j;
                return responseBody == null ? null : new JSONObject(responseBody.h());
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                p1.a_2.g(r, failure);
            }
        } catch (Throwable ignored) { return null; }
    }

    /** Session cookies, or null when there are none or the CookieManager fails. */
    public static String getCookies() {
        try { return CookieManager.getInstance().getCookie("https://messenger.example/"); } catch (Throwable ignored) { return null; }
    }

    /** Lazily created shared client. */
    public static final w0.e client;

    static {
        client = new w0.e(ClientSupplier.HTTP_CLIENT);
    }

    /** Cached user agent. */
    public static volatile String userAgent;

    public static Z0.r_2 getClient() { return (Z0.r_2) client.a(); }

    /**
     * Concurrent first calls may each build the value. The last write wins, and both are built the
     * same way.
     */
    public static String getUserAgent(Context ctx) {
        String cached = userAgent;
        if (cached != null) return cached;
        String base;
        // This falls back when the WebView default user agent cannot be read.
        try { base = WebSettings.getDefaultUserAgent(ctx); } catch (Throwable ignored) { base = "Mozilla/5.0 (Linux; Android)"; }
        // For example, the fallback produces "Mozilla/5.0 (Linux; Android) GalriRelApp/1.5".
        String ua = base + " GalriRelApp/1.5";
        return userAgent = ua;
    }
}
