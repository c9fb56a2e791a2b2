/*
 * Thin wrappers around Activity.setShowWhenLocked and setTurnScreenOn. MainActivity can switch
 * both flags on and off, while IncomingCallActivity can only switch them on.
 */
package app.call;

import com.galrirel.app.IncomingCallActivity;
import com.galrirel.app.MainActivity;

public abstract class WindowFlags {
    /**
     * These Activity methods exist from API 27, so callers must check the SDK level first.
     */
    public static void showMainOverLockscreen(MainActivity a) { a.setShowWhenLocked(true); }
    public static void turnMainScreenOn(MainActivity a) { a.setTurnScreenOn(true); }
    public static void hideMainOverLockscreen(MainActivity a) { a.setShowWhenLocked(false); }
    public static void turnMainScreenOff(MainActivity a) { a.setTurnScreenOn(false); }
    public static void showIncomingOverLockscreen(IncomingCallActivity a) { a.setShowWhenLocked(true); }
    public static void turnIncomingScreenOn(IncomingCallActivity a) { a.setTurnScreenOn(true); }
}
