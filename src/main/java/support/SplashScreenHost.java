package support;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Holds the app's content view and the splash overlay shown above it.
 */
public final class SplashScreenHost {
    private final View contentView;
    private final View splashView;

    public SplashScreenHost(View contentView, View splashView) {
        this.contentView = contentView;
        this.splashView = splashView;
    }

    public View getContentView() {
        return contentView;
    }

    // Removing an overlay that is already detached does nothing.
    public void remove() {
        ViewParent parent = splashView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(splashView);
        }
    }
}
