package activityresult;

import androidx.activity.m_2;
import androidx.lifecycle.q_2;
import androidx.lifecycle.s_2;

import h1.d_2;

import util.AppUtils;

/**
 * Ties a result callback to a lifecycle: it is active from start to stop and unregistered on
 * destroy.
 */
public final class ActivityResultObserver implements q_2 {
    public final m_2 registry;
    public final String key;
    public final ActivityResultCallback activityResultCallback;
    public final d_2 contract;

    public ActivityResultObserver(m_2 registry, String key, ActivityResultCallback activityResultCallback, d_2 contract) {
        this.registry = registry;
        this.key = key;
        this.activityResultCallback = activityResultCallback;
        this.contract = contract;
    }

    @Override
    public void b(s_2 source, androidx.lifecycle.m_2 event) {
        String key = this.key;
        ActivityResultCallback activityResultCallback = this.activityResultCallback;
        d_2 contract = this.contract;
        androidx.lifecycle.m_2 event2 = event;
        if (androidx.lifecycle.m_2.ON_START == event2) {

            // The callback is registered again on every start.
            registry.e.put(key, new CallbackContractPair(activityResultCallback, contract));

            // A held result is removed before delivery, so a later start cannot deliver it a
            // second time.
            if (registry.f.containsKey(key)) {
                Object data = registry.f.get(key);
                registry.f.remove(key);
                activityResultCallback.onActivityResult(data);
            }
            // A parceled result is turned into the callback's type by the contract and removed
            // before delivery.
            ActivityResult pendingResult = (ActivityResult) AppUtils.getParcelable(key, registry.g);
            if (pendingResult != null) {
                registry.g.remove(key);
                activityResultCallback.onActivityResult(contract.w(pendingResult.data, pendingResult.resultCode));
            }
        } else if (androidx.lifecycle.m_2.ON_STOP == event2) {
            // Stopping removes only the callback. The key is released on destroy through
            // registry.e.
            registry.e.remove(key);
        } else if (androidx.lifecycle.m_2.ON_DESTROY == event2) {
            registry.e(key);
        }
    }
}
