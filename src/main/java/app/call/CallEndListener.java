package app.call;

import com.galrirel.app.IncomingCallActivity;

/** Set as CallNotifier.listener by IncomingCallActivity; closes it when the far side hangs up. */
public final class CallEndListener implements Runnable {
    public final IncomingCallActivity activity;

    public CallEndListener(IncomingCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.isFinishing()) activity.finish();
    }
}
