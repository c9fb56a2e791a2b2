/*
 * Checks the activity-result pieces under Robolectric: parcel round trips of results and
 * intent-sender requests, a launcher that forwards to a recording registry only once its key has a
 * request code, a lifecycle observer that hands held results to a callback while started, and the
 * request code generator. No real activity is involved. Each test builds its own RecordingRegistry
 * and writes the registry's maps directly. The state under test is therefore the registry's
 * requestCodes, launchedKeys, callbacks and pending-result maps.
 */
package activityresult;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.*;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultTest {
    /**
     * Records each launch as "code:input" instead of starting anything. It throws on the input
     * "boom" so a test can check what a failed launch leaves behind.
     */
    static class RecordingRegistry extends ResultRegistry {
        final List<Object> launched = new ArrayList<>();
        @Override public void onLaunch(int requestCode, ActivityResultContract contract, Object input) {
            if ("boom".equals(input)) throw new IllegalArgumentException();
            launched.add(requestCode + ":" + input);
        }
    }

    /**
     * Writes the object into a fresh Parcel, rewinds to position 0 and rebuilds it with the
     * creator. Without the rewind, the read would start after the written data. The cast is
     * unchecked, so the caller's target type must match the creator.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(Parcelable p, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return (T) creator.createFromParcel(parcel);
    }

    @Test
    public void resultsAndRequestsSurviveParcelAndPrintTheirCode() throws Exception {
        ActivityResult full = roundTrip(new ActivityResult(new Intent("act").putExtra("x", 7), 5), ActivityResult.CREATOR);
        assertEquals(5, full.resultCode);
        assertEquals(7, full.data.getIntExtra("x", 0));
        assertTrue(full.toString().contains("resultCode=5"));
        // A null Intent must come back as null, and RESULT_OK is printed by its name rather than
        // its number.
        ActivityResult empty = roundTrip(new ActivityResult(null, Activity.RESULT_OK), ActivityResult.CREATOR);
        assertNull(empty.data);
        assertTrue(empty.toString().contains("resultCode=RESULT_OK"));

        // IntentSender has no public constructor, so one is built by reflection around a fresh
        // Binder. The equality check below relies on the sender surviving the parcel.
        IntentSender sender = IntentSender.class.getConstructor(IBinder.class).newInstance(new Binder());
        IntentSenderRequest req = roundTrip(new IntentSenderRequest(sender, null, 3, 1), IntentSenderRequest.CREATOR);
        assertEquals(sender, req.intentSender);
        assertNull(req.fillInIntent);
        assertEquals(3, req.flagsMask);
        assertEquals(1, req.flagsValues);
        // The second request swaps which of the sender and the fill-in Intent is null, so each
        // nullable field is checked both set and unset.
        req = roundTrip(new IntentSenderRequest(null, new Intent("fill"), 0, 0), IntentSenderRequest.CREATOR);
        assertNull(req.intentSender);
        assertEquals("fill", req.fillInIntent.getAction());
    }

    @Test
    public void launcherLaunchesUnderKeyOnlyWhenRegistered() {
        RecordingRegistry reg = new RecordingRegistry();
        ActivityResultLauncherImpl launcher = new ActivityResultLauncherImpl(reg, "k", new StartActivityForResult(), 0);
        // Before the key has a request code, launching must fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> launcher.launch("in", null));
        // 70000 is above 65535, the floor that the generator test below requires.
        reg.requestCodes.put("k", 70000);
        launcher.launch("in", null);
        assertEquals("70000:in", reg.launched.get(0));
        // remove returns true only if the launch marked the key as launched. Removing it also
        // clears the mark, so the failing launch below starts clean.
        assertTrue(reg.launchedKeys.remove("k"));
        // A launch that throws leaves no launched mark.
        assertThrows(IllegalArgumentException.class, () -> launcher.launch("boom", null));
        assertFalse(reg.launchedKeys.contains("k"));
        // Unregistering must drop the key's request code from the registry.
        launcher.unregister();
        assertFalse(reg.requestCodes.containsKey("k"));
    }

    @Test
    public void observerDeliversHeldResultsOnceWhileStarted() {
        RecordingRegistry reg = new RecordingRegistry();
        reg.requestCodes.put("k", 70000);
        // A parsed result and a raw parcelable result are both held under the key before the
        // observer is added. The first ON_START must deliver both, the parsed one first.
        reg.parsedPendingResults.put("k", "held");
        reg.pendingResults.putParcelable("k", new ActivityResult(new Intent("back"), Activity.RESULT_OK));
        List<Object> got = new ArrayList<>();
        // createUnsafe skips the main-thread checks, so the test thread can drive the lifecycle
        // directly, with an owner that supplies no lifecycle.
        LifecycleRegistry lc = LifecycleRegistry.createUnsafe(() -> null);
        lc.addObserver(new ActivityResultObserver(reg, "k", got::add, new StartActivityForResult()));

        lc.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertEquals("held", got.get(0));
        assertEquals("back", ((androidx.activity.result.ActivityResult) got.get(1)).getData().getAction());
        assertTrue(reg.callbacks.containsKey("k"));
        // Stopping removes the callback but keeps the request code, so the key stays registered
        // while stopped.
        lc.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertFalse(reg.callbacks.containsKey("k"));
        assertTrue(reg.requestCodes.containsKey("k"));
        // Restarting delivers nothing new: got stays at two, so the held results were used up by
        // the first delivery.
        lc.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertEquals(2, got.size());
        // Only ON_DESTROY removes the key's request code.
        lc.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        assertFalse(reg.requestCodes.containsKey("k"));
    }

    @Test
    public void requestCodesStayAboveTheFragmentRange() {
        // Each of 2000 draws from the shared generator must be at least 65536, that is, outside
        // the 16-bit range.
        for (int i = 0; i < 2000; i++) {
            assertTrue((Integer) RequestCodeGenerator.instance.invoke() >= 65536);
        }
    }
}
