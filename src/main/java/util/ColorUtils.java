package util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses the CSS colours the page reports as its theme. */
public abstract class ColorUtils {
    private static final Pattern FUNCTION = Pattern.compile(
            "(rgba?)\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(?:,\\s*(\\d*\\.?\\d+)\\s*)?\\)");

    /** "#rgb", "#rrggbb", "rgb(r, g, b)" or "rgba(r, g, b, a)" as ARGB; anything else is null. */
    public static Integer parseColor(String s) {
        if (s == null) return null;
        String c = s.trim().toLowerCase(Locale.ROOT);
        if (c.startsWith("#")) return parseHex(c.substring(1));
        Matcher m = FUNCTION.matcher(c);
        if (!m.matches()) return null;
        boolean hasAlpha = m.group(5) != null;
        // rgb() takes exactly three values and rgba() exactly four.
        if (hasAlpha != m.group(1).equals("rgba")) return null;
        int r = Integer.parseInt(m.group(2));
        int g = Integer.parseInt(m.group(3));
        int b = Integer.parseInt(m.group(4));
        if (r > 255 || g > 255 || b > 255) return null;
        int a = 255;
        if (hasAlpha) {
            double alpha = Double.parseDouble(m.group(5));
            if (alpha > 1) return null;
            a = (int) Math.round(alpha * 255);
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static Integer parseHex(String hex) {
        if (hex.length() != 3 && hex.length() != 6) return null;
        int value = 0;
        for (int i = 0; i < hex.length(); i++) {
            char ch = hex.charAt(i);
            // ASCII only: Character.digit alone would also accept other scripts' digits.
            int digit = ch < 128 ? Character.digit(ch, 16) : -1;
            if (digit < 0) return null;
            // In the short form every digit stands for two: #1a2 is #11aa22.
            value = hex.length() == 3 ? (value << 8) | (digit << 4) | digit : (value << 4) | digit;
        }
        return 0xFF000000 | value;
    }
}
