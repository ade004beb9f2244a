/*
 * Shared setup for the facade tests. Before each test it starts a StandInServer with user u1 and
 * state state-u1, builds a Robolectric activity and starts the SDK from it. After each test it
 * stops the server and clears the server property. perform and Answer.await turn the listener's
 * asynchronous answer into a blocking call by sleeping and draining the main looper until a code
 * arrives or the rounds run out.
 */
package cn.m4399.operate;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.standin.StandInServer;
import cn.m4399.operate.support.network.NetworkRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A game activity that started the SDK with account u1 against the stand-in server.
 */
abstract class StartCase {
    StandInServer server;
    Activity game;
    /**
     * Receives the result of every start, including later startAs calls made from a test.
     */
    final Answer started = new Answer();

    @Before
    public void startSdk() throws Exception {
        server = new StandInServer().start().use().addUser("u1", "state-u1");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        startAs("state-u1");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(NetworkRequest.SERVER_PROPERTY);
    }

    /**
     * Tests call this again with another state, such as "expired", to check how actions answer for
     * that session.
     */
    void startAs(String state) {
        UserInfo user = new UserInfo();
        user.uid = "u1";
        user.name = "玩家一";
        user.state = state;
        user.accessToken = "at-u1";
        OperateFacade.start(game, new StartConfig("测试游戏", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
                started, new StartOptions(user));
    }

    Answer perform(OperateAction action, ActionParams params) throws InterruptedException {
        Answer answer = new Answer();
        OperateFacade.perform(action, params, answer);
        return answer.await();
    }

    /**
     * Each of the five rounds gives background work 20 ms, then runs whatever it posted to the
     * main looper.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A listener keeping what it heard. */
    static class Answer implements OpeResultListener {
        Integer code;
        String message;

        @Override
        public void onResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Gives up after 200 rounds of 20 ms, so a listener that never hears anything leaves code
         * null instead of blocking the test.
         */
        Answer await() throws InterruptedException {
            for (int i = 0; i < 200 && code == null; i++) {
                Thread.sleep(20);
                shadowOf(getMainLooper()).idle();
            }
            return this;
        }
    }
}
