package support;

import font.FontResult;

/**
 * Receives the outcome of a font fetch; the caller of the font loader hands it in.
 */
public interface FontCallbackHandler {
    void onTypefaceResult(FontResult result);
}
