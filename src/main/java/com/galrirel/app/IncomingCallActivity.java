/*
 * Shows the incoming-call screen for CallNotifier.currentCall over the lock screen. It turns the
 * screen on and keeps it on, draws edge to edge with light system bar icons, fills in the caller's
 * name, call type and avatar, and wires answer, decline and back handling. It then stores a
 * CallEndListener in the shared CallNotifier.listener field, which onDestroy clears again. If no
 * call is current when the activity is created, it finishes at once.
 */
package com.galrirel.app;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.text.StringsKt;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.call.CallEndListener;


import app.call.BackCallback;
import app.call.CallInfo;
import app.call.CallNotifier;
import app.call.IncomingAnswerListener;
import app.call.IncomingDeclineListener;
import app.call.WindowFlags;

public final class IncomingCallActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show over the lock screen and turn the screen on.
        if (Build.VERSION.SDK_INT >= 27) {
            // API 27 and above use the WindowFlags helpers; below that the two legacy window flags
            // are added together in one call.
            WindowFlags.showIncomingOverLockscreen(this);
            WindowFlags.turnIncomingScreenOn(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keep the screen on while the call is ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With decor fitting turned off, the layout draws behind the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Window window = getWindow();
        int sdk = Build.VERSION.SDK_INT;
        WindowInsetsControllerCompat controller;
        if (sdk >= 30) {
            controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        } else if (sdk >= 26) {
            controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        } else {
            controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        }
        // Passing false makes the system bar icons light, to suit a dark background behind them.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
        setContentView(R.layout.activity_incoming_call);
        CallInfo call = CallNotifier.currentCall;
        // The check comes after setContentView, so a missing call finishes the activity before any
        // view is filled or listener set, leaving CallNotifier.listener untouched.
        if (call == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.peerName)).setText(StringsKt.isBlank(call.name) ? "+" + call.from : call.name);
        ((TextView) findViewById(R.id.subtitle)).setText(call.video ? "GalriRel video call" : "GalriRel voice call");
        // The peer name above shows "+" plus call.from when call.name is blank. Without
        // an avatar the layout's own image stays.
        if (call.avatar != null) ((ImageView) findViewById(R.id.avatar)).setImageBitmap(call.avatar);
        ((ImageButton) findViewById(R.id.answer)).setOnClickListener(new IncomingAnswerListener(this));
        ((ImageButton) findViewById(R.id.decline)).setOnClickListener(new IncomingDeclineListener(this, call));
        (this).getOnBackPressedDispatcher().addCallback(this, new BackCallback(true));
        CallNotifier.listener = new CallEndListener(this);
    }

    @Override
    public void onDestroy() {
        // Clears the shared listener set in onCreate, so CallNotifier no longer holds a listener
        // built on this activity.
        if (CallNotifier.listener != null) CallNotifier.listener = null;
        super.onDestroy();
    }
}
