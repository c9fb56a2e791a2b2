/*
 * Exposes methods to page JavaScript in the WebView and turns each call into work on the activity.
 * Bridge calls arrive off the UI thread, so anything touching the window, audio routing or views
 * is posted with runOnUiThread as a KeepScreenOnTask, MainActivityRunnable or ActionRunnable, each
 * picked by an integer kind. Call state lives in the activity's keepWebViewRunning flag. Theme
 * colors are saved to the "theme" preferences, and data URLs are decoded and written to the
 * Downloads folder.
 */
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

import kotlin.text.StringsKt;
import service.BroadcastRegistry;
import ui.ActionRunnable;
import util.ColorUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class AppBridge {
    public final MainActivity activity;

    public AppBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Acts only when the state changes, so a repeated call with the same value sends no second
     * broadcast. The flag is updated first, then the on or off action is broadcast and the
     * screen-on task (kind 2) is posted.
     */
    @JavascriptInterface
    public final void callState(boolean active) {
        MainActivity activity = this.activity;
        if (active != activity.keepWebViewRunning) {
            activity.keepWebViewRunning = active;
            if (active) {
                BroadcastRegistry.sendAction(activity, "com.galrirel.app.CALL_ON");
            } else {
                BroadcastRegistry.sendAction(activity, "com.galrirel.app.CALL_OFF");
            }
            activity.runOnUiThread(new KeepScreenOnTask(activity, active));
        }
    }

    @JavascriptInterface
    public final boolean isApp() {
        return true;
    }

    @JavascriptInterface
    public final void notifyMessage(String message) {
        // Intentionally a no-op.
    }

    @JavascriptInterface
    public final void setSpeakerOn(boolean on) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new KeepScreenOnTask(activity, on, 0));
    }

    @JavascriptInterface
    public final void setSpeakerphone(boolean on) {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new KeepScreenOnTask(activity, on, 1));
    }

    @JavascriptInterface
    public final void showIncomingCall(String call) {
        // Intentionally a no-op.
    }

    @JavascriptInterface
    public final void ready() {
        // Posts MainActivityRunnable kind 6; retry below posts kind 7.
        MainActivity activity = this.activity;
        activity.runOnUiThread(new MainActivityRunnable(activity, 6));
    }

    @JavascriptInterface
    public final void retry() {
        MainActivity activity = this.activity;
        activity.runOnUiThread(new MainActivityRunnable(activity, 7));
    }

    @JavascriptInterface
    public final void clearChatNotification(String chat) {
        ChatNotifier.clearChat(this.activity, chat);
    }

    @JavascriptInterface
    public final String version() {
        return "1.5";
    }

    @JavascriptInterface
    public final void theme(String topCss, String bottomCss, String bgCss) {
        Integer topColor = ColorUtils.parseColor(topCss);
        if (topColor != null) {
            int top = topColor.intValue();
            Integer bottomColor = ColorUtils.parseColor(bottomCss);
            if (bottomColor == null) {
                bottomColor = ColorUtils.parseColor(topCss);
            }
            int bottom = bottomColor.intValue();
            Integer bgColor = ColorUtils.parseColor(bgCss);
            if (bgColor == null) {
                bgColor = ColorUtils.parseColor(topCss);
            }
            int bg = bgColor.intValue();
            ThemeColors themeColors = new ThemeColors(top, bottom, bg);
            MainActivity activity = this.activity;
            // Mode 0 is private and apply writes asynchronously; the same three ints then go to
            // ActionRunnable kind 13 for the UI.
            activity.getSharedPreferences("theme", 0).edit().putInt("top", top).putInt("bottom", bottom)
                    .putInt("bg", bg).apply();
            activity.runOnUiThread(new ActionRunnable(activity, 13, themeColors));
        }
    }

    @JavascriptInterface
    public final void saveBase64(String dataUrl, String fileName) {
        int commaIndex = StringsKt.indexOf(dataUrl, ',', 0, false);
        if (commaIndex >= 0) {
            // For "data:image/png;base64,AAAA" the comma is at 21, the header from index 5 up to
            // it is "image/png;base64", and the part before the semicolon gives "image/png". A
            // header with no semicolon is used whole, and a blank one becomes
            // application/octet-stream. Without a comma nothing is saved.
            String header = dataUrl.substring(5, commaIndex);
            String mimeType = StringsKt.substringBefore(header, ';', header);
            if (StringsKt.isBlank(mimeType)) {
                mimeType = "application/octet-stream";
            }
            byte[] bytes = null;
            try {
                // Undecodable data is dropped without any message.
                bytes = Base64.decode(dataUrl.substring(commaIndex + 1), Base64.DEFAULT);
            } catch (Throwable unused) {
            }
            if (bytes != null) {
                // Blank names fall back to "file".
                if (StringsKt.isBlank(fileName)) {
                    fileName = "file";
                }
                MainActivity mainActivity = this.activity;
                try {
                    // API 29 and up writes through MediaStore into Downloads/GalriRel and needs no
                    // storage permission. A null uri is turned into an exception so the failure
                    // toast is shown.
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("_display_name", fileName);
                        contentValues.put("mime_type", mimeType);
                        contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/GalriRel");
                        Uri uri = mainActivity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                        if (uri != null) {
                            OutputStream out = mainActivity.getContentResolver().openOutputStream(uri);
                            if (out != null) {
                                try (OutputStream stream = out) {
                                    stream.write(bytes);
                                }
                            }
                        } else {
                            throw new IllegalStateException();
                        }
                    } else if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        // Reached below API 29 when the permission check is not 0
                        // (PERMISSION_GRANTED). It posts kind 3, asks the user to retry and writes
                        // nothing.
                        mainActivity.runOnUiThread(new MainActivityRunnable(mainActivity, 3));
                        mainActivity.showToast("Allow storage and try again");
                        return;
                    } else {
                        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GalriRel");
                        // The mkdirs result is ignored; if the folder is missing, opening the
                        // stream throws and the failure toast is shown.
                        folder.mkdirs();
                        // Keep only the last path segment so the file stays inside the target folder.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(folder, new File(fileName).getName()))) {
                            fileOutputStream.write(bytes);
                        }
                    }
                    // The toast shows fileName as passed. Any exception from insert, open or write
                    // lands in the catch and shows the failure toast instead.
                    mainActivity.showToast("Saved to " + "Downloads/GalriRel/" + fileName);
                } catch (Throwable unused2) {
                    mainActivity.showToast("Could not save file");
                }
            }
        }
    }
}
