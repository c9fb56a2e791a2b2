/*
 * Delivers a biometric outcome to page script and ends the flow that BiometricTask began by
 * clearing permissionFlowActive.
 */
package app.call;

import android.webkit.WebView;

import com.galrirel.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class BiometricResultHandler extends Lambda implements Function1 {
    public final MainActivity activity;
    public final String callbackName;

    public BiometricResultHandler(MainActivity activity, String callbackName) {
        super(1);
        this.activity = activity;
        this.callbackName = callbackName;
    }

    @Override
    public final Object invoke(Object result) {
        boolean succeeded = ((Boolean) result).booleanValue();
        MainActivity activity = this.activity;
        activity.permissionFlowActive = false;
        WebView view = activity.webView;
        // The callback runs only if it is defined. For the name onUnlock and a failure, the script
        // is window['onUnlock']&&window['onUnlock'](false). The name is inserted as is, so it
        // depends on BiometricTask's identifier check.
        view.evaluateJavascript("window['" + this.callbackName + "']&&window['" + this.callbackName + "'](" + succeeded + ")", null);
        return Unit.INSTANCE;
    }
}
