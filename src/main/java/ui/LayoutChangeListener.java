/*
 * Waits for the first layout pass after the view is attached, then unregisters itself and runs the
 * owner's dismissAction. If a pending splash action is set, it clears it and posts an
 * ActionRunnable of type 0 on the host content view's next animation frame.
 */
package ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import support.SplashScreenHost;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final ViewOwner owner;
    public final SplashViewProvider provider;

    public LayoutChangeListener(ViewOwner viewOwner, SplashViewProvider splashViewProvider) {
        this.owner = viewOwner;
        this.provider = splashViewProvider;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Layouts before attachment are ignored, and the listener stays registered for the next
        // one.
        if (view.isAttachedToWindow()) {
            view.removeOnLayoutChangeListener(this);
            ViewOwner viewOwner = this.owner;
            viewOwner.dismissAction.invoke();
            SplashViewProvider splashViewProvider = this.provider;
            DelayedAction delayedAction = viewOwner.pendingAction;
            if (delayedAction != null) {
                viewOwner.pendingAction = null;
                ((SplashScreenHost) splashViewProvider.host).getContentView().postOnAnimation(new ActionRunnable(splashViewProvider, 0, delayedAction));
            }
        }
    }
}
