package app.call;

import android.webkit.ServiceWorkerWebSettings;

public abstract class ServiceWorkerHelper {
    /**
     * -1 is WebSettings.LOAD_DEFAULT.
     */
    public static void useDefaultCache(ServiceWorkerWebSettings s) { s.setCacheMode(-1); }
    public static void allowContentAccess(ServiceWorkerWebSettings s) { s.setAllowContentAccess(true); }
}
