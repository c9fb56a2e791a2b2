/*
 * Holds the top-bar, bottom-bar and background colours and compares them field by field.
 */
package app.call;

/** Persisted WebView theme colours. */
public final class ThemeColors {
    public final int top, bottom, bg;
    public ThemeColors(int top, int bottom, int bg) { this.top = top; this.bottom = bottom; this.bg = bg; }
    @Override public final boolean equals(Object o) {
        return o instanceof ThemeColors && ((ThemeColors) o).top == top
                && ((ThemeColors) o).bottom == bottom && ((ThemeColors) o).bg == bg;
    }
    /**
     * For example, top 1, bottom 2 and bg 3 hash to 31*(31*1+2)+3 = 1026.
     */
    @Override public final int hashCode() { return 31 * (31 * top + bottom) + bg; }
    @Override public final String toString() { return "Theme(top=" + top + ", bottom=" + bottom + ", bg=" + bg + ")"; }
}
