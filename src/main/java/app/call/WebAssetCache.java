package app.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.galrirel.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.io.ByteStreamsKt;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import ui.ActionRunnable;

/**
 * Versioned web assets: files listed by the server manifest are kept in files/webassets and served
 * to the WebView instead of the network; the APK's bundled copies fill in until a download exists.
 */
public abstract class WebAssetCache {
    /** Set while a sync is queued or running; the sync clears it itself. */
    public static final AtomicBoolean syncRunning = new AtomicBoolean(false);

    /** Bundled files: path -> Tag(file name). */
    public static volatile Map<String, Tag> bundledManifest = Collections.emptyMap();

    /** Server manifest: path -> KeyValue(version, file name). */
    public static volatile Map<String, KeyValue> manifest = Collections.emptyMap();

    // 600000 ms = 10 minutes between unforced syncs.
    private static final long SYNC_INTERVAL = 600000L;

    private static final Object LOCK = new Object();

    private static volatile boolean bundleLoaded = false;

    // Own thread, so a slow sync never delays the shell fetch on SessionHelper.executor.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "webassets-sync");
            t.setDaemon(true);
            return t;
        }
    });

    /** Entries of json.assets as {"v": version, "file": name}; entries that are not objects are skipped. */
    public static Map<String, KeyValue> parseManifest(JSONObject json) {
        Map<String, KeyValue> map = new LinkedHashMap<>();
        JSONObject assets = json != null ? json.optJSONObject("assets") : null;
        if (assets != null) {
            Iterator<String> keys = assets.keys();
            while (keys.hasNext()) {
                String path = keys.next();
                JSONObject entry = assets.optJSONObject(path);
                if (entry == null) continue;
                map.put(path, new KeyValue(entry.optString("v", ""), entry.optString("file", "")));
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Reads the bundled manifest once, and restores the last stored server manifest while none is
     * in memory, so a 304 still leaves a manifest to serve from.
     */
    public static void loadBundle(Context ctx) {
        synchronized (LOCK) {
            if (!bundleLoaded) {
                Map<String, Tag> bundled = new LinkedHashMap<>();
                try (InputStream in = ctx.getAssets().open("web/manifest.json")) {
                    JSONObject json = new JSONObject(new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8));
                    for (Map.Entry<String, KeyValue> e : parseManifest(json).entrySet()) {
                        bundled.put(e.getKey(), new Tag(e.getValue().file));
                    }
                } catch (Throwable ignored) {
                    // No bundled list (or an unreadable one) means nothing is bundled.
                    bundled.clear();
                }
                bundledManifest = Collections.unmodifiableMap(bundled);
                bundleLoaded = true;
            }
            Map<String, KeyValue> current = manifest;
            if (current == null || current.isEmpty()) {
                try {
                    String stored = prefs(ctx).getString("manifest", null);
                    if (stored != null) manifest = parseManifest(new JSONObject(stored));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** files/webassets, created when missing. */
    public static File cacheDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "webassets");
        dir.mkdirs();
        return dir;
    }

    /**
     * Downloads url into cacheDir/name. The body goes to a temp file first, so a failed download
     * never leaves a partial file under the real name. Failures are swallowed so one bad file does
     * not stop the rest of a sync.
     */
    public static void fetchAndCache(Context ctx, String url, String name) {
        File dir = cacheDir(ctx);
        File tmp = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", ApiClient.getUserAgent(ctx))
                    .build();
            try (Response response = ApiClient.getClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) return;
                tmp = File.createTempFile("dl_", ".tmp", dir);
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                }
            }
            if (tmp.renameTo(new File(dir, name))) tmp = null;
        } catch (Throwable ignored) {
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    /**
     * Starts a sync unless one is already running, or, without force, the last one finished less
     * than 10 minutes ago.
     */
    public static void triggerSync(Context ctx, boolean force) {
        if (!syncRunning.compareAndSet(false, true)) return;
        try {
            SharedPreferences prefs = prefs(ctx);
            long age = System.currentTimeMillis() - prefs.getLong("synced_at", 0L);
            if (!force && age < SYNC_INTERVAL) {
                syncRunning.set(false);
                return;
            }
            // Type 15 is the asset sync; it clears syncRunning when it ends.
            executor.execute(new ActionRunnable(ctx.getApplicationContext(), 15, prefs));
        } catch (Throwable t) {
            syncRunning.set(false);
        }
    }

    /**
     * Answers a GET for a manifest-listed path on the own host from the downloaded file, or from
     * the bundled copy when it is the same file. Anything else returns null and loads normally.
     */
    public static WebResourceResponse shouldIntercept(Context ctx, WebResourceRequest req) {
        try {
            if (req == null || !"GET".equalsIgnoreCase(req.getMethod())) return null;
            Uri uri = req.getUrl();
            if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !MainActivity.isOwnHost(uri)) return null;
            String path = uri.getPath();
            if (path == null) return null;
            // A process started within the sync interval gets no sync, so the stored manifest is
            // restored here on first use.
            if (!bundleLoaded) loadBundle(ctx);
            KeyValue entry = manifest.get(path);
            if (entry == null) return null;
            String name = entry.file;
            InputStream in;
            File cached = new File(cacheDir(ctx), name);
            if (cached.isFile()) {
                in = new FileInputStream(cached);
            } else {
                Tag bundled = bundledManifest.get(path);
                if (bundled == null || !name.equals(bundled.text)) return null;
                in = ctx.getAssets().open("web/" + name);
            }
            String mime = mimeType(name);
            return new WebResourceResponse(mime, isText(mime) ? "utf-8" : null, in);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("webassets", Context.MODE_PRIVATE);
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = null;
        if (!ext.isEmpty()) {
            try { mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext); } catch (Throwable ignored) {}
        }
        if (mime == null) {
            // Scripts and styles must carry a real type or the page refuses them.
            switch (ext) {
                case "js":
                case "mjs":
                    return "text/javascript";
                case "css":
                    return "text/css";
                case "html":
                case "htm":
                    return "text/html";
                case "json":
                    return "application/json";
                case "svg":
                    return "image/svg+xml";
                case "wasm":
                    return "application/wasm";
                case "woff2":
                    return "font/woff2";
                case "woff":
                    return "font/woff";
                default:
                    return "application/octet-stream";
            }
        }
        return mime;
    }

    private static boolean isText(String mime) {
        return mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json") || mime.contains("svg");
    }

}
