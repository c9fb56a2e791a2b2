/*
 * Checks that the chat API client posts to the stub server only when a session cookie is set in
 * the WebView CookieManager, and that it parses the JSON reply. setUp starts the stub, clears its
 * state and adds one chat. Each test therefore sees exactly one chat and an empty request log.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        server.addChat("15551234", "Ana", false);
    }

    @Test
    public void chatListComesFromServerWithSessionCookie() {
        // The cookie is stored for the site root in the same CookieManager the WebView uses, which
        // is where the client reads it.
        CookieManager.getInstance().setCookie("https://messenger.example/", server.cookie());
        JSONObject result = ApiClient.postChatApi(RuntimeEnvironment.getApplication(), "list_chats", Collections.emptyMap());
        assertEquals(1, result.optInt("ok"));
        assertEquals("Ana", result.optJSONArray("chats").optJSONObject(0).optString("name"));
    }

    @Test
    public void noRequestWithoutSessionCookie() {
        CookieManager.getInstance().removeAllCookies(null);
        // With no cookie the call returns null and the server log stays empty. This shows the
        // request was skipped, not sent without a session.
        assertNull(ApiClient.postChatApi(RuntimeEnvironment.getApplication(), "list_chats", Collections.emptyMap()));
        assertEquals(0, server.requests().size());
    }
}
