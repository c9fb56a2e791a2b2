/*
 * Decides what the back button does from a string result. "true" means the page handled it,
 * "false" sends the app to the background, and any other value falls back to WebView history.
 */
package app.call;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.galrirel.app.MainActivity;

public final class BackNavigationCallback implements ValueCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        MainActivity mainActivity = this.activity;
        if ("true".equals(result)) {
            return;
        }
        if ("false".equals(result)) {
            mainActivity.moveTaskToBack(true);
            return;
        }
        // The fallback treats the start page as the bottom of history. A path of "", "/" or
        // "/index.php", an unparseable URL, or no history sends the task back, while "/chat/5"
        // with history goes back one page.
        try {
            String url = mainActivity.webView.getUrl();
            if (url == null) {
                url = "";
            }
            result = Uri.parse(url).getPath();
            if (result == null) {
                result = "";
            }
        } catch (Exception unused) {
            result = "";
        }
        if (!mainActivity.webView.canGoBack() || result.equals("") || result.equals("/") || result.equals("/index.php")) {
            mainActivity.moveTaskToBack(true);
            return;
        }
        mainActivity.webView.goBack();
    }
}
