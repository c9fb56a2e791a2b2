/*
 * Performs one settings-related action picked by kind and returns Unit. Kinds 0 and 2 open a
 * system settings screen with a fallback and then schedule a follow-up on the WebView. Kinds 1 and
 * 3 defer to activity methods, and any other kind posts MainActivityRunnable kind 5.
 */
package app.call;

import android.content.Intent;
import android.net.Uri;

import com.galrirel.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SettingsLauncher extends Lambda implements Function0 {
    public final MainActivity activity;
    public final int kind;

    public SettingsLauncher(MainActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // Opens this package's full-screen intent permission page. If that cannot start,
                // the app details page opens instead, and a second failure is ignored.
                try {
                    activity.startActivity(new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception unused) {
                    try {
                        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception unused2) {
                    }
                }
                // Posted whether or not a screen opened, so MainActivityRunnable kind 8 runs on
                // the UI thread 1.2 s later.
                activity.webView.postDelayed(new MainActivityRunnable(activity, 8), 1200);
                return unit;
            case 1:
                activity.requestBatteryExemption();
                return unit;
            case 2:
                // Asks directly to ignore battery optimizations, falling back to the general
                // optimization list. Either way, kind 9 runs 1.5 s later.
                try {
                    activity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception unused3) {
                    try {
                        activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    } catch (Exception unused4) {
                    }
                }
                activity.webView.postDelayed(new MainActivityRunnable(activity, 9), 1500);
                return unit;
            case 3:
                activity.requestOemAutostart();
                return unit;
            default:
                activity.runOnUiThread(new MainActivityRunnable(activity, 5));
                return unit;
        }
    }
}
