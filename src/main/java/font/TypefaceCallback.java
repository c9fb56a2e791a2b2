/*
 * Delivers a FontResult either to one FontCallbackHandler (kind 0) or to every consumer waiting on
 * a cache key in FontLoader.pendingRequests (any other kind). A null result is replaced by code -3
 * only in the first case.
 */
package font;

import androidx.collection.SimpleArrayMap;
import androidx.core.util.Consumer;

import java.util.ArrayList;

import support.FontCallbackHandler;

public final class TypefaceCallback implements Consumer {
    public final int kind;

    public final Object target;

    public TypefaceCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object result) {
        switch (this.kind) {
            case 0:
                FontResult fontResult = (FontResult) result;
                // A null result still reaches the handler, as failure code -3.
                if (fontResult == null) {
                    fontResult = new FontResult(-3);
                }
                ((FontCallbackHandler) this.target).onTypefaceResult(fontResult);
                return;
            default:
                FontResult deliveredResult = (FontResult) result;
                Object lock = FontLoader.lock;
                ArrayList consumers;
                synchronized (lock) {
                    SimpleArrayMap pending = FontLoader.pendingRequests;
                    consumers = (ArrayList) pending.getOrDefault((String) this.target, null);
                    // Because the key is removed under the lock, only one delivery takes the list,
                    // and a later call for the same key finds nothing and returns without
                    // notifying.
                    if (consumers == null) {
                        return;
                    }
                    pending.remove((String) this.target);
                }
                // Callbacks are delivered outside the lock
                for (int i = 0; i < consumers.size(); i++) {
                    ((Consumer) consumers.get(i)).accept(deliveredResult);
                }
                return;
        }
    }
}
