/*
 * Runs one of several unrelated tasks chosen by type, with target and argument cast to whatever
 * that type expects. Types 0, 1, 7 and 10 through 14 handle splash removal, a delayed profile
 * write, constraint listener updates, a font callback, declining a call, removing a splash view,
 * theme colors and WebView permission requests. Every other type falls to the default branch,
 * which syncs the web asset manifest and prunes the asset cache. A mismatched type and argument
 * fails at run time with a ClassCastException or a Kotlin null check.
 */
package ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.PermissionRequest;
import android.widget.FrameLayout;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.call.ApiClient;
import app.call.CallInfo;
import app.call.CallNotifier;
import app.call.KeyValue;
import app.call.Tag;
import app.call.ThemeColors;
import app.call.WebAssetCache;


import kotlin.io.CloseableKt;

import com.galrirel.app.MainActivity;

import kotlin.Pair;


import okhttp3.OkHttpClient;

import androidx.work.impl.constraints.ConstraintListener;

import okhttp3.Request;



import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;


import kotlin.collections.MapsKt;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstaller;



import support.SplashScreenHost;

import androidx.core.content.res.ResourcesCompat;

import androidx.work.impl.constraints.trackers.ConstraintTracker;


public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run, and values without a case of their own run the asset sync.
     */
    public final int type;

    public final Object target;

    public final Object argument;

    public ActionRunnable(Object target, int type, Object argument) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                SplashViewProvider splashViewProvider = (SplashViewProvider) this.target;
                // The final listener is only null-checked, not called, and the host's content view
                // is raised before the host removes the splash.
                Intrinsics.checkNotNullParameter(splashViewProvider, "$splashScreenViewProvider");
                Intrinsics.checkNotNullParameter((DelayedAction) this.argument, "$finalListener");
                SplashScreenHost splashScreenHost = (SplashScreenHost) splashViewProvider.host;
                splashScreenHost.getContentView().bringToFront();
                splashScreenHost.remove();
                return;
            case 1:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.target;
                Context context = (Context) this.argument;
                Handler handler = Build.VERSION.SDK_INT >= 28 ? HandlerCompat.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // nextInt(1000) yields 0 to 999, so the profile write is posted 5000 to 5999 ms
                // later on the main looper, through an async handler from API 28.
                int nextInt = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(() -> ProfileInstaller.writeProfile(context), nextInt + 5000);
                return;
            case 7:
                List list = (List) this.target;
                Intrinsics.checkNotNullParameter(list, "$listenersList");
                ConstraintTracker stateTracker = (ConstraintTracker) this.argument;
                Intrinsics.checkNotNullParameter(stateTracker, "this$0");
                // Each listener gets the tracker's state as read at its own call.
                Iterator listeners = list.iterator();
                while (listeners.hasNext()) {
                    ((ConstraintListener) listeners.next()).onConstraintChanged(stateTracker.getState());
                }
                return;
            case 10:
                ResourcesCompat.FontCallback typefaceNotifier = (ResourcesCompat.FontCallback) this.target;
                Typeface typeface = (Typeface) this.argument;
                // Hands an already loaded typeface to the font callback on whatever thread runs
                // this task.
                typefaceNotifier.onFontRetrieved(typeface);
                return;
            case 11:
                String callId = (String) this.target;
                Context callContext = (Context) this.argument;
                // A null call id falls back to the current call's id, and with no current call
                // either, nothing is sent.
                if (callId == null) {
                    CallInfo callInfo = CallNotifier.currentCall;
                    if (callInfo != null) {
                        callId = callInfo.id;
                    } else {
                        callId = null;
                    }
                    if (callId == null) {
                        return;
                    }
                }
                CallInfo current = CallNotifier.currentCall;
                // Ringing stops only when the declined call is the current one, but the decline is
                // posted in both cases, so declining "b" while "a" rings leaves "a" ringing.
                if (Intrinsics.areEqual(current != null ? current.id : null, callId)) {
                    Intrinsics.checkNotNull(callContext);
                    CallNotifier.stopRinging(callContext, false);
                }
                // checkNotNull throws if no context was given, before any request is made.
                Intrinsics.checkNotNull(callContext);
                ApiClient.postCallApi(callContext, "decline", MapsKt.mapOf(new Pair("call_id", callId), new Pair("reason", "declined")));
                return;
            case 12:
                FrameLayout frameLayout = (FrameLayout) this.target;
                Intrinsics.checkNotNullParameter(frameLayout, "$v");
                MainActivity mainActivity = (MainActivity) this.argument;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ViewParent parent = frameLayout.getParent();
                // A parent that is not a ViewGroup, or no parent, leaves the view in place, but
                // splashView is cleared either way.
                ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (viewGroup != null) {
                    viewGroup.removeView(frameLayout);
                }
                mainActivity.splashView = null;
                return;
            case 13:
                MainActivity themedActivity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(themedActivity, "this$0");
                ThemeColors themeColors = (ThemeColors) this.argument;
                // Theme colors are dropped while the offline view is shown.
                if (!themedActivity.offlineShown) {
                    themedActivity.applyThemeColors(themeColors);
                    return;
                }
                return;
            case 14:
                MainActivity permissionActivity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(permissionActivity, "this$0");
                final PermissionRequest permissionRequest = (PermissionRequest) this.argument;
                Intrinsics.checkNotNullParameter(permissionRequest, "$request");
                // Requests from origins that isTrustedOrigin rejects are denied before any
                // permission is checked.
                if (!MainActivity.isTrustedOrigin(permissionRequest.getOrigin())) {
                    permissionRequest.deny();
                    return;
                }
                ArrayList missingPermissions = new ArrayList();
                String[] resources = permissionRequest.getResources();
                Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
                // Each capture resource maps to one runtime permission, added only when not
                // granted (0 is PERMISSION_GRANTED). For example, video and audio with only the
                // camera granted yields just RECORD_AUDIO.
                for (String resource : resources) {
                    if (Intrinsics.areEqual(resource, "android.webkit.resource.VIDEO_CAPTURE")) {
                        if (ContextCompat.checkSelfPermission(permissionActivity, "android.permission.CAMERA") != 0) {
                            missingPermissions.add("android.permission.CAMERA");
                        }
                    }
                    if (Intrinsics.areEqual(resource, "android.webkit.resource.AUDIO_CAPTURE")) {
                        if (ContextCompat.checkSelfPermission(permissionActivity, "android.permission.RECORD_AUDIO") != 0) {
                            missingPermissions.add("android.permission.RECORD_AUDIO");
                        }
                    }
                }
                // With nothing missing, the request is handled at once. Otherwise it is stored in
                // pendingPermissionRequest, and the lock grace is extended before the permission
                // prompt is launched.
                if (missingPermissions.isEmpty()) {
                    permissionActivity.handlePermissionRequest(permissionRequest);
                    return;
                }
                permissionActivity.pendingPermissionRequest = permissionRequest;
                permissionActivity.extendLockGrace();
                String[] array = (String[]) missingPermissions.toArray(new String[0]);
                permissionActivity.permissionLauncher.launch(array);
                return;
            default:
                // Sync the asset manifest and prune cached files that are no longer listed
                Context appContext = (Context) this.target;
                SharedPreferences sharedPreferences = (SharedPreferences) this.argument;
                Response response;
                try {
                    // loadBundle runs first inside the same try, so a failure there also ends the
                    // sync.
                    WebAssetCache.loadBundle(appContext);
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url("https://messenger.example/inc/assets.php");
                    requestBuilder.header("User-Agent", ApiClient.getUserAgent(appContext));
                    requestBuilder.header("X-Requested-With", "com.example.messenger");
                    String etag = sharedPreferences.getString("etag", null);
                    // If-None-Match is sent only when a stored manifest exists too, so a 304 is
                    // never asked for without a saved manifest body behind it.
                    if (etag != null && sharedPreferences.contains("manifest")) {
                        requestBuilder.header("If-None-Match", etag);
                    }
                    OkHttpClient httpClient = ApiClient.getClient();
                    Request httpRequest = requestBuilder.build();
                    response = httpClient.newCall(httpRequest).execute();
                } catch (Throwable ex) {
                    WebAssetCache.syncRunning.set(false);
                    return;
                }
                try {
                    if (response.code() == 200) {
                        ResponseBody responseBody = response.body();
                        // A missing body becomes an empty string, which JSONObject rejects,
                        // sending control to the failure path.
                        String body = responseBody != null ? responseBody.string() : "";
                        JSONObject json = new JSONObject(body);
                        // The manifest and ETag are stored only when the body has ok equal to 1,
                        // so a 200 without it keeps the old manifest.
                        if (json.optInt("ok") == 1) {
                            WebAssetCache.manifest = WebAssetCache.parseManifest(json);
                            sharedPreferences.edit().putString("manifest", body).putString("etag", response.header("ETag")).apply();
                        }
                    }
                    int code = response.code();
                    // synced_at is stamped on 200 even when ok is not 1, and also on 304, where
                    // the earlier manifest stays in use.
                    if (code == 200 || code == 304) {
                        sharedPreferences.edit().putLong("synced_at", System.currentTimeMillis()).apply();
                    }
                } catch (Throwable failure) {
                    // A read or parse failure closes the response, clears syncRunning and returns,
                    // so no files are fetched or deleted.
                    try {
                        CloseableKt.closeFinally(response, failure);
                    } catch (Throwable ignored) {
                    }
                    WebAssetCache.syncRunning.set(false);
                    return;
                }
                try {
                    CloseableKt.closeFinally(response, null);
                    HashSet listedFiles = new HashSet();
                    for (Map.Entry entry : (Set<Map.Entry>) ((Map) WebAssetCache.manifest).entrySet()) {
                        String key = (String) entry.getKey();
                        KeyValue keyValue = (KeyValue) entry.getValue();
                        Object currentManifest = WebAssetCache.bundledManifest;
                        Tag tag = currentManifest != null ? (Tag) ((Map) currentManifest).get(key) : null;
                        // A file whose key matches the bundled manifest entry is neither fetched
                        // nor added to listedFiles, so the prune below deletes any cached copy of
                        // it.
                        if (tag == null || !tag.text.equals(keyValue.file)) {
                            listedFiles.add(keyValue.file);
                            // A file is fetched only if it is missing from the cache dir. Its URL
                            // is the manifest key path with the version value as the v query.
                            if (!new File(WebAssetCache.cacheDir(appContext), keyValue.file).isFile()) {
                                WebAssetCache.fetchAndCache(appContext, "https://messenger.example" + key + "?v=" + keyValue.version, keyValue.file);
                            }
                        }
                    }
                    // listFiles returns null when the directory is missing or unreadable, and then
                    // nothing is deleted.
                    File[] cachedFiles = WebAssetCache.cacheDir(appContext).listFiles();
                    if (cachedFiles != null) {
                        for (File file : cachedFiles) {
                            if (!listedFiles.contains(file.getName())) {
                                file.delete();
                            }
                        }
                    }
                } catch (Throwable ex) {
                }
                // This line is reached after pruning or after any error inside it, so the running
                // flag is cleared on this path.
                WebAssetCache.syncRunning.set(false);
                return;
        }
    }
}
