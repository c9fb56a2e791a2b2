/*
 * Serves service worker fetches from local sources before the network. A share response from the
 * activity takes priority; otherwise the asset cache is asked, and when both return null, WebView
 * loads the request normally.
 */
package app.call;

import android.content.Context;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.galrirel.app.MainActivity;

public final class AssetServiceWorkerClient extends ServiceWorkerClient {
    public final MainActivity activity;

    public AssetServiceWorkerClient(MainActivity activity) {
        this.activity = activity;
    }

    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest webResourceRequest) {
        WebResourceResponse resolveShareResponse = MainActivity.resolveShareResponse(this.activity, webResourceRequest.getUrl());
        if (resolveShareResponse != null) {
            return resolveShareResponse;
        }
        Context applicationContext = this.activity.getApplicationContext();
        return WebAssetCache.shouldIntercept(applicationContext, webResourceRequest);
    }
}
