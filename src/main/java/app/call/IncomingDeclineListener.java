/*
 * Decline button handler that posts an ActionRunnable with action code 11 for its call onto
 * CallNotifier's handler, then closes the incoming-call screen.
 */
package app.call;

import android.content.Context;
import android.view.View;

import com.galrirel.app.IncomingCallActivity;
import ui.ActionRunnable;

public final class IncomingDeclineListener implements View.OnClickListener {
    public final IncomingCallActivity activity;
    public final CallInfo call;

    public IncomingDeclineListener(IncomingCallActivity activity, CallInfo call) {
        this.activity = activity;
        this.call = call;
    }

    @Override
    public final void onClick(View it) {
        IncomingCallActivity activity = this.activity;
        String callId = this.call.id;
        // The application context stays valid after finish() ends this activity right after the
        // post.
        Context ctx = activity.getApplicationContext();
        CallNotifier.handler.post(new ActionRunnable(callId, 11, ctx));
        activity.finish();
    }
}
