/*
 * Tests the result codes of FontLoader.fetchTypeface and the delivery done by TypefaceCallback
 * under Robolectric. FakeFontProvider answers one font row whose result_code comes from the static
 * entryCode, so each fetch sees the outcome the test picked just before it. The second test fills
 * FontLoader.pendingRequests by hand and calls the callback directly.
 */
package font;

import static org.junit.Assert.*;

import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.Typeface;
import android.net.Uri;

import androidx.core.provider.FontRequest;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import support.FontCallbackHandler;

@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {
    static final String AUTH = "fake.fonts", PKG = "fake.fonts.pkg";
    static final byte[] CERT = {1, 2, 3};
    /**
     * Static because Robolectric, not the test, creates the provider instance; the test can steer
     * its answer only through shared state.
     */
    static int entryCode;

    public static class FakeFontProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "file_id", "font_ttc_index", "font_weight", "font_italic", "result_code"});
            c.addRow(new Object[]{1, 1, 0, 400, 0, entryCode});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static int fetch(byte[] cert) {
        FontRequest req = new FontRequest(AUTH, PKG, "name=Test", Collections.singletonList(Collections.singletonList(cert)));
        return FontLoader.fetchTypeface("k", RuntimeEnvironment.getApplication(), req, 0).result;
    }

    @Test
    public void fetchTypefaceMapsCacheAndProviderOutcomes() {
        FontLoader.typefaceCache.evictAll();
        assertEquals(-1, fetch(CERT)); // no provider for the authority

        ProviderInfo pi = new ProviderInfo();
        pi.authority = AUTH;
        pi.packageName = PKG;
        pi.name = FakeFontProvider.class.getName();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PKG;
        pkg.providers = new ProviderInfo[]{pi};
        // The package is signed with CERT, so a request naming CERT passes the certificate check
        // and one naming {9} gets -2.
        pkg.signatures = new Signature[]{new Signature(CERT)};
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        Robolectric.buildContentProvider(FakeFontProvider.class).create(pi);

        assertEquals(-2, fetch(new byte[]{9})); // wrong certificate
        entryCode = 2;
        assertEquals(2, fetch(CERT));
        entryCode = -7;
        // A negative code from the provider comes back as -3 rather than as itself, while 2 above
        // was passed through unchanged.
        assertEquals(-3, fetch(CERT));
        // None of the failed fetches left a typeface cached under "k".
        assertNull(FontLoader.typefaceCache.get("k"));

        FontLoader.typefaceCache.put("k", Typeface.SERIF);
        // A cache hit returns before the request is used, which is why a null FontRequest works
        // here.
        FontResult cached = FontLoader.fetchTypeface("k", RuntimeEnvironment.getApplication(), null, 0);
        assertSame(Typeface.SERIF, cached.typeface);
        // typefaceCache is static, so it is emptied again to keep this entry out of other tests.
        FontLoader.typefaceCache.evictAll();
    }

    @Test
    public void typefaceCallbackDeliversToQueuedConsumersOnce() {
        ArrayList<FontResult> got = new ArrayList<>();
        ArrayList<Consumer<FontResult>> queued = new ArrayList<>();
        queued.add(got::add);
        queued.add(got::add);
        FontLoader.pendingRequests.put("q", queued);
        FontResult r = new FontResult(Typeface.DEFAULT);
        TypefaceCallback cb = new TypefaceCallback(1, "q");
        cb.accept(r);
        cb.accept(r);
        // Two accept calls with two queued consumers add r only twice in total, not four times.
        assertEquals(2, got.size());
        assertSame(r, got.get(1));

        // Kind 0 hands a missing result to the handler as -3.
        FontResult[] handled = new FontResult[1];
        new TypefaceCallback(0, (FontCallbackHandler) res -> handled[0] = res).accept(null);
        assertEquals(-3, handled[0].result);
    }
}
