/*
 * Page-facing helpers for biometric unlock and for clearing shared files. Availability is checked
 * directly here. Authentication is posted to the UI thread as BiometricTask kind 2, which later
 * answers through a named window callback. shareDone prunes the activity's sharedItemsByToken map
 * together with the cached folders behind it.
 */
package app.call;

import android.webkit.JavascriptInterface;

import com.galrirel.app.MainActivity;

import kotlin.io.FilesKt;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BiometricBridge {
    public final MainActivity activity;

    public BiometricBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final boolean biometricAvailable() {
        MainActivity mainActivity = this.activity;
        try {
            // Same rule as BiometricTask: only BIOMETRIC_SUCCESS is true, and any throw is false.
            return new support.BiometricAvailability(androidx.biometric.BiometricManager.from(mainActivity)).check() == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Throwable unused) {
            return false;
        }
    }

    @JavascriptInterface
    public final void shareDone() {
        MainActivity mainActivity = this.activity;
        // An entry is stale when its first file's parent folder was last modified more than 60 s
        // ago. With now at 1,000,000 ms the cutoff is 940,000, so a folder touched at 930,000 is
        // removed. An empty list or a file without a parent is also removed, with nothing deleted.
        long cutoff = System.currentTimeMillis() - 60000;
        Iterator it = mainActivity.sharedItemsByToken.entrySet().iterator();
        while (it.hasNext()) {
            Object next = it.next();
            Object value = ((Map.Entry) next).getValue();
            List list = (List) value;
            File file = null;
            CachedFile cachedFile = list.isEmpty() ? null : (CachedFile) list.get(0);
            if (cachedFile != null) {
                file = cachedFile.file.getParentFile();
            }
            if (file == null || file.lastModified() < cutoff) {
                // Removing through the iterator lets the map shrink during the loop; delete
                // failures are ignored.
                it.remove();
                if (file != null) {
                    try {
                        FilesKt.deleteRecursively(file);
                    } catch (Throwable unused) {
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public final void biometricAuth(String callbackName) {
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new BiometricTask(mainActivity, callbackName, 2));
    }
}
