package app.call;

import android.view.View;
import android.webkit.WebView;

import com.galrirel.app.MainActivity;

public final class WebLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public WebLongClickListener(MainActivity activity) { this.activity = activity; }

    @Override
    public final boolean onLongClick(View v) {
        MainActivity activity = this.activity;
        WebView webView = activity.webView;
        // Returning true consumes every long press outside editable fields, so only those get the
        // default long-press handling.
        return webView.getHitTestResult().getType() != WebView.HitTestResult.EDIT_TEXT_TYPE;
    }
}
