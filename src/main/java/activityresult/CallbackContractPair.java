/*
 * Holds a result callback together with the contract whose parseResult output it receives, as
 * stored per key in registry.callbacks.
 */
package activityresult;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;

public final class CallbackContractPair {
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;

    public CallbackContractPair(ActivityResultCallback callback, ActivityResultContract contract) {
        this.callback = callback;
        this.contract = contract;
    }
}
