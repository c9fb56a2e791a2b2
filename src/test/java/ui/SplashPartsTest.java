/*
 * Checks three splash-screen parts under Robolectric. One is a drawable clipped to a circle that
 * tracks its bounds. The other two are a layout-change listener and a pre-draw listener, each of
 * which calls the owner's dismiss callback only once; dismiss() counts those calls in dismissed.
 */
package ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

import support.SplashScreenHost;

@RunWith(RobolectricTestRunner.class)
public class SplashPartsTest {
    private int dismissed;

    /**
     * Returns Unit.INSTANCE so that this::dismiss fits the Kotlin function type the owners'
     * constructors take.
     */
    private Unit dismiss() { dismissed++; return Unit.INSTANCE; }

    /**
     * NATIVE graphics mode makes the Canvas really paint into the bitmap, so the pixel checks
     * below see drawn colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clipsToACircleThatFollowsTheBounds() {
        ClippedCircleDrawable d = new ClippedCircleDrawable(new ColorDrawable(Color.RED), 20f);
        d.setBounds(0, 0, 100, 100);
        d.setBounds(0, 0, 40, 40);
        RectF r = new RectF();
        d.clipPath.computeBounds(r, true);
        // After the second setBounds the path spans 20 px around the centre (20,20) of the 40x40
        // bounds, so 10 to 30 on each axis; the clip follows the newest bounds, not the first
        // 100x100.
        assertEquals(new RectF(10, 10, 30, 30), r);

        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(bmp));
        assertEquals(Color.RED, bmp.getPixel(20, 20));
        // (2,2) lies outside the circle, so nothing is painted there and the pixel stays fully
        // transparent.
        assertEquals(0, bmp.getPixel(2, 2));
    }

    @Test
    public void layoutListenerDismissesOnceAndPostsThePendingRemoval() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View content = new View(activity), splash = new View(activity);
        root.addView(content);
        root.addView(splash);
        activity.setContentView(root);
        ViewOwner owner = new ViewOwner(this::dismiss);
        // Dismissal must clear this pending action; the splash then leaves its parent only once
        // the main looper runs what was posted.
        owner.pendingAction = new DelayedAction(0);
        LayoutChangeListener listener = new LayoutChangeListener(owner, new SplashViewProvider(new SplashScreenHost(content, splash)));

        // Not attached: nothing happens.
        listener.onLayoutChange(new View(activity), 0, 0, 1, 1, 0, 0, 0, 0);
        assertEquals(0, dismissed);

        content.addOnLayoutChangeListener(listener);
        content.layout(0, 0, 10, 10);
        content.layout(0, 0, 20, 20);
        assertEquals(1, dismissed);
        assertNull(owner.pendingAction);
        assertSame(root, splash.getParent());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(splash.getParent());
        assertSame(root, content.getParent());
    }

    @Test
    public void preDrawListenerDismissesOnceForBothOwnerKinds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        // Type 1 is paired with an ExtendedViewOwner and type 0 with a plain ViewOwner; dismissed
        // is reset so each type is counted on its own.
        for (int type = 0; type < 2; type++) {
            dismissed = 0;
            view.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(type == 1 ? new ExtendedViewOwner(this::dismiss) : new ViewOwner(this::dismiss), view, type));
            // The first pre-draw returns false, which cancels that frame's drawing; the second
            // dispatch only shows that no further dismissal follows.
            assertFalse(view.getViewTreeObserver().dispatchOnPreDraw());
            view.getViewTreeObserver().dispatchOnPreDraw();
            assertEquals(1, dismissed);
        }
    }
}
