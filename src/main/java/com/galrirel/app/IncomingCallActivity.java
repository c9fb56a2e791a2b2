package com.galrirel.app;

import F.k0_2;
import F.l0_2;
import F.m0_2;

import Q0.n_2;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import h.i;

import h1.d_2;
import h1.l_2;

import app.call.BackCallback;
import app.call.CallInfo;
import app.call.CallNotifier;
import app.call.IncomingAnswerListener;
import app.call.IncomingDeclineListener;
import app.call.WindowFlags;

public final class IncomingCallActivity extends i {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show over the lock screen and turn the screen on.
        if (Build.VERSION.SDK_INT >= 27) {
            WindowFlags.showIncomingOverLockscreen(this);
            WindowFlags.turnIncomingScreenOn(this);
        } else {
            // Below API 27 the same effect comes from window flags instead of the activity
            // setters.
            getWindow().addFlags(2621440);
        }
        // Keep the screen on while the call is ringing.
        getWindow().addFlags(128);
        d_2.y(getWindow());
        Window window = getWindow();
        getWindow().getDecorView();
        int sdk = Build.VERSION.SDK_INT;
        l_2 controller;
        // The controller class is picked by API level: 30 and up, 26 to 29, or older.
        if (sdk >= 30) {
            controller = new m0_2(window);
        } else if (sdk >= 26) {
            controller = new l0_2(window);
        } else {
            controller = new k0_2(window);
        }
        controller.w(false);
        controller.v(false);
        setContentView(R.layout.activity_incoming_call);
        CallInfo call = CallNotifier.currentCall;
        call = CallNotifier.currentCall;
        // With no current call the activity closes before binding views or registering a listener.
        if (call == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.peerName)).setText(Q0.l_2.D(call.name) ? "+" + call.from : call.name);
        ((TextView) findViewById(R.id.subtitle)).setText(call.video ? "GalriRel video call" : "GalriRel voice call");
        // The peer name above shows "+" plus call.from when Q0.l_2.D(call.name) is true. Without
        // an avatar the layout's own image stays.
        if (call.avatar != null) ((ImageView) findViewById(R.id.avatar)).setImageBitmap(call.avatar);
        ((ImageButton) findViewById(R.id.answer)).setOnClickListener(new IncomingAnswerListener(this));
        ((ImageButton) findViewById(R.id.decline)).setOnClickListener(new IncomingDeclineListener(this, call));
        (this).j().a(this, new BackCallback(true));
        // This static listener is set only after the call check, and onDestroy clears it so it
        // does not outlive the activity.
        CallNotifier.listener = new n_2(3, this);
    }

    @Override
    public void onDestroy() {
        if (CallNotifier.listener != null) CallNotifier.listener = null;
        super.onDestroy();
    }
}
