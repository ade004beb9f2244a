/*
 * Drives OperateFacade end to end against the StandInServer that StartCase starts with account u1.
 * Each test reads the Answer a call produced, the parameters the server last received, the
 * activities that were started and the toasts shown. The red dot, bind phone and bind status
 * actions are checked for each code that the server replies in these tests lead to, including a
 * stopped server. Most calls go through StartCase.perform, which drains the main looper until the
 * listener hears a code.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OperateFacadeTest extends StartCase {

    @Test
    public void startAnswersZeroAndKeepsTheAccount() {
        // StartCase has already called startAs in @Before, so started holds that start's result:
        // code 0, with u1 as the current, valid account.
        assertEquals(0, (int) started.code);
        assertEquals("启动成功", started.message);
        assertTrue(OperateFacade.isReady());
        assertEquals("u1", OperateFacade.getCurrent().uid);
        assertTrue(OperateFacade.getCurrent().isValid());
        assertEquals("1.0.0", OperateFacade.getVersion());
    }

    @Test
    public void redDotIsPositiveOnlyWhenTheServerHasOne() throws Exception {
        server.redDot("u1", true);
        // The request must carry the uid and OperateCore's device id, and that id must not be
        // empty. With a red dot the code is 0, and without one it is 1.
        assertEquals(0, (int) perform(OperateAction.RED_DOT, null).code);
        Map<String, String> sent = server.lastParams("game-reddot.html");
        assertEquals("u1", sent.get("uid"));
        assertEquals(OperateCore.getInstance().getDeviceId(), sent.get("device"));
        assertFalse(sent.get("device").isEmpty());

        server.redDot("u1", false);
        assertEquals(1, (int) perform(OperateAction.RED_DOT, null).code);
    }

    @Test
    public void bindPhoneOpensThePageOrAnswersBoundOrError() throws Exception {
        Answer answer = new Answer();
        // Called directly rather than through perform(), because opening the page leaves the
        // listener silent and await() would only run out its rounds.
        OperateFacade.perform(OperateAction.BIND_PHONE, null, answer);
        Intent page = null;
        // Waits up to 100 rounds of idle(), each round being five steps of 20 ms, for the activity
        // start intent.
        for (int i = 0; i < 100 && page == null; i++) {
            idle();
            page = nextStarted();
        }
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());
        // No code is reported while the page is open, and the server was asked for a URL of type
        // SAFE_BIND_PHONE.
        assertNull(answer.code);
        assertEquals("SAFE_BIND_PHONE", server.lastParams("oauth-geturl.html").get("type"));

        server.bindPhone("u1");
        Answer bound = perform(OperateAction.BIND_PHONE, null);
        // Once the server marks u1 as bound, the action answers 2 and opens no page. A session
        // restarted with state "expired" answers 3 and shows the toast asked for here.
        assertEquals(2, (int) bound.code);
        assertNull(nextStarted());

        startAs("expired");
        Answer failed = perform(OperateAction.BIND_PHONE, null);
        assertEquals(3, (int) failed.code);
        assertEquals("登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindPageReportsItsOutcomeToTheCallbackAndRestoresOrientation() throws Exception {
        Answer callback = new Answer();
        OperateFacade.setCallback(callback);
        // perform gets no code while the page opens, so it returns after its rounds. The listener
        // set with setCallback is what receives the final outcome.
        perform(OperateAction.BIND_PHONE, null);
        idle();
        ActivityController<OperateActivity> controller =
                Robolectric.buildActivity(OperateActivity.class, nextStarted()).setup();
        BindPhoneFragment page = (BindPhoneFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        // The page requests portrait while it shows, although the game was started in sensor
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());

        // The fragment's result 2 finishes the activity. Once the activity is destroyed, the
        // callback holds code 0 with the fragment's message, and the requested orientation is back
        // to sensor landscape.
        page.onResult(2, "绑定成功");
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, (int) callback.code);
        assertEquals("绑定成功", callback.message);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
    }

    @Test
    public void bindStatusTellsBoundNotBoundAbnormalAndError() throws Exception {
        assertEquals(0, (int) perform(OperateAction.BIND_STATUS, null).code);
        server.bindPhone("u1");
        assertEquals(2, (int) perform(OperateAction.BIND_STATUS, null).code);

        // Routing the check endpoint to an API reply of 606 turns the status into 6, carrying the
        // server's message. Stopping the server then turns it into 3.
        server.route("oauth-userInfoCheck.html", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(Map<String, String> p, Map<String, String> h) throws Exception {
                return StandInServer.Reply.api(606, "账号异常", new JSONObject());
            }
        });
        Answer abnormal = perform(OperateAction.BIND_STATUS, null);
        assertEquals(6, (int) abnormal.code);
        assertEquals("账号异常", abnormal.message);

        server.stop();
        assertEquals(3, (int) perform(OperateAction.BIND_STATUS, null).code);
    }
}
