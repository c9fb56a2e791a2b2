package app.call;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.galrirel.app.MainActivity;

import java.io.File;

import ui.ActionRunnable;

/** File chooser, web permissions, fullscreen video and popup windows of the main WebView. */
public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        MainActivity activity = this.activity;
        // An unanswered earlier request would block the WebView's chooser, so it is cancelled.
        ValueCallback<Uri[]> previous = activity.fileChooserCallback;
        if (previous != null) {
            previous.onReceiveValue(null);
        }
        activity.fileChooserCallback = filePathCallback;
        activity.fileChooserUri = null;
        try {
            Intent gallery = params.createIntent();
            if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            Intent chooser = Intent.createChooser(gallery, "Choose file");
            if (acceptsImages(params.getAcceptTypes())) {
                // The camera writes into an empty cache file shared through the FileProvider;
                // MainActivityCallbacks accepts it only if something was written.
                File dir = new File(activity.getCacheDir(), "camera");
                dir.mkdirs();
                File photo = File.createTempFile("IMG_", ".jpg", dir);
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", photo);
                activity.fileChooserUri = uri;
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                camera.setClipData(ClipData.newRawUri("", uri));
                camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            }
            // The chooser pauses the activity; the grace keeps the page from locking.
            activity.extendLockGrace();
            // Kind 1 of MainActivityCallbacks behind this launcher is the file chooser result.
            activity.fileChooserLauncher.launch(chooser);
        } catch (Throwable t) {
            activity.fileChooserCallback = null;
            activity.fileChooserUri = null;
            filePathCallback.onReceiveValue(null);
            // The callback has been answered (cancelled), so true: returning false would make the
            // WebView answer it a second time.
            return true;
        }
        return true;
    }

    private static boolean acceptsImages(String[] types) {
        if (types == null) return true;
        boolean empty = true;
        for (String type : types) {
            if (type == null || type.trim().isEmpty()) continue;
            empty = false;
            if (type.contains("image")) return true;
        }
        return empty;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        activity.runOnUiThread(new ActionRunnable(activity, 14, request));
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        MainActivity activity = this.activity;
        // Only one fullscreen view at a time; a second one is refused at once.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        FrameLayout container = activity.fullscreenContainer;
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        MainActivity.hideFullscreenView(activity);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The popup is never shown: mode 1 takes its first navigation to the main view or out of
        // the app and destroys it.
        WebView popup = new WebView(activity);
        popup.setWebViewClient(new ShellWebViewClient(activity, 1));
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }
}
