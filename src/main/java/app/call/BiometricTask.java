/*
 * Runs one of three UI-thread jobs chosen by kind: storing a pending share, showing a toast, or
 * showing a biometric prompt for a page callback. The value field holds the share JSON, the toast
 * text or the callback name, matching that choice. Once a valid name passes, the prompt path sets
 * permissionFlowActive, and every outcome then goes through BiometricResultHandler, which clears
 * the flag and calls back into the page.
 */
package app.call;

import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.galrirel.app.MainActivity;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.os.ExecutorCompat;
import support.BiometricAvailability;

import java.util.concurrent.Executor;
import java.util.regex.Pattern;

public final class BiometricTask implements Runnable {
    public final MainActivity activity;
    public final String value;
    public final int kind;

    public BiometricTask(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        String value = this.value;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // The JSON is always stored. It is pushed now only when the app is ready and the
                // offline screen is not showing; otherwise it waits in pendingShareJson.
                activity.pendingShareJson = value;
                if (activity.appReady && !activity.offlineShown) {
                    activity.pushPendingShare();
                    return;
                }
                return;
            case 1:
                Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
                return;
            default:
                // Only plain JS identifiers may be used as the callback name.
                Pattern identifier = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]{0,63}$");
                if (identifier.matcher(value).matches()) {
                    BiometricResultHandler resultHandler = new BiometricResultHandler(activity, value);
                    // A finishing activity or unavailable biometrics skips the prompt, and false
                    // is reported right away through the handler.
                    if (!activity.isFinishing()) {
                        boolean available;
                        try {
                            BiometricManager biometric = BiometricManager.from(activity);
                            BiometricAvailability availability = new BiometricAvailability(biometric);
                            // Only BIOMETRIC_SUCCESS counts as available. A throw counts as
                            // unavailable.
                            available = availability.check() == BiometricManager.BIOMETRIC_SUCCESS;
                        } catch (Throwable unused) {
                            available = false;
                        }
                        if (available) {
                            activity.permissionFlowActive = true;
                            try {
                                // API 28 and up use the context's main executor, while older
                                // versions wrap a Handler on the main looper, so callbacks land on
                                // the UI thread either way.
                                Executor mainExecutor = Build.VERSION.SDK_INT >= 28 ? ContextCompat.getMainExecutor(activity) : ExecutorCompat.create(new Handler(activity.getMainLooper()));
                                BiometricCallback callback = new BiometricCallback(resultHandler);
                                BiometricPrompt prompt = new BiometricPrompt(activity, mainExecutor, callback);
                                BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
                                promptBuilder.setTitle("Unlock GalriRel");
                                promptBuilder.setSubtitle("Use your fingerprint");
                                // Pressing this negative button ends as an authentication error,
                                // so the page receives false.
                                promptBuilder.setNegativeButtonText("Use PIN");
                                promptBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
                                promptBuilder.setConfirmationRequired(false);
                                prompt.authenticate(promptBuilder.build());
                                return;
                            } catch (Throwable unused) {
                                // If building or showing the prompt throws, the page still gets
                                // false and the flag is cleared.
                                resultHandler.invoke(Boolean.FALSE);
                                return;
                            }
                        }
                    }
                    resultHandler.invoke(Boolean.FALSE);
                }
                return;
        }
    }
}
