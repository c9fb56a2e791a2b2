package app.call;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.galrirel.app.MainActivity;

import java.util.Locale;

import org.json.JSONObject;

/** Downloads started by the page: blob:/data: through the page script, http(s) through DownloadManager. */
public final class ShellDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public ShellDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (url == null) return;
        final MainActivity activity = this.activity;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        if (scheme.equals("blob") || scheme.equals("data")) {
            // A data: URL has no usable file name in it, so the name comes only from the
            // disposition and type.
            final String name = URLUtil.guessFileName(scheme.equals("data") ? "" : url, contentDisposition, mimetype);
            // Only the page can read its own blob, so the script fetches it and hands it back to
            // the bridge (DL_JS installs __secxSaveBlob).
            final String script = "window.__secxSaveBlob&&window.__secxSaveBlob(" + JSONObject.quote(url) + "," + JSONObject.quote(name) + ")";
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.webView.evaluateJavascript(script, null);
                }
            });
            return;
        }
        if (!scheme.equals("http") && !scheme.equals("https")) return;
        String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The page's session cookie and user agent, so protected files download too.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            if (mimetype != null && !mimetype.isEmpty()) request.setMimeType(mimetype);
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "GalriRel/" + name);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
        } catch (Throwable t) {
            // No DownloadManager or no storage access: a browser can still fetch it.
            activity.openExternalLink(uri);
        }
    }
}
