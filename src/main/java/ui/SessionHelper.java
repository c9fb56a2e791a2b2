package ui;

import android.view.Window;

/** API 29 Window setters; MainActivity calls these only on API 29 and up. */
public abstract class SessionHelper {
    // Edge-to-edge bars stay fully transparent instead of getting a system scrim.
    public static void relaxStatusBar(Window w) { w.setStatusBarContrastEnforced(false); }
    public static void relaxNavigationBar(Window w) { w.setNavigationBarContrastEnforced(false); }
}
