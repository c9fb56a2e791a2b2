package ui;

import com.galrirel.app.MainActivity;

/**
 * Stored on a ViewOwner as pendingAction and passed to ActionRunnable type 0 when the splash is
 * removed.
 */
public final class DelayedAction {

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
                int flags = MainActivity.DEFAULT_FLAGS;
                break;
        }
    }
}
