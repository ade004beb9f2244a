/*
 * Checks that the shared HTTP client can reach the StandInServer. Each test starts a server with a
 * red dot set for u1 and calls use() on it. Afterwards it stops the server and clears the
 * NetworkRequest server property, so the next test starts without either.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.standin.StandInServer;
import cn.m4399.operate.support.network.NetworkRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AppContext.set(RuntimeEnvironment.getApplication());
        server = new StandInServer().start().use().redDot("u1", true);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property after stop() keeps a value set during this test from reaching
        // later tests run in the same JVM.
        System.clearProperty(NetworkRequest.SERVER_PROPERTY);
    }

    @Test
    public void sharedHttpClientGetsTheResponse() throws Exception {
        HttpResponse response = SharedHttpClient.getInstance()
                .execute(new HttpGet(server.baseUrl() + "/openapiv2/game-reddot.html?uid=u1"));
        // Expects status 200 and a body holding result true, which matches the redDot("u1", true)
        // set in setUp.
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertTrue(EntityUtils.toString(response.getEntity()).contains("\"result\":true"));
    }
}
