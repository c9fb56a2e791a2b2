/*
 * Turns a font request into a FontResult, which holds either a Typeface or a status code, and
 * keeps state shared with TypefaceCallback. fetchTypeface first tries the cached Typeface for the
 * key. Otherwise it fetches font data through FontsContractCompat and folds the provider and
 * per-font codes into one code. It builds and caches a Typeface only when that code is 0. The lock
 * and pendingRequests map let TypefaceCallback take a key's waiting consumers under the lock and
 * give one result to each.
 */
package font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;


public abstract class FontLoader {
    /**
     * Holds at most 16 typefaces keyed by the caller's cacheKey, and a hit skips the provider
     * query entirely.
     */
    public static final LruCache typefaceCache = new LruCache(16);
    public static final ThreadPoolExecutor executor;
    public static final Object lock;
    public static final SimpleArrayMap pendingRequests;

    static {
        FontThreadFactory threadFactory = new FontThreadFactory();
        threadFactory.threadName = "fonts-androidx";
        threadFactory.priority = 10;
        // With no core threads, one worker at most and an unbounded queue, queued tasks run one at
        // a time, and the idle worker exits after 10000 ms.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                0, 1, 10000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), threadFactory
        );
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        executor = threadPoolExecutor;
        lock = new Object();
        pendingRequests = new SimpleArrayMap();
    }

    public static FontResult fetchTypeface(String cacheKey, Context context, FontRequest fontRequest, int style) {
        FontInfo[] fonts;
        FontFamilyResult familyResult;
        LruCache cache = typefaceCache;
        Typeface typeface = (Typeface) cache.get(cacheKey);
        if (typeface != null) {
            return new FontResult(typeface);
        }
        try {
            familyResult = FontsContractCompat.fetchFonts(context, null, fontRequest);
            fonts = familyResult.getFonts();
        } catch (PackageManager.NameNotFoundException ex) {
            // A missing provider package maps to -1 before any status is read.
            return new FontResult(-1);
        }
        // Status 0 with no entries yields 1; otherwise the first non-zero entry code decides
        int statusCode = familyResult.getStatusCode();
        // Trace: status 0 with entry codes [0, 3] gives 3, [0, -5] gives -3, and [0, 0] runs off
        // the end and gives 0. Status 1 gives -2, and any other non-zero status gives -3.
        int result = 1;
        if (statusCode != 0) {
            if (statusCode == 1) {
                result = -2;
            } else {
                result = -3;
            }
        } else if (fonts != null && fonts.length != 0) {
            int length = fonts.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    result = 0;
                    break;
                }
                int entryCode = fonts[index].getResultCode();
                if (entryCode != 0) {
                    if (entryCode < 0) {
                        result = -3;
                        break;
                    }
                    result = entryCode;
                    break;
                }
                index++;
            }
        }
        if (result != 0) {
            return new FontResult(result);
        }
        Typeface created = TypefaceCompat.createFromFontInfo(context, null, fonts, style);
        // A null typeface from TypefaceCompat is reported as -3, and nothing is cached.
        if (created == null) {
            return new FontResult(-3);
        }
        cache.put(cacheKey, created);
        return new FontResult(created);
    }
}
