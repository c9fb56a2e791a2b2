/*
 * Runs one MainActivity task chosen by action code. The tasks are stopping the ringing, chaining
 * permission and settings prompts, hiding the splash, reloading the root page, and restoring theme
 * colours when leaving the offline state.
 */
package app.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.galrirel.app.MainActivity;

/** Runnables for MainActivity, selected by action. */
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int action;

    public MainActivityRunnable(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity a = this.activity;
                Context ctx = a.getApplicationContext();
                CallNotifier.stopRinging(ctx, false);
                return;
            case 1: {
                MainActivity activity = this.activity;
                // A result of 0 is PackageManager.PERMISSION_GRANTED. Before API 33, notifications
                // need no runtime permission, so the chain goes straight to the full-screen-intent
                // request.
                if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == 0) {
                    activity.requestFullScreenIntentPermission();
                    return;
                } else {
                    // Called just before each permission launcher opens in this class.
                    activity.extendLockGrace();
                    activity.notificationLauncher.launch("android.permission.POST_NOTIFICATIONS");
                    return;
                }
            }
            case 2: {
                MainActivity activity = this.activity;
                // Actions 2 and 4 both pass true; action 6 passes false.
                activity.hideSplash(true);
                return;
            }
            case 3: {
                MainActivity activity = this.activity;
                activity.extendLockGrace();
                activity.permissionLauncher.launch(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
                return;
            }
            case 4: {
                MainActivity activity = this.activity;
                activity.hideSplash(true);
                return;
            }
            case 5: {
                MainActivity activity = this.activity;
                if (!activity.isFinishing() && !activity.keepWebViewRunning && !activity.offlineShown) {
                    WebView webView = activity.webView;
                    String url = webView.getUrl();
                    // A null URL skips the reload entirely.
                    if (url != null) {
                        // Reload the app only while it shows the root URL, with or without its trailing slash.
                        String root = "https://messenger.example/";
                        if (!url.equals(root)) {
                            // end steps back past the trailing '/', so the only other accepted URL
                            // is the root without its slash. Any other page, such as a deeper
                            // path, leaves the WebView alone.
                            int end = root.length() - 1;
                            while (end >= 0 && root.charAt(end) == '/') end--;
                            if (!url.equals(root.substring(0, end + 1))) return;
                        }
                        webView.loadUrl(root);
                    }
                    return;
                }
                return;
            }
            case 6: {
                MainActivity activity = this.activity;
                activity.hideSplash(false);
                return;
            }
            case 7: {
                MainActivity activity = this.activity;
                activity.offlineShown = false;
                // Colours stored under "theme" are used only when a "bg" entry exists, and each of
                // top, bottom and bg then falls back to the mode default if missing. Without "bg",
                // all three take the default, which is white in light mode.
                SharedPreferences prefs = activity.getSharedPreferences("theme", 0);
                int uiMode = activity.getResources().getConfiguration().uiMode;
                int defaultColor = Color.WHITE;
                // The dark-mode default.
                if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    defaultColor = -16116184;
                }
                int topColor = defaultColor;
                int bottomColor = defaultColor;
                int bgColor = defaultColor;
                ThemeColors appliedColors = !prefs.contains("bg") ? new ThemeColors(topColor, bottomColor, bgColor) : new ThemeColors(prefs.getInt("top", topColor), prefs.getInt("bottom", bottomColor), prefs.getInt("bg", bgColor));
                activity.applyThemeColors(appliedColors);
                // offlineShown was cleared above, so action 5 can reload the root again after
                // this.
                activity.webView.loadUrl("https://messenger.example/");
                return;
            }
            case 8: {
                MainActivity activity = this.activity;
                activity.requestBatteryExemption();
                return;
            }
            // Any code not matched above lands here, not only 9.
            default: {
                MainActivity activity = this.activity;
                activity.requestOemAutostart();
                return;
            }
        }
    }
}
