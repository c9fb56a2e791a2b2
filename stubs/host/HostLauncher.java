/*
 * Stand-in for the Android host: starts the app under Robolectric the way a device would and
 * prints what it did. It does only the host's part: Robolectric creates App, this starts
 * MainActivity with an intent from the command line, creates the services the app starts, plays
 * the WebView renderer's page events for each page the app loads (no page is rendered), runs the
 * main looper for a few seconds, and lets the stand-in server's peers act. Its own step `home`
 * sends the app to the background, as the Home key does.
 *
 *   mvn -q test -Dtest=HostLauncher -Dlaunch.action=... -Dlaunch.data=... -Dlaunch.extras=k=v;k=v
 *       -Dlaunch.peer=home;message:<chat>:<from>:<text>;ring:<call id>:<from>:<name>;hangup:<call id>
 *       -Dlaunch.seconds=5 -Dlaunch.login=true
 */
package host;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galrirel.app.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostLauncher.RecordingWebView.class)
public class HostLauncher {
    /** Keeps every script the app evaluates, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start();
        if (!"false".equals(System.getProperty("launch.login"))) {
            CookieManager.getInstance().setCookie("https://messenger.example/", server.cookie());
        }
        Application app = RuntimeEnvironment.getApplication();
        // The user has allowed notifications, so what the app posts shows.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Intent intent = new Intent(app, MainActivity.class);
        intent.setAction(System.getProperty("launch.action", Intent.ACTION_MAIN));
        String data = System.getProperty("launch.data");
        if (data != null && !data.isEmpty()) intent.setData(Uri.parse(data));
        for (String pair : split(System.getProperty("launch.extras"))) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        print("Start " + intent);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();

        List<String> peers = new ArrayList<>(split(System.getProperty("launch.peer")));
        long seconds = Long.parseLong(System.getProperty("launch.seconds", "5"));
        String lastUrl = null;
        int scriptsShown = 0;
        int toasts = 0;
        Set<Object> seen = new HashSet<>();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (int tick = 0; tick < seconds * 10; tick++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            startServices(app);
            for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                print("Activity started " + next);
            }
            String url = Shadows.shadowOf(activity.webView).getLastLoadedUrl();
            if (url != null && !url.equals(lastUrl)) {
                lastUrl = url;
                print("WebView loaded " + url);
                WebViewClient client = Shadows.shadowOf(activity.webView).getWebViewClient();
                // A real WebView calls these as a page loads, and again on every reload. Here the
                // three are called back to back, once, and only when the last loaded URL differs
                // from the previous one, so loading the same URL again brings no callbacks.
                client.onPageStarted(activity.webView, url, null);
                client.onPageCommitVisible(activity.webView, url);
                client.onPageFinished(activity.webView, url);
            }
            synchronized (RecordingWebView.scripts) {
                for (; scriptsShown < RecordingWebView.scripts.size(); scriptsShown++) {
                    print("Script " + shorten(RecordingWebView.scripts.get(scriptsShown)));
                }
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (seen.add(dialog)) {
                    TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                    TextView message = dialog.findViewById(android.R.id.message);
                    print("Dialog " + (title == null ? "" : title.getText()) + ": " + (message == null ? "" : message.getText()));
                }
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                print("Toast " + ShadowToast.getTextOfLatestToast());
            }
            for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
                String key = n.getChannelId() + "|" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (seen.add(key)) {
                    print("Notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            if (!peers.isEmpty() && tick % 10 == 9 && (server.socketCount() > 0 || services.isEmpty())) {
                String step = peers.remove(0);
                if (step.equals("home")) {
                    print("Home: the app goes to the background");
                    controller.pause().stop();
                } else {
                    peer(server, step);
                }
            }
        }
        print("Done");
    }

    /** Creates each service the app asked for, as the system would, and delivers its start command. */
    private void startServices(Application app) {
        Intent started;
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            print("Service started " + name + " action=" + started.getAction());
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                    services.put(name, controller);
                }
                // Android gives every start command its own increasing start id; here each
                // delivery passes flags 0 and start id 1.
                controller.withIntent(started).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void peer(StubServer server, String action) {
        String[] p = action.split(":", 4);
        print("Peer " + action);
        switch (p[0]) {
            case "message": server.peerSendsMessage(p[1], p[2], p.length > 3 ? p[3] : ""); break;
            case "ring": server.peerRings(p[1], p[2], p.length > 3 ? p[3] : "", false); break;
            case "hangup": server.peerHangsUp(p[1]); break;
            default: print("Unknown peer action " + p[0]);
        }
    }

    private static List<String> split(String value) {
        List<String> parts = new ArrayList<>();
        if (value != null) for (String s : value.split(";")) if (!s.trim().isEmpty()) parts.add(s.trim());
        return parts;
    }

    private static String shorten(String script) {
        String oneLine = script.replace('\n', ' ');
        return oneLine.length() > 140 ? oneLine.substring(0, 140) + "…" : oneLine;
    }

    private static void print(String line) {
        System.out.println("[host] " + line);
    }
}
