package app.call;

import androidx.activity.OnBackPressedCallback;

/** Back callback that consumes the back press without doing anything. */
public final class BackCallback extends OnBackPressedCallback {
    /**
     * While enabled, back presses are swallowed. Disable it to restore normal back handling.
     */
    public BackCallback(boolean isEnabled) { super(isEnabled); }

    @Override
    public final void handleOnBackPressed() { }
}
