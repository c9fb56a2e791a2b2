/*
 * Robolectric tests that drive MainActivity through its WebView, its JavaScript bridges, its
 * WebViewClient and its back and lifecycle callbacks, then check what the shadows record: the last
 * loaded URL, the last evaluated JavaScript, started services and activities, dialogs, toasts and
 * notifications. The helpers at the top read that shadow state, and each test builds its activity
 * with launch or start. Tests then advance the paused main looper with idleFor so that delayed
 * tasks run. Some tests write the "theme" preferences before launching to supply saved colours,
 * and JUnit's new instance per test starts a StubServer through the field initializer.
 */
package com.galrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.call.AppBridge;
import app.call.BackNavigationCallback;
import app.call.BiometricBridge;
import app.call.CachedFile;
import app.call.ChatNotifier;
import app.call.OemAutostartTargets;
import app.call.ShellWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page the activity loads by default, also used as the base of own-host URLs in the
     * assertions.
     */
    private static final String START = "https://messenger.example/";
    private final Application app = RuntimeEnvironment.getApplication();
    // Started before the app builds its HTTP client, so the client trusts the stand-in server.
    private final stub.StubServer server = stub.StubServer.start();
    /**
     * Preferences whose int keys top, bottom and bg hold saved ARGB colours that the activity
     * applies at launch, as the saved-colours test shows.
     */
    private final SharedPreferences theme = app.getSharedPreferences("theme", 0);

    /**
     * setup() runs the activity through create, start and resume, so the page and bridges are in
     * place before this returns; a null intent means a plain launch.
     */
    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static MainActivity start() { return launch(null).get(); }

    /**
     * Runs main-looper tasks that fall due within ms of the paused clock; idleFor(0) runs only
     * what is due now.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String url(MainActivity a) { return shadowOf(a.webView).getLastLoadedUrl(); }

    private static String js(MainActivity a) { return shadowOf(a.webView).getLastEvaluatedJavascript(); }

    /**
     * Throws ClassCastException if the view's background is not a plain ColorDrawable.
     */
    private static int color(View v) { return ((ColorDrawable) v.getBackground()).getColor(); }

    private static AppBridge bridge(MainActivity a) {
        return (AppBridge) shadowOf(a.webView).getJavascriptInterface("GalriRelAndroid");
    }

    /**
     * Minimal request where only the URL and the main-frame flag vary, enough to feed the client's
     * error callbacks.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Response with no body, used only for its status code in onReceivedHttpError.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "Status", Map.of(), null);
    }

    /**
     * Checks that the newest dialog's message contains text, clicks the given button, and then
     * runs the looper so work the click handler posts also happens.
     */
    private static void answerDialog(String text, int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains(text));
        d.getButton(button).performClick();
        idleFor(0);
    }

    @Test
    public void startLoadsStartPageWithSettingsBridgesAndService() {
        // A link to a foreign host is ignored, so START is loaded instead.
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x"))).get();
        assertEquals(START, url(a));
        WebSettings s = a.webView.getSettings();
        // JavaScript and DOM storage must be on and file access off.
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && !s.getAllowFileAccess());
        for (String name : new String[] {"GalriRelAndroid", "AndroidBridge", "SecXApp", "SecXNative"}) {
            assertNotNull(name, shadowOf(a.webView).getJavascriptInterface(name));
        }
        // With no saved theme the top inset falls back to white.
        assertEquals(Color.WHITE, color(a.topInsetView));
        assertEquals(RealtimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void ownHostLinkSavedColoursAndRestoredPage() {
        // commit() writes synchronously, so the colours are stored before the activity reads them.
        theme.edit().putInt("top", 0xFF111111).putInt("bottom", 0xFF222222).putInt("bg", 0xFF333333).commit();
        String link = "https://www.messenger.example/g/1";
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        MainActivity a = c.get();
        assertEquals(link, url(a));
        assertEquals(0xFF111111, color(a.topInsetView));
        assertEquals(0xFF222222, color(a.bottomInsetView));
        assertEquals(0xFF333333, color(a.splashView));
        shadowOf(a.webView).pushEntryToHistory(START + "chat/9");
        // recreate() brings back the page that was current, here the last pushed history entry,
        // instead of the link from the intent.
        assertEquals(START + "chat/9", url(c.recreate().get()));
    }

    @Test
    public void splashHidesOnReadyAfterOneSecondOrAfterThree() {
        MainActivity a = start();
        // The splash clock is the wall clock, which ran on while Robolectric started the activity.
        a.splashStartTime = System.currentTimeMillis();
        // After ready() the splash is held until about one second from splashStartTime: still
        // present at 900 ms, gone by 1300 ms.
        bridge(a).ready();
        idleFor(900);
        assertNotNull(a.splashView);
        idleFor(400);
        assertNull(a.splashView);
        // Without ready() the splash hides on its own after about three seconds: present at 2900
        // ms, gone by 3300 ms.
        MainActivity b = start();
        idleFor(2900);
        assertNotNull(b.splashView);
        idleFor(400);
        assertNull(b.splashView);
    }

    @Test
    public void newIntentOpensChatAndOwnHostLinks() {
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A notification for this chat is posted first so the test can see that opening the chat
        // cancels it.
        nm.notify(ChatNotifier.notificationId("+4917"), new Notification());
        ((ShellWebViewClient) shadowOf(a.webView).getWebViewClient()).onPageCommitVisible(a.webView, START);
        // Once the start page has committed, a chat extra calls startChatWith with the number as a
        // quoted string and removes that chat's notification.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("chat", "+4917"));
        assertTrue(js(a).contains("startChatWith") && js(a).endsWith("(\"+4917\")"));
        assertNull(shadowOf(nm).getNotification(ChatNotifier.notificationId("+4917")));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(START + "g/2")));
        // The foreign-host link is ignored, so the last loaded URL stays at g/2.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/g/3")));
        assertEquals(START + "g/2", url(a));
    }

    @Test
    public void onboardingAsksEachStepOnceInOrder() {
        ComponentName oem = OemAutostartTargets.components.get(0);
        // Registering the first OEM autostart component gives the autostart step a target activity
        // to open.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(oem);
        MainActivity a = start();
        // Onboarding begins only after a delay, so three seconds pass before the first request is
        // checked.
        idleFor(3000);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // -1 is PERMISSION_DENIED; the flow moves on to the next step even when notifications are
        // refused.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        answerDialog("full screen", DialogInterface.BUTTON_NEGATIVE);
        // Accepting the battery step opens the system request to ignore battery optimizations.
        answerDialog("unrestricted battery", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        // The autostart prompt comes only after a further delay.
        idleFor(1500);
        answerDialog("auto start", DialogInterface.BUTTON_POSITIVE);
        assertEquals(oem, shadowOf(a).getNextStartedActivity().getComponent());
        // Dialog count before a second launch, which has the notification permission granted and
        // must show no new onboarding dialog because each step was already answered.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch(null);
        idleFor(3000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void themeBridgeParsesStoresAndApplies() {
        MainActivity a = start();
        // An unparsable colour rejects the whole call, so nothing is stored.
        bridge(a).theme("bad", "#000", "#000");
        assertFalse(theme.contains("bg"));
        // "#123" expands to 0xFF112233 and rgba(0, 0, 255, 1) gives 0xFF0000FF. rgb(300, 0, 0) is
        // out of range, and the stored bg ends up equal to the top colour.
        bridge(a).theme("#123", "rgba(0, 0, 255, 1)", "rgb(300, 0, 0)");
        assertEquals(List.of(0xFF112233, 0xFF0000FF, 0xFF112233),
                List.of(theme.getInt("top", 0), theme.getInt("bottom", 0), theme.getInt("bg", 0)));
        assertEquals(0xFF112233, color(a.topInsetView));
        assertEquals(0xFF0000FF, color(a.bottomInsetView));
    }

    @Test
    public void callStateTogglesServiceScreenOnAndSpeaker() {
        MainActivity a = start();
        AppBridge b = bridge(a);
        // Drops the RealtimeService start from launch so that only the starts caused by callState
        // are seen.
        shadowOf(app).clearStartedServices();
        // The second identical callState(true) starts nothing more, as the null check below
        // proves.
        b.callState(true);
        b.callState(true);
        assertEquals("com.galrirel.app.CALL_ON", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        b.callState(false);
        assertEquals("com.galrirel.app.CALL_OFF", shadowOf(app).getNextStartedService().getAction());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AudioManager am = a.getSystemService(AudioManager.class);
        // With the built-in speaker as the only available device, speaker on selects it, and
        // setSpeakerphone(false) clears the communication device.
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(am).setAvailableCommunicationDevices(List.of(speaker));
        b.setSpeakerOn(true);
        assertSame(speaker, am.getCommunicationDevice());
        b.setSpeakerphone(false);
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void saveBase64WritesToDownloadsAndIgnoresBadData() {
        MainActivity a = start();
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first inserted Downloads row gets id 1, so bytes written to it land in out.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), out);
        // "aGk=" is valid base64 and yields "hi". "a" is not valid base64 and a string without a
        // comma has no data part, so those two calls write nothing and show no toast.
        bridge(a).saveBase64("data:text/plain;base64,aGk=", "a.txt");
        bridge(a).saveBase64("data:text/plain;base64,a", "b.txt");
        bridge(a).saveBase64("no comma", "c.txt");
        // Only the first insert is inspected; its relative path places the file in the app's
        // Downloads subfolder.
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Download/GalriRel", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("hi", out.toString());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Saved to Downloads/GalriRel/a.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeClearsChatNotificationAndIdentifiesApp() throws Exception {
        MainActivity a = start();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(ChatNotifier.notificationId("g7"), new Notification());
        bridge(a).clearChatNotification("g7");
        assertNull(shadowOf(nm).getNotification(ChatNotifier.notificationId("g7")));
        // version() reports the installed package's versionName.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, bridge(a).version());
        assertTrue(bridge(a).isApp());
    }

    @Test
    public void biometricBridgeReportsToNamedCallbackOnly() {
        MainActivity a = start();
        BiometricBridge b = (BiometricBridge) shadowOf(a.webView).getJavascriptInterface("SecXNative");
        ShadowBiometricManager biometrics = Shadow.extract(a.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        assertFalse(b.biometricAvailable());
        // Seeds the last evaluated script with "none" so that a call which evaluates nothing can
        // be detected.
        a.webView.evaluateJavascript("none", null);
        // A callback name that is not a plain identifier is ignored, so nothing is evaluated.
        b.biometricAuth("x']);alert(1);//");
        assertEquals("none", js(a));
        // When biometrics are unavailable the named callback is called at once with false, guarded
        // so that a missing function is skipped.
        b.biometricAuth("onBio");
        assertEquals("window['onBio']&&window['onBio'](false)", js(a));
        biometrics.setCanAuthenticate(true);
        assertTrue(b.biometricAvailable());
        // When available, the prompt appears after the looper runs, and a successful
        // authentication calls the callback with true.
        b.biometricAuth("onBio");
        idleFor(0);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idleFor(0);
        assertEquals("window['onBio']&&window['onBio'](true)", js(a));
    }

    @Test
    public void shareDoneDropsOldShareFolders() {
        MainActivity a = start();
        File old = new File(a.getCacheDir(), "share/old");
        File fresh = new File(a.getCacheDir(), "share/new");
        // A modified time of 0 makes the old folder older than any age cutoff, while the new one
        // keeps the current time.
        assertTrue(old.mkdirs() && fresh.mkdirs() && old.setLastModified(0));
        a.sharedItemsByToken.put("old", List.of(new CachedFile(new File(old, "x"), null, "text/plain")));
        a.sharedItemsByToken.put("new", List.of(new CachedFile(new File(fresh, "y"), null, "text/plain")));
        a.sharedItemsByToken.put("empty", List.of());
        ((BiometricBridge) shadowOf(a.webView).getJavascriptInterface("SecXNative")).shareDone();
        // shareDone drops the token whose files sit in the old folder, and also the token with no
        // files, and deletes the old folder from disk.
        assertEquals(Set.of("new"), a.sharedItemsByToken.keySet());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void backLeavesVideoThenAsksPage() {
        MainActivity a = start();
        boolean[] hidden = {false};
        // A full-screen custom view such as video playback; the callback records whether the
        // activity hid it.
        a.webView.getWebChromeClient().onShowCustomView(new View(a), () -> hidden[0] = true);
        // The first back press leaves the custom view and hides it, without asking the page.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(hidden[0]);
        assertNull(a.customView);
        // With no custom view, back asks the page through secxHandleBack and acts on the returned
        // value.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(js(a).contains("secxHandleBack"));
        ValueCallback<String> page = shadowOf(a.webView).getLastEvaluatedJavascriptCallback();
        // History login, START, chat/1 with chat/1 current.
        for (String entry : new String[] {START + "login", START, START + "chat/1"}) {
            shadowOf(a.webView).pushEntryToHistory(entry);
        }
        // "true" means the page handled back itself, so nothing happens.
        page.onReceiveValue("true");
        // "null" goes back once, from chat/1 to START.
        page.onReceiveValue("null");
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // At START with only the login page behind it, another "null" moves the task to the
        // background instead of going back.
        page.onReceiveValue("null");
        assertTrue(shadowOf(a).isTaskMovedToBack());
        MainActivity b = start();
        // "false" from the page also moves the task to the background.
        new BackNavigationCallback(b).onReceiveValue("false");
        assertTrue(shadowOf(b).isTaskMovedToBack());
    }

    @Test
    public void pauseAndResumeRunLockHooksUnlessAFlowIsActive() {
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        // Three ways to mark a flow in progress: lock grace, an active permission flow, or an open
        // file chooser; each one suppresses the lock hooks for one pause and resume.
        Runnable[] flows = {a::extendLockGrace, () -> a.permissionFlowActive = true, () -> a.fileChooserCallback = v -> { }};
        for (Runnable flow : flows) {
            flow.run();
            a.webView.evaluateJavascript("none", null);
            // During the flow pause and resume evaluate no script, so "none" remains.
            c.pause().resume();
            assertEquals("none", js(a));
            // Clearing the flags ends the flow. Lock grace is not reset here, so it lasts for only
            // one pause and resume.
            a.permissionFlowActive = false;
            a.fileChooserCallback = null;
            c.pause();
            assertTrue(js(a).contains("secxAppLockPause"));
            c.resume();
            assertTrue(js(a).contains("secxAppLockResume"));
        }
    }

    @Test
    public void failedLoadShowsOfflinePageUntilRetry() {
        // Saved dark colours supply the bg parameter of the offline page.
        theme.edit().putInt("top", 0xFF0A1628).putInt("bottom", 0xFF0A1628).putInt("bg", 0xFF0A1628).commit();
        MainActivity a = start();
        ShellWebViewClient client = (ShellWebViewClient) shadowOf(a.webView).getWebViewClient();
        // A subresource error, a main-frame error from another host and a 404 on START are all
        // ignored. Only the 503 on START switches to the offline page.
        client.onReceivedError(a.webView, request(START + "app.js", false), null);
        client.onReceivedHttpError(a.webView, request("https://cdn.example/", true), status(503));
        client.onReceivedHttpError(a.webView, request(START, true), status(404));
        assertEquals(START, url(a));
        client.onReceivedHttpError(a.webView, request(START, true), status(503));
        // bg comes from the saved colour, URL-encoded, and net=1 reports that a network is active.
        assertEquals("file:///android_asset/offline.html?bg=%230A1628&fg=%23E9EDEF&ac=%2338A4FF&net=1", url(a));
        // Theme calls made while the offline page shows leave the insets unchanged.
        bridge(a).theme("#ffffff", "#ffffff", "#ffffff");
        assertEquals(0xFF0A1628, color(a.topInsetView));
        // retry reloads START, and the top inset becomes white again.
        bridge(a).retry();
        assertEquals(START, url(a));
        assertEquals(Color.WHITE, color(a.topInsetView));
        // With no active network the offline page gets net=0.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        client.onReceivedError(a.webView, request(START, true), null);
        assertTrue(url(a).startsWith("file:///android_asset/offline.html?") && url(a).endsWith("&net=0"));
    }
}
