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

import androidx.activity.K_2;
import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import app.call.ApiClient;
import app.call.CallInfo;
import app.call.CallNotifier;
import app.call.KeyValue;
import app.call.Tag;
import app.call.ThemeColors;
import app.call.WebAssetCache;

import base.BaseActivity;
import base.SequentialExecutor;

import closeable.Closeables;

import com.galrirel.app.MainActivity;

import common.ClientProvider;
import common.Pair;

import concurrent.ListenableResult;

import connection.HttpCall;

import constraints.StateListener;

import font.FontRequest;

import foreground.ForegroundUpdater;

import futures.Cancellation;
import futures.ResultFuture;

import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import http.ResponseBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import logging.WorkerTags;

import maps.Maps;

import org.json.JSONObject;

import permissions.PermissionCompat;

import profile.AsyncHandlers;
import profile.ProfileWriteTask;

import result.RetryResult;

import scheduling.WorkStopScheduler;

import support.SplashScreenHost;
import support.WorkId;

import text.TypefaceNotifier;

import tracking.StateTracker;

import work.ExecutionListener;
import work.TaskProcessor;
import work.WorkToken;
import work.WorkerWrapper;

/**
 * One Runnable for many tasks, chosen by type. target and argument are cast per type, so a
 * mismatched pair fails with ClassCastException.
 */
public final class ActionRunnable implements Runnable {
    public final int type;

    public final Object target;

    public final Object argument;

    public ActionRunnable(Object target, int type, Object argument) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    private final void completeWork() {
        ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) this.target;
        Intrinsics.checkNotNullParameter(constraintTrackingWorker, "this$0");
        ListenableResult innerFuture = (ListenableResult) this.argument;
        // The retry-or-forward decision is made while holding the worker's lock f.
        synchronized (constraintTrackingWorker.f) {
            // Retry when the constraints became unmet, otherwise forward the delegate's result
            if (constraintTrackingWorker.g) {
                ResultFuture future = constraintTrackingWorker.h;
                Intrinsics.checkNotNullExpressionValue(future, "future");
                String tag = WorkerTags.TAG;
                future.set(new RetryResult());
            } else {
                constraintTrackingWorker.h.setFuture(innerFuture);
            }
        }
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                SplashViewProvider splashViewProvider = (SplashViewProvider) this.target;
                Intrinsics.checkNotNullParameter(splashViewProvider, "$splashScreenViewProvider");
                Intrinsics.checkNotNullParameter((DelayedAction) this.argument, "$finalListener");
                SplashScreenHost splashScreenHost = (SplashScreenHost) splashViewProvider.host;
                // The content view is raised before the splash host is removed.
                splashScreenHost.getContentView().bringToFront();
                int splashFlags = MainActivity.DEFAULT_FLAGS;
                splashScreenHost.remove();
                return;
            case 1:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.target;
                profileInstallerInitializer.getClass();
                Context context = (Context) this.argument;
                // From API 28 an async handler is used, so its messages are not held back by sync
                // barriers on the main looper.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? AsyncHandlers.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is always 1000, so the write runs after 5000 to 5999 ms.
                int nextInt = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new ProfileWriteTask(context, 0), nextInt + 5000);
                return;
            case 2:
                BaseActivity baseActivity = (BaseActivity) this.target;
                K_2 component = (K_2) this.argument;
                int componentFlag = androidx.activity.o_2.t_3;
                androidx.activity.h_2 observer = new androidx.activity.h_2(component, baseActivity);
                baseActivity.lifecycleRegistry.addObserver(observer);
                return;
            case 3:
                SequentialExecutor sequentialExecutor = (SequentialExecutor) this.target;
                sequentialExecutor.getClass();
                Runnable runnable = (Runnable) this.argument;
                // The finally block schedules the next task even if this one throws, so the queue
                // never stalls. The exception still propagates.
                try {
                    runnable.run();
                    return;
                } finally {
                    sequentialExecutor.scheduleNext();
                }
            case 4:
                TaskProcessor taskProcessor = (TaskProcessor) this.target;
                WorkId workId = (WorkId) this.argument;
                // Listeners are called while holding taskProcessor.lock, each with false.
                synchronized (taskProcessor.lock) {
                    Iterator it = taskProcessor.listeners.iterator();
                    while (it.hasNext()) {
                        ((ExecutionListener) it.next()).onExecuted(workId, false);
                    }
                }
                return;
            case 5:
                WorkerWrapper workerWrapper = (WorkerWrapper) this.target;
                ResultFuture pendingFuture = (ResultFuture) this.argument;
                // Passes cancellation of the wrapper's result on to pendingFuture. Otherwise
                // nothing happens.
                if (workerWrapper.resultFuture.value instanceof Cancellation) {
                    pendingFuture.cancel(true);
                    return;
                }
                return;
            case 6:
                WorkStopScheduler workStopScheduler = (WorkStopScheduler) this.target;
                Intrinsics.checkNotNullParameter(workStopScheduler, "this$0");
                WorkToken workToken = (WorkToken) this.argument;
                Intrinsics.checkNotNullParameter(workToken, "$token");
                workStopScheduler.workLauncher.stopWork(workToken, 3);
                return;
            case 7:
                List list = (List) this.target;
                Intrinsics.checkNotNullParameter(list, "$listenersList");
                StateTracker stateTracker = (StateTracker) this.argument;
                Intrinsics.checkNotNullParameter(stateTracker, "this$0");
                Iterator it2 = list.iterator();
                while (it2.hasNext()) {
                    ((StateListener) it2.next()).onStateChanged(stateTracker.currentState);
                }
                return;
            case 8:
                ForegroundUpdater foregroundUpdater = (ForegroundUpdater) this.target;
                ResultFuture targetFuture = (ResultFuture) this.argument;
                // A cancelled updater cancels the target. Otherwise the target follows the
                // worker's foreground info future.
                if (!(foregroundUpdater.future.value instanceof Cancellation)) {
                    targetFuture.setFuture(foregroundUpdater.worker.getForegroundInfo());
                    return;
                } else {
                    targetFuture.cancel(true);
                    return;
                }
            case 9:
                completeWork();
                return;
            case 10:
                TypefaceNotifier typefaceNotifier = (TypefaceNotifier) this.target;
                Typeface typeface = (Typeface) this.argument;
                typefaceNotifier.notifyTypeface(typeface);
                return;
            case 11:
                String callId = (String) this.target;
                Context callContext = (Context) this.argument;
                // A null id falls back to the current call's id. With no current call either, no
                // decline is sent.
                if (callId == null) {
                    CallInfo callInfo = CallNotifier.currentCall;
                    if (callInfo != null) {
                        callId = callInfo.callId;
                    } else {
                        callId = null;
                    }
                    if (callId == null) {
                        return;
                    }
                }
                CallInfo callInfo2 = CallNotifier.currentCall;
                // Ringing stops only if the declined id is the current call. The decline is posted
                // in either case. callContext must be non-null here, or checkNotNull throws.
                if (Intrinsics.areEqual(callInfo2 != null ? callInfo2.callId : null, callId)) {
                    CallInfo callInfo3 = CallNotifier.currentCall;
                    Intrinsics.checkNotNull(callContext);
                    CallNotifier.stopRinging(callContext, false);
                }
                ClientProvider client = ApiClient.client;
                Intrinsics.checkNotNull(callContext);
                ApiClient.postCallApi(callContext, "decline", Maps.mapOf(new Pair("call_id", callId), new Pair("reason", "declined")));
                return;
            case 12:
                int viewFlags = MainActivity.DEFAULT_FLAGS;
                FrameLayout frameLayout = (FrameLayout) this.target;
                Intrinsics.checkNotNullParameter(frameLayout, "$v");
                MainActivity mainActivity = (MainActivity) this.argument;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                ViewParent parent = frameLayout.getParent();
                // The frame is removed only when its parent is a ViewGroup. splashView is cleared
                // either way.
                ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (viewGroup != null) {
                    viewGroup.removeView(frameLayout);
                }
                mainActivity.splashView = null;
                return;
            case 13:
                MainActivity mainActivity2 = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                ThemeColors themeColors = (ThemeColors) this.argument;
                // Theme colors are ignored while the offline view is shown.
                if (!mainActivity2.offlineShown) {
                    mainActivity2.applyThemeColors(themeColors);
                    return;
                }
                return;
            case 14:
                MainActivity mainActivity3 = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(mainActivity3, "this$0");
                final PermissionRequest permissionRequest = (PermissionRequest) this.argument;
                Intrinsics.checkNotNullParameter(permissionRequest, "$request");
                // Requests from untrusted origins are denied before any permission is checked.
                if (!MainActivity.isTrustedOrigin(permissionRequest.getOrigin())) {
                    permissionRequest.deny();
                    return;
                }
                ArrayList arrayList = new ArrayList();
                String[] resources = permissionRequest.getResources();
                Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
                // Only video and audio capture map to runtime permissions. Other resources add
                // nothing here.
                for (String resource : resources) {
                    if (Intrinsics.areEqual(resource, "android.webkit.resource.VIDEO_CAPTURE")) {
                        if (PermissionCompat.checkSelfPermission(mainActivity3, "android.permission.CAMERA") != 0) {
                            arrayList.add("android.permission.CAMERA");
                        }
                    }
                    if (Intrinsics.areEqual(resource, "android.webkit.resource.AUDIO_CAPTURE")) {
                        if (PermissionCompat.checkSelfPermission(mainActivity3, "android.permission.RECORD_AUDIO") != 0) {
                            arrayList.add("android.permission.RECORD_AUDIO");
                        }
                    }
                }
                // If every needed permission is already granted, the request is handled now.
                // Otherwise it is kept in pendingPermissionRequest until the launcher returns.
                if (arrayList.isEmpty()) {
                    mainActivity3.handlePermissionRequest(permissionRequest);
                    return;
                }
                mainActivity3.pendingPermissionRequest = permissionRequest;
                mainActivity3.extendLockGrace();
                Object[] array = arrayList.toArray(new String[0]);
                mainActivity3.permissionLauncher.launch(array);
                return;
            default:
                // Sync the asset manifest and prune cached files that are no longer listed
                Context appContext = (Context) this.target;
                SharedPreferences sharedPreferences = (SharedPreferences) this.argument;
                Object previousManifest = WebAssetCache.assetManifest;
                HttpResponse response;
                try {
                    // The bundled assets are loaded before any network call.
                    WebAssetCache.loadBundle(appContext);
                    FontRequest fontRequest = new FontRequest();
                    fontRequest.url("https://messenger.example/inc/assets.php");
                    fontRequest.header("User-Agent", ApiClient.getUserAgent(appContext));
                    fontRequest.header("X-Requested-With", "com.example.messenger");
                    String etag = sharedPreferences.getString("etag", null);
                    // The etag is sent only when a stored manifest exists, so a 304 never leaves
                    // nothing to fall back on.
                    if (etag != null && sharedPreferences.contains("manifest")) {
                        fontRequest.header("If-None-Match", etag);
                    }
                    HttpClient httpClient = ApiClient.getClient();
                    HttpRequest httpRequest = fontRequest.build();
                    httpClient.getClass();
                    response = new HttpCall(httpClient, httpRequest, false).execute();
                } catch (Throwable ex) {
                    WebAssetCache.syncRunning.set(false);
                    return;
                }
                try {
                    if (response.code == 200) {
                        ResponseBody responseBody = response.body;
                        String body = responseBody != null ? responseBody.string() : "";
                        JSONObject jSONObject = new JSONObject(body);
                        // Manifest and etag are replaced only for a 200 with ok equal to 1.
                        // synced_at is updated for 200 or 304.
                        if (jSONObject.optInt("ok") == 1) {
                            WebAssetCache.manifest = WebAssetCache.parseManifest(jSONObject);
                            sharedPreferences.edit().putString("manifest", body).putString("etag", HttpResponse.headerOf(response, "ETag")).apply();
                        }
                    }
                    int code = response.code;
                    if (code == 200 || code == 304) {
                        sharedPreferences.edit().putLong("synced_at", System.currentTimeMillis()).apply();
                    }
                } catch (Throwable th) {
                    // A failure while reading closes the response, clears syncRunning, and skips
                    // fetching and pruning.
                    try {
                        Closeables.closeFinally(response, th);
                    } catch (Throwable ignored) {
                    }
                    WebAssetCache.syncRunning.set(false);
                    return;
                }
                try {
                    Closeables.closeFinally(response, null);
                    HashSet hashSet = new HashSet();
                    for (Map.Entry entry : (Set<Map.Entry>) ((Map) WebAssetCache.manifest).entrySet()) {
                        String key = (String) entry.getKey();
                        KeyValue keyValue = (KeyValue) entry.getValue();
                        Object currentManifest = WebAssetCache.assetManifest;
                        Tag tag = currentManifest != null ? (Tag) ((Map) currentManifest).get(key) : null;
                        if (tag == null || !tag.text.equals(keyValue.sender)) {
                            hashSet.add(keyValue.sender);
                            // A file is fetched only if it is missing from the cache dir. Its URL
                            // is the manifest key path with the message value as the v query.
                            if (!new File(WebAssetCache.cacheDir(appContext), keyValue.sender).isFile()) {
                                WebAssetCache.fetchAndCache(appContext, "https://messenger.example" + key + "?v=" + keyValue.message, keyValue.sender);
                            }
                        }
                    }
                    File[] listFiles = WebAssetCache.cacheDir(appContext).listFiles();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            if (!hashSet.contains(file.getName())) {
                                file.delete();
                            }
                        }
                    }
                } catch (Throwable ex) {
                }
                // syncRunning is cleared on every path, including after a caught failure while
                // pruning.
                WebAssetCache.syncRunning.set(false);
                return;
        }
    }
}
