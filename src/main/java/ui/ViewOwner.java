package ui;

import kotlin.jvm.functions.Function0;

/**
 * Holds the action that dismisses the splash and the action queued for when the splash is removed.
 */
public class ViewOwner {
    public final Function0 dismissAction;
    public DelayedAction pendingAction;

    public ViewOwner(Function0 dismissAction) {
        this.dismissAction = dismissAction;
    }
}
