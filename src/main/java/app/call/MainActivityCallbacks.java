/*
 * Routes MainActivity's activity results by kind and sizes its inset spacer views. Kind 1
 * completes a pending WebView file chooser, and kind 2 hands a pending WebView permission request
 * back to handlePermissionRequest. Any other kind moves on to the full-screen-intent permission
 * request. The pending callback and request live on the activity and are cleared before use, so
 * each is answered at most once. The insets listener ignores kind.
 */
package app.call;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.io.CloseableKt;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import com.galrirel.app.MainActivity;


/** Activity-result callbacks (file chooser, permissions) and the window-insets listener of MainActivity. */
public final class MainActivityCallbacks<O> implements OnApplyWindowInsetsListener, ActivityResultCallback<O> {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(O output) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 1: {
                ActivityResult result = (ActivityResult) output;
                ValueCallback callback = activity.fileChooserCallback;
                if (callback == null) return;
                // Clearing the callback first means a later result finds none and returns, so the
                // same chooser is never answered twice.
                activity.fileChooserCallback = null;
                // Any result other than RESULT_OK reports null, which the WebView treats as a cancelled
                // chooser.
                if (result.getResultCode() != Activity.RESULT_OK) { callback.onReceiveValue(null); return; }
                Intent intent = result.getData();
                Uri[] uris = null;
                ClipData clip = intent != null ? intent.getClipData() : null;
                // Sources are tried in order: multi-select ClipData, then the single data URI,
                // then the camera output file. For example, two selected images give a two-element
                // array, and with nothing usable uris stays null.
                if (clip != null) {
                    uris = new Uri[clip.getItemCount()];
                    for (int idx = 0; idx < uris.length; idx++) {
                        Uri pickedUri = clip.getItemAt(idx).getUri();
                        uris[idx] = pickedUri;
                    }
                } else {
                    Uri data = intent != null ? intent.getData() : null;
                    if (data != null) {
                        Uri[] single = new Uri[1];
                        Uri dataUri = intent.getData();
                        single[0] = dataUri;
                        uris = single;
                    } else if (activity.fileChooserUri != null) {
                        // A camera capture counts only if the file was actually written.
                        boolean isValid = false;
                        try {
                            ContentResolver resolver = activity.getContentResolver();
                            Uri cameraUri = activity.fileChooserUri;
                            ParcelFileDescriptor pfd = resolver.openFileDescriptor(cameraUri, "r");
                            if (pfd != null) {
                                boolean hasContent;
                                try {
                                    hasContent = pfd.getStatSize() > 0;
                                } catch (Throwable th) {
                                    // The descriptor is closed on both paths; on failure, any
                                    // close error is attached to the original throwable.
                                    CloseableKt.closeFinally(pfd, th);
                                    throw th;
                                }
                                CloseableKt.closeFinally(pfd, null);
                                isValid = hasContent;
                            }
                        } catch (Throwable ignored) { }
                        if (isValid) {
                            Uri[] captured = new Uri[1];
                            Uri capturedUri = activity.fileChooserUri;
                            captured[0] = capturedUri;
                            uris = captured;
                        }
                    }
                }
                callback.onReceiveValue(uris);
                return;
            }
            case 2: {
                PermissionRequest req = activity.pendingPermissionRequest;
                if (req == null) return;
                activity.pendingPermissionRequest = null;
                // The request is taken off the activity before being handed back, so a second
                // result for the same launch finds nothing and returns.
                activity.handlePermissionRequest(req);
                return;
            }
            default: {
                ((Boolean) output).booleanValue();
                activity.requestFullScreenIntentPermission();
                return;
            }
        }
    }
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        MainActivity activity = this.activity;
        // Combining status bars and cutout gives, per side, the larger inset of the two, so the
        // top spacer clears whichever reaches lower.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
        Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        View topView = activity.topInsetView;
        ViewGroup.LayoutParams lp = topView.getLayoutParams();
        // The top spacer view takes its height from bars.top.
        lp.height = bars.top;
        topView.setLayoutParams(lp);
        View bottomView = activity.bottomInsetView;
        ViewGroup.LayoutParams lp2 = bottomView.getLayoutParams();
        // The bottom spacer takes the larger of nav.bottom and ime.bottom, so it covers whichever is taller.
        lp2.height = Math.max(nav.bottom, ime.bottom);
        bottomView.setLayoutParams(lp2);
        // On each side, horizontal padding takes the larger of the status/cutout and navigation
        // insets. Top and bottom stay 0 because the spacers cover them.
        v.setPadding(Math.max(bars.left, nav.left), 0, Math.max(bars.right, nav.right), 0);
        topView.requestLayout();
        bottomView.requestLayout();
        // Returning CONSUMED keeps the insets from reaching child views, so nothing pads for them
        // a second time.
        return WindowInsetsCompat.CONSUMED;
    }
}
