package activityresult;

import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry state the launcher and observer use. androidx keeps these fields of
 * ActivityResultRegistry private, so the project holds its own copy of them.
 */
public abstract class ResultRegistry {
    /** Request code of each registered key. */
    public final Map<String, Integer> requestCodes = new HashMap<>();

    /** Keys launched and still waiting for their result. */
    public final List<String> launchedKeys = new ArrayList<>();

    /** Callback and contract of each key, present only while its lifecycle is started. */
    public final Map<String, CallbackContractPair> callbacks = new HashMap<>();

    /** Parsed results that arrived while no callback was registered, by key. */
    public final Map<String, Object> parsedPendingResults = new HashMap<>();

    /** ActivityResults that arrived with no callback registered, by key; parsed on the next start. */
    public final Bundle pendingResults = new Bundle();

    /**
     * Starts the activity for the contract's input; the result comes back under requestCode.
     */
    public abstract void onLaunch(int requestCode, ActivityResultContract contract, Object input);

    /**
     * Releases the key: its request code, launched mark, callback and any held or pending result.
     */
    public final void unregister(String key) {
        requestCodes.remove(key);
        launchedKeys.remove(key);
        callbacks.remove(key);
        parsedPendingResults.remove(key);
        pendingResults.remove(key);
    }
}
