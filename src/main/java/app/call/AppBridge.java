package app.call;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import com.galrirel.app.MainActivity;
import com.galrirel.app.RealtimeService;

import kotlin.text.StringsKt;
import service.BroadcastRegistry;
import ui.ActionRunnable;
import util.ColorUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Methods exposed to page script. They run on a WebView background thread, so anything that
 * touches views goes through runOnUiThread.
 */
public final class AppBridge {
    public final MainActivity activity;

    public AppBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void callState(boolean z) {
        MainActivity activity = this.activity;
        // Repeated calls with the same state do nothing, so CALL_ON or CALL_OFF is broadcast once
        // per change.
        if (z != activity.keepWebViewRunning) {
            activity.keepWebViewRunning = z;
            boolean z2 = RealtimeService.running;
            if (z) {
                BroadcastRegistry.sendAction(activity, "com.galrirel.app.CALL_ON");
            } else {
                BroadcastRegistry.sendAction(activity, "com.galrirel.app.CALL_OFF");
            }
            activity.runOnUiThread(new KeepScreenOnTask(activity, z));
        }
    }

    @JavascriptInterface
    public final boolean isApp() {
        return true;
    }

    @JavascriptInterface
    public final void notifyMessage(String str) {
        // Intentionally a no-op.
    }

    @JavascriptInterface
    public final void setSpeakerOn(boolean z) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new KeepScreenOnTask(activity, z, 0));
    }

    @JavascriptInterface
    public final void setSpeakerphone(boolean z) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new KeepScreenOnTask(activity, z, 1));
    }

    @JavascriptInterface
    public final void showIncomingCall(String str) {
        // Intentionally a no-op.
    }

    @JavascriptInterface
    public final void ready() {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new MainActivityRunnable(activity, 6));
    }

    @JavascriptInterface
    public final void retry() {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new MainActivityRunnable(activity, 7));
    }

    @JavascriptInterface
    public final void clearChatNotification(String str) {
        ChatNotifier chatNotifier = ChatNotifier.instance;
        ChatNotifier.clearChat(this.activity, str);
    }

    @JavascriptInterface
    public final String version() {
        return "1.5";
    }

    @JavascriptInterface
    public final void theme(String str, String str2, String str3) {
        // An unparsable top color drops the whole call. An unparsable bottom or background color
        // falls back to the top color, so ("#112233", "bad", "bad") stores the top color three
        // times.
        Integer topColor = ColorUtils.parseColor(str);
        if (topColor != null) {
            int intValue = topColor.intValue();
            Integer p2 = ColorUtils.parseColor(str2);
            if (p2 == null) {
                p2 = ColorUtils.parseColor(str);
            }
            int intValue2 = p2.intValue();
            Integer p3 = ColorUtils.parseColor(str3);
            if (p3 == null) {
                p3 = ColorUtils.parseColor(str);
            }
            int intValue3 = p3.intValue();
            ThemeColors themeColors = new ThemeColors(intValue, intValue2, intValue3);
            MainActivity activity = this.activity;
            // Persisted in the "theme" preferences, then applied on the UI thread.
            activity.getSharedPreferences("theme", 0).edit().putInt("top", intValue).putInt("bottom", intValue2)
                    .putInt("bg", intValue3).apply();
            activity.runOnUiThread(new ActionRunnable(activity, 13, themeColors));
        }
    }

    @JavascriptInterface
    public final void saveBase64(String str, String str2) {
        // Expects a data URL such as "data:image/png;base64,AAAA". Without a comma nothing
        // happens.
        int commaIndex = StringsKt.indexOf(str, ',', 0, false);
        if (commaIndex >= 0) {
            // Index 5 skips the "data:" prefix. The MIME type is the header up to the first ';',
            // or octet-stream when blank.
            String header = str.substring(5, commaIndex);
            String mimeType = StringsKt.substringBefore(header, ';', header);
            String str3 = "application/octet-stream";
            if (!(!StringsKt.isBlank(mimeType))) {
                mimeType = str3;
            }
            byte[] bArr = null;
            try {
                // Flag 0 is Base64.DEFAULT. Undecodable data is dropped without any message.
                bArr = Base64.decode(str.substring(commaIndex + 1), 0);
            } catch (Throwable unused) {
            }
            if (bArr != null) {
                if (StringsKt.isBlank(str2)) {
                    str2 = "file";
                }
                MainActivity mainActivity = this.activity;
                try {
                    // API 29 and up writes through MediaStore into Downloads/GalriRel and needs no
                    // storage permission. A null insert is turned into an exception so the failure
                    // toast is shown.
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("_display_name", str2);
                        contentValues.put("mime_type", mimeType);
                        contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/GalriRel");
                        Uri insert = mainActivity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                        if (insert != null) {
                            OutputStream openOutputStream = mainActivity.getContentResolver().openOutputStream(insert);
                            if (openOutputStream != null) {
                                try (OutputStream stream = openOutputStream) {
                                    stream.write(bArr);
                                }
                            }
                        } else {
                            throw new IllegalStateException();
                        }
                    } else if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 3));
                        mainActivity.showToast("Allow storage and try again");
                        return;
                    } else {
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GalriRel");
                        // The mkdirs result is ignored. A missing folder shows up as a write
                        // failure caught below.
                        file.mkdirs();
                        // Keep only the last path segment so the file stays inside the target folder.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(file, new File(str2).getName()))) {
                            fileOutputStream.write(bArr);
                        }
                    }
                    mainActivity.showToast("Saved to " + "Downloads/GalriRel/" + str2);
                } catch (Throwable unused2) {
                    mainActivity.showToast("Could not save file");
                }
            }
        }
    }
}
