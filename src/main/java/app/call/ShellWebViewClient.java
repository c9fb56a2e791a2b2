/*
 * Makes one WebView client class serve two roles picked by mode: the app's main WebView (mode 0)
 * or a short-lived popup WebView (any other mode). In mode 0 it keeps http(s) navigation on the
 * home site and hands other links to the activity. It serves a cached device copy of the home
 * page's shell HTML, injects page scripts once a page is visible or finished, and starts a
 * background refresh of that shell copy. The static flag SessionHelper.deviceCopyServed links the
 * two steps: shouldInterceptRequest sets it when the cached copy is served, and onPageFinished
 * reads it to decide whether to refetch. Popup mode sends each navigation on to the main WebView
 * or to an external handler, then destroys the popup.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrirel.app.MainActivity;

import service.BroadcastRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

public final class ShellWebViewClient extends WebViewClient {
   // Injected style that disables overscroll, tap highlight and text selection outside inputs.
   private static final String CSS = "(function(){try{if(document.getElementById('secx-app-css'))return;var s=document.createElement('style');s.id='secx-app-css';\ns.textContent='html,body{overscroll-behavior:none;-webkit-tap-highlight-color:transparent}*{-webkit-tap-highlight-color:transparent;-webkit-touch-callout:none}body :not(input):not(textarea):not([contenteditable]):not([contenteditable] *){-webkit-user-select:none;user-select:none}img,a{-webkit-user-drag:none}';\n(document.head||document.documentElement).appendChild(s);document.documentElement.classList.add('secx-native-app');}catch(e){}})();";
   // Reports the page's top, bottom and background colours to the native bridge.
   private static final String THEME_JS = "(function(){if(window.__secxThemeReport)return;var last='',tm=0;\nfunction solid(el){while(el&&el.nodeType===1){var c=getComputedStyle(el).backgroundColor;if(c&&c!=='transparent'&&!/rgba\\([^)]*,\\s*0\\)$/.test(c))return c;el=el.parentElement}return ''}\nfunction at(y){try{var e=document.elementFromPoint(innerWidth/2,y);return solid(e)}catch(_){return ''}}\nfunction rep(force){try{var m=document.querySelector('meta[name=\"theme-color\"]');var tc=m?m.getAttribute('content')||'':'';var bg=solid(document.body)||solid(document.documentElement)||tc;\nvar top=at(1)||tc||bg,bot=at(innerHeight-2)||bg;var k=top+'|'+bot+'|'+bg;if(force||k!==last){last=k;GalriRelAndroid.theme(top,bot,bg)}}catch(e){}}\nfunction soon(){clearTimeout(tm);tm=setTimeout(rep,120)}window.__secxThemeReport=rep;rep(true);\ntry{var mo=new MutationObserver(soon);mo.observe(document.documentElement,{attributes:true,attributeFilter:['data-theme','class','style']});if(document.body)mo.observe(document.body,{attributes:true,attributeFilter:['data-theme','class','style']});mo.observe(document.head,{attributes:true,subtree:true,childList:true,attributeFilter:['content']})}catch(e){}\ntry{matchMedia('(prefers-color-scheme: dark)').addEventListener('change',soon)}catch(e){}\n['click','touchend','popstate','hashchange','resize'].forEach(function(ev){addEventListener(ev,function(){setTimeout(rep,350)},true)});setInterval(rep,1500);})();";
   // Routes blob:/data: download links through the native bridge.
   private static final String DL_JS = "(function(){if(window.__secxSaveBlob)return;window.__secxSaveBlob=function(u,n){try{fetch(u).then(function(r){return r.blob()}).then(function(b){var f=new FileReader();f.onload=function(){GalriRelAndroid.saveBase64(f.result,n)};f.readAsDataURL(b)})}catch(e){}};\ndocument.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[download]'):null;if(!a)return;var h=a.href||'';if(h.indexOf('blob:')===0||h.indexOf('data:')===0){e.preventDefault();e.stopPropagation();window.__secxSaveBlob(h,a.getAttribute('download')||'file')}},true);})();";
   // Polls the page's call state and reports changes to the native bridge.
   private static final String CALL_JS = "(function(){if(window.__secxCallWatch)return;var was=false;window.__secxCallWatch=setInterval(function(){try{var a=!!(window.SC_Call&&SC_Call.isActive&&SC_Call.isActive());if(a!==was){was=a;GalriRelAndroid.callState(a)}}catch(e){}},1000);})();";

   // 0 drives the main WebView; any other value handles a popup window.
   public final int mode;
   public final MainActivity activity;
   public ShellWebViewClient(MainActivity act, int mode) {
      this.activity = act;
      this.mode = mode;
   }

    /**
     * Returning false lets the WebView load the URL itself, and returning true means the app has
     * handled it. In mode 0 only http(s) URLs on the home site, or URLs in subframes, plus a few
     * inline schemes, are left to the WebView.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      MainActivity main = activity;
      switch (mode) {
        case 0: {
            Uri uri = request.getUrl();
            boolean isMainFrame = request.isForMainFrame();
            String scheme = uri.getScheme();
            if (scheme != null) {
               String lowerScheme = scheme.toLowerCase(Locale.ROOT);
               // Scheme matching ignores case, so "HTTPS" or "Intent" are treated like their
               // lowercase forms.
               if (!lowerScheme.equals("http") && !lowerScheme.equals("https")) {
                  switch (lowerScheme) {
                     // These schemes never leave the WebView: they are returned as unhandled so
                     // the page loads or evaluates them itself.
                     case "blob":
                        return false;
                     case "data":
                        return false;
                     case "file":
                        return false;
                     case "about":
                        return false;
                     case "javascript":
                        return false;
                     default:
                        break;
                  }
                  // intent: URIs are parsed with URI_INTENT_SCHEME. The BROWSABLE category is added and the
                  // component and selector are cleared, so the URI cannot name the exact activity
                  // it starts.
                  if (lowerScheme.equals("intent")) {
                     try {
                        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        intent.setSelector(null);
                        main.startActivity(intent);
                        return true;
                     } catch (Exception e) {
                        try {
                           // The intent: URI is parsed again only to read its browser_fallback_url
                           // extra. When that extra is missing, nothing opens, but the navigation
                           // still counts as handled, so the WebView never tries to load the
                           // intent: URI itself.
                           String fallback = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
                           if (fallback != null) {
                              main.openExternalLink(Uri.parse(fallback));
                           }

                           return true;
                        } catch (Exception e1) {
                           return true;
                        }
                     }
                  }
                  // Any other custom scheme (for example mailto: or tel:) goes to
                  // openExternalLink, and the WebView never loads it.
                  main.openExternalLink(uri);
                  return true;
               }

               // An http(s) link that leaves the home site opens externally only when it targets
               // the main frame. Iframes from other hosts still load inside the page.
               if (!MainActivity.isHomeSiteUrl(uri) && isMainFrame) {
                  main.openExternalLink(uri);
                  return true;
               }
            }
            return false;
        }
        // Popup mode: the first navigation of the popup window is intercepted, and its URL is
        // loaded in the main WebView when isHomeSiteUrl accepts it.
        default: {
            Uri u = request.getUrl();
            if (MainActivity.isHomeSiteUrl(u)) {
               main.webView.loadUrl(u.toString());
            } else {
               main.openExternalLink(u);
            }

            // The popup exists only to catch that first URL, so it is destroyed once the URL has
            // been forwarded, and the popup WebView never loads anything.
            view.destroy();
            return true;
        }
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
       switch (mode) {
            case 0:
                // Network errors in subresources or iframes are ignored. Only a failed main-frame
                // load switches to the offline page.
                if (request.isForMainFrame()) {
                  MainActivity.showOfflinePage(activity);
                }
                return;
            default:
                super.onReceivedError(view, request, error);
                return;
       }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse resp) {
       switch (mode) {
            case 0:
                // Only server errors on the main frame of the home site show the offline page. For
                // example, a 503 from the home site does, while a 404, or a 503 from another host,
                // leaves the page as the server sent it.
                if (request.isForMainFrame() && resp.getStatusCode() >= 500) {
                  Uri uri = request.getUrl();
                  MainActivity main = activity;
                  if (MainActivity.isHomeSiteUrl(uri)) {
                     MainActivity.showOfflinePage(main);
                  }
                }
                return;
            default:
                super.onReceivedHttpError(view, request, resp);
                return;
       }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      switch (mode) {
        case 0:
            // Returning true tells the WebView the app has dealt with the lost render process, and
            // recreating the activity builds a fresh WebView in place of the dead one.
            activity.recreate();
            return true;
        default:
            return super.onRenderProcessGone(view, detail);
      }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
       switch (mode) {
        case 0: {
            // Responses are tried in order: a share response from the activity, then the cached
            // device shell copy, then WebAssetCache, and finally the default (null, meaning load
            // from the network). The first non-null response wins.
            WebResourceResponse resp = MainActivity.resolveShareResponse(activity, request.getUrl());
            if (resp == null) {
               Context ctx = activity.getApplicationContext();
               resp = null;
               // The device copy is used only for a GET of the bare root URL on the two home hosts
               // over https, with no query and no fragment. Deep links always reach the network or
               // the asset cache.
               if (request.isForMainFrame() && "GET".equalsIgnoreCase(request.getMethod())) {
                  Uri uri = request.getUrl();
                  String rawHost = uri.getHost();
                  String host = rawHost != null ? rawHost.toLowerCase(Locale.ROOT) : null;
                  if (Objects.equals(uri.getScheme(), "https")
                        && (Objects.equals(host, "messenger.example") || Objects.equals(host, "www.messenger.example"))) {
                     String path = uri.getPath();
                     if (path == null) {
                        path = "/";
                     }
                     if (path.equals("/") || path.length() == 0) {
                        String query = uri.getQuery();
                        if (query == null || query.length() == 0) {
                           String fragment = uri.getFragment();
                           if (fragment == null || fragment.length() == 0) {
                              // The flag is cleared before each root-page check, so onPageFinished
                              // sees true only when this load was actually answered from the
                              // device copy.
                              SessionHelper.deviceCopyServed = false;
                              String key = SessionHelper.sessionTokenHash();
                              if (key != null) {
                                 SharedPreferences shellPrefs = ctx.getSharedPreferences("shellcache", 0);
                                 File html = new File(ctx.getFilesDir(), "shell/index.html");
                                 // Three checks must all pass: the cached file exists, its stored
                                 // key equals the current session token hash (so a copy saved
                                 // under another session is never served), and it was saved no
                                 // more than 1209600000 ms (14 days) ago.
                                 if (html.isFile() && Objects.equals(shellPrefs.getString("key", null), key) && System.currentTimeMillis() - shellPrefs.getLong("t", 0L) <= 1209600000L) {
                                    String owner = shellPrefs.getString("owner", "");
                                    if (owner == null) {
                                       owner = "";
                                    }

                                    try {
                                       Map<String, String> headers = new LinkedHashMap<>();
                                       headers.put("Cache-Control", "no-store");
                                       headers.put("X-SecX-Owner", owner);
                                       headers.put("X-SecX-Shell", "device");
                                       // "no-store" keeps the WebView from caching this local
                                       // copy, and the X-SecX headers mark the response as coming
                                       // from the device. If the FileInputStream cannot be opened,
                                       // resp stays null and the request falls through to the next
                                       // source.
                                       resp = new WebResourceResponse("text/html", "utf-8", 200, "OK", headers, new FileInputStream(html));
                                       SessionHelper.deviceCopyServed = true;
                                    } catch (Throwable e) {
                                       resp = null;
                                    }
                                 } else {
                                    resp = null;
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               if (resp == null) {
                  resp = WebAssetCache.shouldIntercept(ctx, request);
                  if (resp == null) {
                     resp = super.shouldInterceptRequest(view, request);
                  }
               }
            }
            return resp;
        }
        default:
            return super.shouldInterceptRequest(view, request);
      }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      switch (this.mode) {
        case 0:
            // A URL that starts with "http" (so https too) means a real page is loading, so the
            // offline flag is cleared. Other schemes leave it unchanged.
            if (url != null && url.startsWith("http")) {
               this.activity.offlineShown = false;
            }

            // CSS is injected at start, at commit and at finish. The script checks for its style
            // element first, so repeated runs add it only once.
            view.evaluateJavascript(CSS, null);
            return;
        default:
            super.onPageStarted(view, url, favicon);
            return;
      }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
       switch (mode) {
        case 0:
             view.evaluateJavascript(CSS, null);
             if (url != null && url.startsWith("http")) {
                 // The theme script runs only on http(s) pages. Its window flag makes later
                 // injections in onPageFinished do nothing on the same document.
                 view.evaluateJavascript(THEME_JS, null);
             }
            // appReady is set both here and in onPageFinished, whichever of the two events comes
            // first.
            this.activity.appReady = true;
            return;
        default:
            super.onPageCommitVisible(view, url);
            return;
       }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
       switch (this.mode) {
        case 0:
            // Flushing writes cookies to persistent storage, so session cookies set by this page
            // survive if the process is killed.
            CookieManager.getInstance().flush();
            this.activity.appReady = true;
            if (url != null && url.startsWith("http")) {
                view.evaluateJavascript(CSS, null);
                view.evaluateJavascript(THEME_JS, null);
                view.evaluateJavascript(DL_JS, null);
                view.evaluateJavascript(CALL_JS, null);
                // Pending chat, call and share actions are delivered only after the page and its
                // injected scripts have loaded, so the page can receive them.
                activity.pushPendingChat();
                activity.answerPendingCall();
                activity.pushPendingShare();
               BroadcastRegistry.sendAction(activity, "com.galrirel.app.KICK");
               // Shell refresh work runs only for pages under the https root of the main host. The
               // www host and other pages skip it.
               if (url.startsWith("https://messenger.example/")) {
                   WebAssetCache.triggerSync(activity, false);
                  ExecutorService executor = SessionHelper.executor;
                  SettingsLauncher callback = new SettingsLauncher(activity, 4);
                  Context ctx = activity.getApplicationContext();
                  String hash = SessionHelper.sessionTokenHash();
                  SharedPreferences shellPrefs = ctx.getSharedPreferences("shellcache", 0);
                  if (hash == null) {
                     // With no session token hash there is no key to store a copy under, so any
                     // cached shell is cleared.
                     SessionHelper.clearShellCache(ctx);
                  } else {
                     boolean cachedMatches = (new File(ctx.getFilesDir(), "shell/index.html")).isFile() && Objects.equals(shellPrefs.getString("key", null), hash);
                     boolean seeded = SessionHelper.deviceCopyServed;
                     // A copy counts as stale after 21600000 ms (6 hours). For example, a copy
                     // saved 7 hours ago is still served, because it is under 14 days old, but it
                     // is also refetched here.
                     boolean stale = System.currentTimeMillis() - shellPrefs.getLong("t", 0L) >= 21600000L;
                     // A refetch runs if the cache is missing or was saved for another session, if
                     // this load was served from it, or if it is stale. Only a network-loaded page
                     // with a fresh, matching cache skips the fetch.
                     if (!cachedMatches || seeded || stale) {
                        // Starts a fetch only if the fetchRunning flag was false, so overlapping page
                        // loads never queue a second fetch.
                        if (SessionHelper.fetchRunning.compareAndSet(false, true)) {
                           executor.execute(new ShellIndexFetcher(ctx, shellPrefs, hash, seeded, callback));
                        }
                     }
                  }
               }
            }
            return;
        default:
            super.onPageFinished(view, url);
            return;
       }
    }
}
