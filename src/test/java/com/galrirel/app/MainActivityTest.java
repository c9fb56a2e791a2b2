package com.galrirel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsStartPageWithBridges() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        WebView webView = controller.get().webView;
        ShadowWebView shadow = Shadows.shadowOf(webView);
        assertEquals("https://messenger.example/", shadow.getLastLoadedUrl());
        for (String name : new String[] {"GalriRelAndroid", "AndroidBridge", "SecXApp", "SecXNative"}) {
            assertTrue(name, shadow.getJavascriptInterface(name) != null);
        }
    }
}
