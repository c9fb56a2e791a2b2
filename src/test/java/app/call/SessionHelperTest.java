/*
 * Checks that the session token hash comes only from the auth cookie in the CookieManager. It is
 * null with no cookies or only unrelated ones, and the SHA-256 hex digest of the cookie value once
 * that cookie is set.
 */
package app.call;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionHelperTest {
    @Test
    public void sessionTokenHashIsSha256OfAuthCookieOnly() {
        CookieManager cm = CookieManager.getInstance();
        // CookieManager is shared process state. It is cleared at both ends so this test starts
        // without cookies and leaves none behind.
        cm.removeAllCookies(null);
        assertNull(SessionHelper.sessionTokenHash());
        // An unrelated cookie on the same site must not count as a session.
        cm.setCookie("https://messenger.example/", "other=1");
        assertNull(SessionHelper.sessionTokenHash());
        cm.setCookie("https://messenger.example/", "secchat_auth=abc");
        // SHA-256("abc")
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SessionHelper.sessionTokenHash());
        cm.removeAllCookies(null);
    }
}
