package activityresult;

import androidx.lifecycle.u_2;

import java.util.ArrayList;

/**
 * Holds a lifecycle and a list of observers added for it. The list starts empty.
 */
public final class LifecycleContainer {
    public final u_2 lifecycle;
    public final ArrayList observers;

    public LifecycleContainer(u_2 lifecycle) {
        this.lifecycle = lifecycle;
        this.observers = new ArrayList();
    }
}
