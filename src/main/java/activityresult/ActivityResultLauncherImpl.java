/*
 * Starts an activity-result request through ResultRegistry. launch looks up the key's request code
 * in registry.requestCodes, records the key in registry.launchedKeys, then passes the code,
 * contract and input to registry.onLaunch. A key with no request code makes launch throw
 * IllegalStateException instead. unregister hands off to the registry and getContract returns the
 * stored contract, so the launcher keeps no state beyond its constructor arguments.
 */
package activityresult;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContract;

import androidx.core.app.ActivityOptionsCompat;

/**
 * Launches through the registry under a key. The request code must already be present in
 * registry.requestCodes.
 */
public final class ActivityResultLauncherImpl extends ActivityResultLauncher {
    public final ResultRegistry registry;
    public final String key;
    public final ActivityResultContract contract;

    /**
     * The index only selects a branch in launch; the registry, key and contract are what the
     * launch itself uses.
     */
    public ActivityResultLauncherImpl(ResultRegistry registry, String key, ActivityResultContract contract, int index) {
        super();
        this.index = index;
        this.registry = registry;
        this.key = key;

        this.contract = contract;
    }

    public final int index;

    // The options are not passed on: the registry launches with the contract and input alone.
    @Override
    public final void launch(Object input, ActivityOptionsCompat options) {
        // The case 0 branch and the default branch run the same lookup, mark and launch steps, so
        // every index gives the same behaviour.
        switch (index) {
            case 0:
            {
                // A key with no entry gives null here, which skips the launch and reaches the
                // IllegalStateException below.
                Number requestCode = (Number) registry.requestCodes.get(key);
                ActivityResultContract contract = this.contract;
                String key = this.key;

                if (requestCode != null) {
                    int requestCodeInt = requestCode.intValue();
                    // The key is marked as launched before starting and unmarked if launching
                    // throws, so a failed launch leaves no entry in registry.launchedKeys.
                    registry.launchedKeys.add(key);
                    try {
                        registry.onLaunch(requestCodeInt, contract, input);
                        return;
                    } catch (Exception e) {
                        registry.launchedKeys.remove(key);

                        // The original exception is rethrown unchanged after the cleanup, so the
                        // caller still sees why onLaunch failed.
                        throw e;
                    }
                }
                // The message embeds the contract and input through their toString output.
                String message = "Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You " +
                        "must ensure the ActivityResultLauncher is registered before calling launch().";
                throw new IllegalStateException(message.toString());
            }
            default:
            {
                Number requestCode = (Number) registry.requestCodes.get(key);
                ActivityResultContract contract = this.contract;
                String key = this.key;

                if (requestCode != null) {
                    int requestCodeInt = requestCode.intValue();
                    registry.launchedKeys.add(key);
                    try {
                        registry.onLaunch(requestCodeInt, contract, input);
                        return;
                    } catch (Exception e) {
                        registry.launchedKeys.remove(key);

                        throw e;
                    }
                }
                String message = "Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You " +
                        "must ensure the ActivityResultLauncher is registered before calling launch().";
                throw new IllegalStateException(message.toString());
            }
        }
    }

    /**
     * Unregisters through the same registry.unregister call that ActivityResultObserver makes on destroy.
     */
    @Override
    public void unregister() {
        registry.unregister(key);
    }

    @Override
    public ActivityResultContract getContract() {
        // Returns the contract given at construction, the same one passed to onLaunch.
        return contract;
    }
}
