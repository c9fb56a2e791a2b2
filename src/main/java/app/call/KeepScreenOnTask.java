/*
 * Applies call-related window and audio changes on the UI thread. Kinds 0 and 1 both route call
 * audio by the flag. Kind 2, set by the two-argument constructor, toggles the keep-screen-on
 * window flag.
 */
package app.call;

import android.os.Build;
import android.view.WindowManager;

import com.galrirel.app.MainActivity;

public final class KeepScreenOnTask implements Runnable {
    public final MainActivity activity;
    public final boolean enabled;
    public final int kind;

    public KeepScreenOnTask(MainActivity activity, boolean enabled, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.enabled = enabled;
    }

    public KeepScreenOnTask(MainActivity activity, boolean enabled) {
        this.kind = 2;
        this.enabled = enabled;
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean enabled = this.enabled;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                MainActivity.routeCallAudio(activity, enabled);
                return;
            case 1:
                MainActivity.routeCallAudio(activity, enabled);
                return;
            default:
                // Turning on only keeps the screen on. Turning off also routes call audio off. If
                // callAnswerPending is set on API 27 or later, it also hides the activity from
                // over the lock screen, turns the screen off and clears the flag.
                if (enabled) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                MainActivity.routeCallAudio(activity, false);
                if (activity.callAnswerPending && Build.VERSION.SDK_INT >= 27) {
                    WindowFlags.hideMainOverLockscreen(activity);
                    WindowFlags.turnMainScreenOff(activity);
                    activity.callAnswerPending = false;
                    return;
                }
                return;
        }
    }
}
