package cn.m4399.operate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private static final String RED_DOT_URL = "https://m.gameapi.example/openapiv2/game-reddot.html";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AppContext.set(RuntimeEnvironment.getApplication());
        server = new StandInServer().start().use().redDot("u1", true);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(NetworkRequest.SERVER_PROPERTY);
    }

    @Test
    public void sharedHttpClientGetsTheResponse() throws Exception {
        HttpResponse response = SharedHttpClient.getInstance()
                .execute(new HttpGet(server.baseUrl() + "/openapiv2/game-reddot.html?uid=u1"));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertTrue(EntityUtils.toString(response.getEntity()).contains("\"result\":true"));
    }

    @Test
    public void enqueueGoesToTheServerOfTheProperty() throws Exception {
        Result<JsonResult> result = await(NetworkRequest.create().url(RED_DOT_URL).param("uid", "u1"));
        assertTrue(result.isSuccess());
        assertEquals(200, result.code());
        assertTrue(result.getData().getJson().optBoolean("result"));
        assertEquals("u1", server.lastParams("game-reddot.html").get("uid"));
    }

    @Test
    public void stoppedServerGivesNetworkError() throws Exception {
        server.stop();
        Result<JsonResult> result = await(NetworkRequest.create().url(RED_DOT_URL));
        assertFalse(result.isSuccess());
        assertTrue(result.isNetworkError());
        assertFalse(result.message().isEmpty());
    }

    private static Result<JsonResult> await(NetworkRequest request) throws InterruptedException {
        final List<Result<JsonResult>> results = new ArrayList<>();
        request.enqueue(JsonResult.class, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                results.add(result);
            }
        });
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }
}
