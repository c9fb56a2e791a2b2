package app.call;

import auth.AuthenticationListener;

/**
 * Maps prompt outcomes to the page callback. Any error reports false and success reports true.
 * Only these two outcomes report.
 */
public final class BiometricCallback extends AuthenticationListener {
    public final BiometricResultHandler callback;

    public BiometricCallback(BiometricResultHandler resultHandler) {
        this.callback = resultHandler;
    }

    @Override
    public final void onAuthenticationError(CharSequence charSequence) {
        this.callback.invoke(Boolean.FALSE);
    }

    @Override
    public final void onAuthenticationSucceeded(androidx.biometric.r_2 result) {
        this.callback.invoke(Boolean.TRUE);
    }
}
