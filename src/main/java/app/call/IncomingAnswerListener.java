/*
 * Answer button handler for the incoming-call screen. It launches the answer intent for the call
 * CallNotifier currently holds, if there is one, and closes the screen either way.
 */
package app.call;

import android.view.View;

import com.galrirel.app.IncomingCallActivity;

public final class IncomingAnswerListener implements View.OnClickListener {
    public final IncomingCallActivity activity;

    public IncomingAnswerListener(IncomingCallActivity activity) { this.activity = activity; }

    @Override
    public final void onClick(View it) {
        IncomingCallActivity activity = this.activity;
        CallInfo call = CallNotifier.currentCall;
        if (call == null) {
            activity.finish();
        } else {
            activity.startActivity(CallNotifier.buildAnswerIntent(activity, call));
            activity.finish();
        }
    }
}
