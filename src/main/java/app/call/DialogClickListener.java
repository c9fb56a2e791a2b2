package app.call;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Dialog button click that runs an action; kind 0 requires it, other kinds allow it to be missing. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Lambda listener;

    /**
     * action must be a Lambda, or the cast throws ClassCastException.
     */
    public DialogClickListener(Function0 action, int kind) { this.kind = kind; this.listener = (Lambda) action; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Lambda listener = this.listener;
        switch (kind) {
            case 0: {
                ((Function0) listener).invoke();
                return;
            }
            default: {
                if (listener != null) ((Function0) listener).invoke();
                return;
            }
        }
    }
}
