/*
 * A one-shot pre-draw hook runs the owner's dismissAction and unregisters itself, and returning
 * true lets the current frame draw.
 */
package ui;

import android.view.View;
import android.view.ViewTreeObserver;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final int type;
    public final ViewOwner owner;
    public final View view;

    public PreDrawListener(ViewOwner viewOwner, View view, int type) {
        this.type = type;
        this.owner = viewOwner;
        this.view = view;
    }

    @Override
    public final boolean onPreDraw() {
        switch (this.type) {
            case 0:
                this.owner.dismissAction.invoke();
                this.view.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            default:
                // Non-zero types require the owner to be an ExtendedViewOwner, otherwise the cast
                // throws before dismissAction runs.
                ExtendedViewOwner extendedOwner = (ExtendedViewOwner) this.owner;
                extendedOwner.dismissAction.invoke();
                this.view.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
        }
    }
}
