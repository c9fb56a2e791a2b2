package util;

/** Picks dark or light system bar icons for a background colour. */
public abstract class ColorTools {
    public static boolean isLight(int color) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5;
    }
}
