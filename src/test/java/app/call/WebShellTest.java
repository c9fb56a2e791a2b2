/*
 * Drives MainActivity's WebView shell against a stub server by calling the shadow WebViewClient
 * and WebChromeClient directly. It covers which URLs stay in the WebView and which leave as
 * intents, and shared files served through token URLs. It also covers the on-device copy of the
 * shell page and when it is refetched or reloaded, cached web assets, the file chooser, page
 * permissions, fullscreen video, popups and downloads. settle waits for the shell fetch executor
 * and the asset sync, and it also runs as @After so no background work outlives a test. setUp
 * resets static caches and flags before building the activity, whose first resume starts an asset
 * sync.
 */
package app.call;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.webkit.*;

import com.galrirel.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    private static final String ROOT = "https://messenger.example/";
    /**
     * These are the WebView resource names a page asks for. The shell maps them to the Android
     * camera and microphone permissions, as the permission test shows.
     */
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE, AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowActivity shadow;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        // settle runs before the stub is reset, so work left over from an earlier test finishes
        // first.
        settle();
        server = StubServer.start();
        server.reset();
        CookieManager.getInstance().setCookie(ROOT, server.cookie());
        // The asset manifest and the device-copy flag are static. They are reset so a cache from
        // an earlier test cannot answer requests here.
        WebAssetCache.manifest = Collections.emptyMap();
        SessionHelper.deviceCopyServed = false;
        // setup runs the activity through create, start and resume, which starts the asset sync
        // mentioned in the asset test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
        web = activity.webView;
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
        // The second settle waits for the fetch and sync started by that first resume.
        settle();
    }

    /** Waits for the shell fetch and asset sync threads, then runs what they posted. */
    @After
    public void settle() throws Exception {
        // Queues an empty task on the shell fetch executor and waits up to ten seconds for it, so
        // earlier fetch work on that executor has had its turn.
        SessionHelper.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Polls the sync flag every 20 ms for at most 500 rounds, about ten seconds. It then idles
        // the main looper so callbacks posted by those threads run on the test thread.
        for (int i = 0; i < 500 && WebAssetCache.syncRunning.get(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebResourceRequest req(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary. Every request is a GET with a user gesture,
        // no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private boolean go(String url, boolean mainFrame) {
        // True means the client handled the URL itself and the WebView does not load it. False
        // lets the WebView load it.
        return client.shouldOverrideUrlLoading(web, req(url, mainFrame));
    }

    private WebResourceResponse intercept(String url, boolean mainFrame) {
        // Null means the WebView fetches the URL itself; a response means the shell served it.
        return client.shouldInterceptRequest(web, req(url, mainFrame));
    }

    private static String read(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), UTF_8);
    }

    private void pageFinished() throws Exception {
        // The page-finished hook starts background work, so settle follows to let it finish.
        client.onPageFinished(web, ROOT);
        settle();
    }

    @Test
    public void ownPagesStayAndOthersGoOut() {
        // Site pages, and frames from other hosts that are not the main frame, stay in the WebView
        // and start no activity.
        assertFalse(go(ROOT + "chat?c=1", true));
        assertFalse(go("https://video.other.example/embed", false));
        assertNull(shadow.getNextStartedActivity());
        for (String url : new String[] {"https://other.example/page", "mailto:a@b.example"}) {
            // Other sites and other schemes are taken over and handed out as ACTION_VIEW on the
            // same URL.
            assertTrue(go(url, true));
            Intent out = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + url, out.getAction() + out.getDataString());
        }
        // The intent may not name the component it starts; without an app for it, its fallback opens.
        String intentUri = "intent://scan/#Intent;scheme=zxing;component=com.evil/.Grab;"
                + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end";
        assertTrue(go(intentUri, true));
        Intent out = shadow.getNextStartedActivity();
        assertEquals("zxing://scan/", out.getDataString());
        // The component named in the intent URI is dropped and BROWSABLE is added, so only apps
        // that accept browser links can take it.
        assertTrue(out.getComponent() == null && out.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With activity checks on, nothing handles the custom scheme, so the shell opens the
        // fallback URL instead. The registered ResolveInfo lets that URL resolve.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://fallback.example/")), new ResolveInfo());
        assertTrue(go(intentUri, true));
        assertEquals("https://fallback.example/", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void sharedFilesServedAndHandedToPageOnce() throws Exception {
        Uri own = Uri.parse("content://com.galrirel.app.files/camera/own.jpg");
        // One URI from the app's own file provider plus eleven from another app, twelve in all.
        ArrayList<Uri> uris = new ArrayList<>(List.of(own));
        for (int i = 0; i < 11; i++) uris.add(Uri.parse("content://other.app/f" + i));
        for (Uri u : uris) {
            shadowOf(activity.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(u.getLastPathSegment().getBytes(UTF_8)));
        }
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, "look")
                .putExtra(Intent.EXTRA_SUBJECT, "pics").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // Polls up to 250 times, 20 ms apart and settling after each round, until the share JSON
        // is ready.
        for (int i = 0; i < 250 && activity.pendingShareJson == null; i++) { Thread.sleep(20); settle(); }
        JSONObject share = new JSONObject(activity.pendingShareJson);
        assertEquals("look|pics", share.getString("text") + "|" + share.getString("subject"));
        JSONArray files = share.getJSONArray("files");
        // Of the twelve URIs, the app's own is dropped and the eleven others are capped at ten.
        // That lists f0 to f9 and leaves out f10.
        assertEquals(10, files.length());
        String first = files.getJSONObject(0).getString("url");
        // Each file URL is a path under the site root that the client intercepts and answers with
        // that content URI's bytes.
        assertEquals("f0", read(intercept(first, false)));
        // Path segment 1 is the share token; segment 0 is the share prefix.
        String token = Uri.parse(first).getPathSegments().get(1);
        // Index 10 is past the ten kept files. Both it and an unknown token get a 404 response
        // instead of going to the network.
        assertEquals(404, intercept(ROOT + "__secx_share/" + token + "/10", false).getStatusCode());
        assertEquals(404, intercept(ROOT + "__secx_share/nope/0", false).getStatusCode());
        // The first finished page injects the pending share into the page. The second injects
        // nothing, so a share is handed over only once.
        pageFinished();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js.contains("secxShareIncoming") && js.contains(token));
        pageFinished();
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("secxShareIncoming"));
        // Blank text and our own file make an empty share.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " ").putExtra(Intent.EXTRA_STREAM, own));
        Thread.sleep(300);
        settle();
        // Nothing is pending, and the token map still holds only the first share, so the empty
        // share added no entry.
        assertNull(activity.pendingShareJson);
        assertEquals(1, activity.sharedItemsByToken.size());
    }

    @Test
    public void shellCopyServedAndRefreshed() throws Exception {
        File html = new File(activity.getFilesDir(), "shell/index.html");
        SharedPreferences prefs = activity.getSharedPreferences("shellcache", 0);
        // No copy yet: the finished page fetches one, and nothing is reloaded.
        web.loadUrl("https://messenger.example");
        pageFinished();
        // The fetched page was saved under shell in the files directory.
        assertTrue(Files.readString(html.toPath()).contains("<title>Messenger</title>"));
        // The stored key is the session token hash and the stored owner is the one the server
        // reports, so the copy is tied to both.
        assertEquals(SessionHelper.sessionTokenHash() + server.owner(), prefs.getString("key", null) + prefs.getString("owner", null));
        // The loaded URL is still the test's own, without a trailing slash, so saving the first
        // copy reloaded nothing.
        assertEquals("https://messenger.example", shadowOf(web).getLastLoadedUrl());
        // The root page now comes from the copy, so the finished page fetches it again; the same
        // page reloads nothing.
        assertTrue(read(intercept(ROOT, true)).contains("<title>Messenger</title>"));
        pageFinished();
        // Two GET / requests in total: the first fetch, and the one after the copy was served.
        assertEquals(2, Collections.frequency(server.requests(), "GET /"));
        assertEquals("https://messenger.example", shadowOf(web).getLastLoadedUrl());
        // A copy that differs is reloaded once; the reloaded page, served from the fresh copy, is not.
        Files.writeString(html.toPath(), "device copy");
        // Overwriting the file makes the served copy differ from what the next fetch returns.
        assertEquals("device copy", read(intercept(ROOT, true)));
        pageFinished();
        // A reload loads ROOT, with its trailing slash, which tells it apart from the test's own
        // load.
        assertEquals(ROOT, shadowOf(web).getLastLoadedUrl());
        web.loadUrl("https://messenger.example");
        assertTrue(read(intercept(ROOT, true)).contains("<title>Messenger</title>"));
        pageFinished();
        // Four fetches: one after the original load, one after the copy was served, one after the
        // changed copy, and one after the reloaded page.
        assertEquals(4, Collections.frequency(server.requests(), "GET /"));
        assertEquals("https://messenger.example", shadowOf(web).getLastLoadedUrl());
        // Another owner for the same page is a change too.
        server.setOwner("15559999");
        intercept(ROOT, true);
        pageFinished();
        // The owner differs from the stored one, so the page reloads.
        assertEquals(ROOT, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void shellCopyKeptOnlyForSessionAndAge() throws Exception {
        File html = new File(activity.getFilesDir(), "shell/index.html");
        html.getParentFile().mkdirs();
        Files.writeString(html.toPath(), "copy");
        SharedPreferences prefs = activity.getSharedPreferences("shellcache", 0);
        long hour = 3600000L, now = System.currentTimeMillis();
        // A copy 15 days old is not served even for the current session.
        prefs.edit().putString("key", SessionHelper.sessionTokenHash()).putLong("t", now - 15 * 24 * hour).commit();
        assertNull(intercept(ROOT, true));
        // A copy 13 days old is not served for another session key.
        prefs.edit().putString("key", "other").putLong("t", now - 13 * 24 * hour).commit();
        assertNull(intercept(ROOT, true));
        // A copy under 6 h old that was not served stays; an older one is fetched again.
        prefs.edit().putString("key", SessionHelper.sessionTokenHash()).putLong("t", now - 5 * hour).commit();
        pageFinished();
        assertFalse(server.requests().contains("GET /"));
        prefs.edit().putLong("t", now - 7 * hour).commit();
        pageFinished();
        assertTrue(server.requests().contains("GET /"));
        // Once the auth cookie is gone, the next finished page deletes both the copy and its key.
        CookieManager.getInstance().removeAllCookies(null);
        pageFinished();
        assertFalse(html.exists() || prefs.contains("key"));
    }

    @Test
    public void assetsSyncedAndServedFromCache() throws Exception {
        // The resume in setUp synced the manifest and fetched the listed files.
        SharedPreferences prefs = activity.getSharedPreferences("webassets", 0);
        // An ETag stored from the manifest response shows the sync ran.
        assertNotNull(prefs.getString("etag", null));
        WebResourceRequest js = req(ROOT + "assets/app.js?v=3", false);
        // A versioned URL listed in the manifest is answered from the cache without a network
        // request.
        assertEquals("console.log('app 3');", read(client.shouldInterceptRequest(web, js)));
        // The service worker client serves the same cached file, so service worker requests are
        // answered from it as well.
        assertEquals("console.log('app 3');", read(new AssetServiceWorkerClient(activity).shouldInterceptRequest(js)));
        // Files not listed in the manifest fall through to the network.
        assertNull(intercept(ROOT + "assets/other.js", false));
        // A changed manifest fetches the new file and prunes those no longer listed.
        server.setAsset("/assets/app.js", "4", "console.log('app 4');");
        server.removeAsset("/assets/app.css");
        // Zeroing synced_at makes the next resume treat the manifest as stale and sync again.
        prefs.edit().putLong("synced_at", 0L).commit();
        controller.pause().resume();
        settle();
        // Only the cached file for app.js version 4 remains: version 3 was replaced and app.css
        // was pruned.
        assertArrayEquals(new String[] {"app.4.js"}, new File(activity.getFilesDir(), "webassets").list());
        // Two fetches of app.js: version 3 at setup and version 4 now.
        assertEquals(2, server.assetFetches("/assets/app.js"));
    }

    private Intent choose(List<Uri[]> answers) {
        // Each chooser adds one entry to answers, which the test then checks by index.
        chrome.onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // The chooser is started for a result. The Intent returned here is what receiveResult uses
        // to deliver the answer.
        return shadow.getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileChooserAnswersPickedOrCapturedFiles() throws Exception {
        List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/1");
        shadow.receiveResult(choose(answers), Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
        // The camera's file counts only once something was written to it.
        shadow.receiveResult(choose(answers), Activity.RESULT_OK, null);
        assertNull(answers.get(1));
        Intent chooser = choose(answers);
        // fileChooserUri is the camera target of the latest chooser. One byte is written to the
        // cache file behind it so the capture counts.
        Uri photo = activity.fileChooserUri;
        Files.write(new File(activity.getCacheDir(), "camera/" + photo.getLastPathSegment()).toPath(), new byte[] {1});
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answers.get(2));
        // A cancel answers null even when it carries data.
        shadow.receiveResult(choose(answers), Activity.RESULT_CANCELED, new Intent().setData(picked));
        assertNull(answers.get(3));
    }

    /**
     * Always asks for both video and audio, and records what the shell grants or whether it
     * denies.
     */
    private static final class Request extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;
        Request(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {VIDEO, AUDIO}; }
        public void grant(String[] res) { granted = res; }
        public void deny() { denied = true; }
    }

    @Test
    public void pagePermissionsAskedWhenMissingAndDeniedForOtherOrigins() {
        Request other = new Request("https://other.example/");
        // A request from another origin is denied without asking the user.
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
        Request call = new Request(ROOT);
        chrome.onPermissionRequest(call);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Neither permission is held, so both are requested.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Only the camera is granted (0 granted, -1 denied), so the page gets only video capture.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, -1});
        assertArrayEquals(new String[] {VIDEO}, call.granted);
    }

    @Test
    public void fullscreenVideoShownAndHidden() {
        int[] hidden = {0};
        View video = new View(activity);
        // The callback counts how often the shell ends the custom view.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertEquals(View.VISIBLE, activity.fullscreenContainer.getVisibility());
        assertSame(video, activity.fullscreenContainer.getChildAt(0));
        chrome.onHideCustomView();
        assertEquals(View.GONE, activity.fullscreenContainer.getVisibility());
        assertEquals(0, activity.fullscreenContainer.getChildCount());
        // Hiding empties the container and calls the view's callback exactly once.
        assertEquals(1, hidden[0]);
    }

    @Test
    public void newWindowsRoutedAndClosed() {
        // Both URLs open in a popup. The site URL loads in the main WebView, and the other URL
        // leaves as an intent.
        for (String url : new String[] {ROOT + "?chat=5", "https://other.example/x"}) {
            WebView.WebViewTransport transport = web.new WebViewTransport();
            // onCreateWindow returns true, and the transport message, once the main looper runs
            // it, hands over the popup WebView.
            assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
            shadowOf(Looper.getMainLooper()).idle();
            WebView popup = transport.getWebView();
            // The popup takes over its first navigation and is destroyed right after.
            assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, req(url, true)));
            assertTrue(shadowOf(popup).wasDestroyCalled());
        }
        assertEquals(ROOT + "?chat=5", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://other.example/x", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void pageFilesSavedByPageAndWebFilesBySystem() {
        DownloadListener listener = shadowOf(web).getDownloadListener();
        // A blob URL is handed to the page's save function with the filename taken from
        // Content-Disposition, the URL JSON-escaped.
        listener.onDownloadStart("blob:https://messenger.example/5f2c", "UA", "attachment; filename=\"notes.txt\"", "text/plain", 5);
        assertEquals("window.__secxSaveBlob&&window.__secxSaveBlob(\"blob:https:\\/\\/messenger.example\\/5f2c\",\"notes.txt\")",
                shadowOf(web).getLastEvaluatedJavascript());
        // An ordinary URL goes to DownloadManager with the session cookie attached, so the
        // download carries the session.
        listener.onDownloadStart(ROOT + "files/report.pdf", "UA", null, "application/pdf", 10);
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(ROOT + "files/report.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("Cookie", server.cookie())));
    }
}
