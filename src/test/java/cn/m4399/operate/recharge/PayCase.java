/*
 * Base class for recharge tests. Before each test it starts a StandInServer with u1, clears any
 * recharge left in RechargeManager, and starts the SDK in portrait with a token and a server for
 * u1. After each test it cancels the recharge and stops the server. Subclasses open the pay page
 * through the RECHARGE action, collect what its listener heard as "code message" strings, and wait
 * with until, which advances both real time and the main looper's clock.
 */
package cn.m4399.operate.recharge;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.ActionParams;
import cn.m4399.operate.OperateAction;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.Order;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.StartConfig;
import cn.m4399.operate.StartOptions;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.standin.StandInServer;
import cn.m4399.operate.support.network.NetworkRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The SDK started with account u1 against the stand-in server; what the recharge listener heard.
 */
public abstract class PayCase {
    protected StandInServer server;
    protected Activity game;
    protected final List<String> heard = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        server = new StandInServer().start().use().addUser("u1", "state-u1");
        // RechargeManager comes from getInstance and is shared across tests, so cancelling and
        // resetting it here keeps an earlier flow's order or status out of this one.
        RechargeManager.getInstance().cancelRecharge();
        RechargeManager.getInstance().reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfo user = new UserInfo();
        user.uid = "u1";
        user.name = "玩家一";
        user.state = "state-u1";
        user.token = "t1";
        user.server = "s1";
        OperateFacade.start(game, new StartConfig("测试游戏", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
                (code, message) -> { }, new StartOptions(user));
    }

    @After
    public void stopServer() {
        RechargeManager.getInstance().cancelRecharge();
        server.stop();
        System.clearProperty(NetworkRequest.SERVER_PROPERTY);
    }

    /** Performs a recharge of 6 yuan and shows the pay page. */
    protected RechargeActivity openPayPage() throws Exception {
        OperateFacade.perform(OperateAction.RECHARGE, new ActionParams(new Order(6, "m1", "60元宝")),
                (code, message) -> heard.add(code + " " + message));
        // A one-element array lets the lambda keep the intent it finds, because a lambda cannot
        // assign a local variable.
        Intent[] page = new Intent[1];
        until(() -> (page[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(RechargeActivity.class, page[0]).setup().get();
    }

    /** A pay order made on the stand-in, unpaid. */
    protected String newOrder() {
        // Sends the pay_type 68 order request to the server directly, with no pay page involved,
        // and returns the porder field of the JSON reply.
        return NetworkRequest.create().url("https://pay.payments.example/sdk_pay_notify.php").param("ac", "api")
                .param("uid", "u1").param("pay_money", "6").param("pay_type", "68").execute().json().optString("porder");
    }

    protected static Fragment shown(RechargeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(ResUtil.viewId("m4399_ope_id_fragment_container"));
    }

    /** Runs the main looper for a while (network answers arrive). */
    protected static void idle() throws Exception {
        // The condition first holds on its eleventh call, so idle runs exactly ten rounds, which
        // is 2.5 s of looper time.
        int[] n = {0};
        until(() -> ++n[0] > 10);
    }

    /** Runs the main looper, a quarter second of its clock at a time, until the condition holds. */
    protected static void until(Callable<Boolean> condition) throws Exception {
        // Stops after at most 600 rounds, so a condition that never holds ends after 150 s of
        // looper time instead of hanging. The caller must assert the condition afterwards.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(15);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }
}
