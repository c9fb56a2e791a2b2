/*
 * Adds nothing to ViewOwner; it only forwards the dismiss action.
 */
package ui;

import kotlin.jvm.functions.Function0;

public final class ExtendedViewOwner extends ViewOwner {

    public ExtendedViewOwner(Function0 dismissAction) {
        super(dismissAction);
    }
}
