package ui;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

/**
 * Stored on a ViewOwner as pendingAction and passed to ActionRunnable type 0 when the splash is
 * removed.
 */
public final class DelayedAction implements SplashScreen.KeepOnScreenCondition, SplashScreen.OnExitAnimationListener {

    public final int kind;

    public DelayedAction(int kind) {
        this.kind = kind;
    }

    private final void noOp() {
    }

    public void execute() {
        switch (this.kind) {
            case 0:
                break;
            default:
                break;
        }
    }

    // The activity shows its own splash overlay, so the system splash need not wait.
    @Override
    public boolean shouldKeepOnScreen() {
        return false;
    }

    // The system splash goes at once and the app's overlay takes over.
    @Override
    public void onSplashScreenExit(SplashScreenViewProvider provider) {
        provider.remove();
    }
}
