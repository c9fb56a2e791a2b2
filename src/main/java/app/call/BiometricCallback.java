/*
 * Adapts BiometricPrompt results to the handler: any error reports false and a success reports
 * true. onAuthenticationFailed is not overridden, so a rejected finger reports nothing while the
 * prompt stays open.
 */
package app.call;

import androidx.biometric.BiometricPrompt;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final BiometricResultHandler callback;

    public BiometricCallback(BiometricResultHandler resultHandler) {
        this.callback = resultHandler;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence charSequence) {
        this.callback.invoke(Boolean.FALSE);
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        this.callback.invoke(Boolean.TRUE);
    }
}
