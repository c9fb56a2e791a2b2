package support;

import androidx.biometric.BiometricManager;

/** Whether the device can run a biometric prompt right now; 0 (BIOMETRIC_SUCCESS) means yes. */
public final class BiometricAvailability {
    public final BiometricManager manager;

    public BiometricAvailability(BiometricManager manager) {
        this.manager = manager;
    }

    public final int check() {
        // BIOMETRIC_WEAK, the same class the prompt asks for.
        return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }
}
