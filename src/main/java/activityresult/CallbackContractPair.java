package activityresult;

import h1.d_2;

/**
 * Holds a result callback together with the contract used to turn results into its input.
 */
public final class CallbackContractPair {
    public final ActivityResultCallback callback;
    public final d_2 contract;

    public CallbackContractPair(ActivityResultCallback callback, d_2 contract) {
        this.callback = callback;
        this.contract = contract;
    }
}
