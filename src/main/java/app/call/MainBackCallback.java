package app.call;

import androidx.activity.OnBackPressedCallback;

import com.galrirel.app.MainActivity;

/** Back press: leaves fullscreen video first, otherwise lets the page decide. */
public final class MainBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public MainBackCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        MainActivity activity = this.activity;
        if (activity.customView != null) {
            MainActivity.hideFullscreenView(activity);
            return;
        }
        // The result arrives JSON-encoded: "true" handled by the page, "false" leave the app,
        // "null" (no handler or it threw) history back or leave.
        activity.webView.evaluateJavascript(
                "(function(){try{return typeof window.secxHandleBack==='function'?!!window.secxHandleBack():null}catch(e){return null}})()",
                new BackNavigationCallback(activity));
    }
}
