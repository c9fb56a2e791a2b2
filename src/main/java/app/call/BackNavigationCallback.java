package app.call;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galrirel.app.MainActivity;

/**
 * Receives a script result string. Results arrive JSON-encoded, so booleans come as "true" or
 * "false".
 */
public final class BackNavigationCallback implements ValueCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String result = (String) obj;
        MainActivity mainActivity = this.activity;
        // "true" means the page handled back itself.
        if ("true".equals(result)) {
            return;
        }
        if ("false".equals(result)) {
            // moveTaskToBack keeps the activity alive instead of finishing it.
            mainActivity.moveTaskToBack(true);
            return;
        }
        try {
            WebView view = mainActivity.webView;
            String url = view.getUrl();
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
        WebView view2 = mainActivity.webView;
        // For any other result, the app goes to the background when there is no history or the
        // path is empty, "/" or "/index.php". Otherwise the web view steps back.
        if (!view2.canGoBack() || result.equals("") || result.equals("/") || result.equals("/index.php")) {
            mainActivity.moveTaskToBack(true);
            return;
        }
        WebView view3 = mainActivity.webView;
        view3.goBack();
    }
}
