/*
 * Asks the system to dismiss the keyguard for MainActivity, passing no callback, so the outcome is
 * not reported.
 */
package app.call;

import android.app.KeyguardManager;

import com.galrirel.app.MainActivity;

public abstract class KeyguardHelper {
    public static void dismissKeyguard(KeyguardManager km, MainActivity a) { km.requestDismissKeyguard(a, null); }
}
