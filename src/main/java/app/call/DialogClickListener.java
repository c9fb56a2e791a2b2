package app.call;

import android.content.DialogInterface;

import com.galrirel.app.MainActivity;

/** Dialog button click that runs an action; kind 0 requires it, other kinds allow it to be missing. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final J0.i listener;

    /**
     * f must be a J0.i, or the cast throws ClassCastException.
     */
    public DialogClickListener(I0.a_2 f, int i) { this.kind = i; this.listener = (J0.i) f; }

    @Override
    public final void onClick(DialogInterface d, int id) {
        J0.i listener = this.listener;
        switch (kind) {
            case 0: {
                int i = MainActivity.DEFAULT_FLAGS;
                ((I0.a_2) listener).a();
                return;
            }
            default: {
                int i2 = MainActivity.DEFAULT_FLAGS;
                if (listener != null) ((I0.a_2) listener).a();
                return;
            }
        }
    }
}
