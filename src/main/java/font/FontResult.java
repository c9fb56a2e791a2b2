package font;

import android.graphics.Typeface;

/**
 * A font fetch outcome: the typeface with result 0, or no typeface and the failure code
 * FontLoader.fetchTypeface describes.
 */
public final class FontResult {
    public final Typeface typeface;
    public final int result;

    public FontResult(Typeface typeface) {
        this.typeface = typeface;
        this.result = 0;
    }

    public FontResult(int result) {
        this.typeface = null;
        this.result = result;
    }
}
