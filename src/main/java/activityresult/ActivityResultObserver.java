/*
 * Ties one registry key to a lifecycle. On start it stores the callback and contract in
 * registry.callbacks and delivers any result that arrived while no callback was registered. On
 * stop it removes the callback, and on destroy it releases the key with registry.unregister. Other
 * lifecycle events are ignored.
 */
package activityresult;

import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.contract.ActivityResultContract;

import util.AppUtils;

public final class ActivityResultObserver implements LifecycleEventObserver {
    public final ResultRegistry registry;
    public final String key;
    public final ActivityResultCallback activityResultCallback;
    public final ActivityResultContract contract;

    public ActivityResultObserver(ResultRegistry registry, String key, ActivityResultCallback activityResultCallback, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.activityResultCallback = activityResultCallback;
        this.contract = contract;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        String key = this.key;
        ActivityResultCallback activityResultCallback = this.activityResultCallback;
        ActivityResultContract contract = this.contract;
        if (Lifecycle.Event.ON_START == event) {

            registry.callbacks.put(key, new CallbackContractPair(activityResultCallback, contract));

            // containsKey is used rather than a null check on get, so a stored null result is
            // still delivered; the entry is removed before the callback runs, so each parsed
            // result goes out once.
            if (registry.parsedPendingResults.containsKey(key)) {
                Object data = registry.parsedPendingResults.get(key);
                registry.parsedPendingResults.remove(key);
                activityResultCallback.onActivityResult(data);
            }
            // Raw results wait as ActivityResult parcelables in registry.pendingResults and become
            // the callback's type through contract.parseResult only at delivery. The parsed map is
            // checked first, so if both hold the key the callback is called twice, parsed result
            // first.
            ActivityResult pendingResult = (ActivityResult) AppUtils.getParcelable(key, registry.pendingResults);
            if (pendingResult != null) {
                registry.pendingResults.remove(key);
                activityResultCallback.onActivityResult(contract.parseResult(pendingResult.resultCode, pendingResult.data));
            }
        } else if (Lifecycle.Event.ON_STOP == event) {
            // Stopping removes only the callback. The key is released on destroy through
            // registry.unregister.
            registry.callbacks.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            registry.unregister(key);
        }
    }
}
