package stub;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView APK, which Robolectric doesn't have: no WebView feature
 * beyond the framework's own is reported, so the app takes its "not supported" branches.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
