package actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.galrirel.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Dialog action that opens an intent from the activity. Kind 1 is the only kind. */
public final class IntentAction extends Lambda implements Function0 {
    public final MainActivity activity;
    public final int kind;
    public final Intent intent;

    public IntentAction(MainActivity activity, int kind, Intent intent) {
        super(0);
        this.activity = activity;
        this.kind = kind;
        this.intent = intent;
    }

    @Override
    public final Object invoke() {
        if (kind == 1) {
            // OEM settings screens may be missing or protected on some builds.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        return Unit.INSTANCE;
    }
}
