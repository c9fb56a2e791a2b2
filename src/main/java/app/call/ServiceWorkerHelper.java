package app.call;

import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

public abstract class ServiceWorkerHelper {
    public static void useDefaultCache(ServiceWorkerWebSettings s) { s.setCacheMode(WebSettings.LOAD_DEFAULT); }
    public static void allowContentAccess(ServiceWorkerWebSettings s) { s.setAllowContentAccess(true); }
}
