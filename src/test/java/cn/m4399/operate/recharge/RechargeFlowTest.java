/*
 * Tests RechargeManager directly: validation, config, order creation, channel and coupon choice,
 * reaching the pay page, cancel and finish. Each test starts a StandInServer and the SDK for u1.
 * Afterwards the manager is cancelled and reset and the operate.server property is cleared. code()
 * runs one recharge until the listener hears a result or the status reaches STATUS_PROCESSING,
 * notes the chosen channel and cancels, so one test can try many orders in turn. Tests edit
 * PayRoutes' static fields to change the server's channels, coupons and reply codes.
 */
package cn.m4399.operate.recharge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.ActionParams;
import cn.m4399.operate.OperateAction;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.Order;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.StartConfig;
import cn.m4399.operate.StartOptions;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.standin.PayRoutes;
import cn.m4399.operate.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RechargeFlowTest {
    /**
     * The status these tests treat as the pay page being open; code() returns it when the flow
     * reached the page without a result being heard.
     */
    private static final int PAGE = RechargeManager.STATUS_PROCESSING;
    private final RechargeManager manager = RechargeManager.getInstance();
    /**
     * Each entry is {code, message} as the listener received them.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final OperateCore.OnRechargeFinishedListener listener = new OperateCore.OnRechargeFinishedListener() {
        @Override
        public void onRechargeFinished(boolean success, int code, String message) {
            results.add(new Object[]{code, message});
        }
    };
    private StandInServer server;
    private Activity game;
    private String channel;

    @Before
    public void startSdk() throws Exception {
        server = new StandInServer().start().use();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        startAs("state-u1");
    }

    @After
    public void stop() {
        // Cancel comes before reset, so a flow that reached the page does not carry its order or
        // status into the next test.
        manager.cancelRecharge();
        manager.reset();
        server.stop();
        System.clearProperty("operate.server");
    }

    private void startAs(String state) {
        UserInfo user = new UserInfo();
        user.uid = "u1";
        user.name = "玩家一";
        user.state = state;
        // Orientation 0 and an empty start listener. The state is what tests vary, and an empty
        // state makes a recharge answer 7.
        OperateFacade.start(game, new StartConfig("测试游戏", 0), (c, m) -> { },
                new StartOptions(user));
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        // One round: 10 ms for background threads, then the tasks posted to the main looper run.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs a recharge until it ends (its code) or opens the pay page (PAGE), then cancels it. */
    private int code(Activity from, Order order) throws InterruptedException {
        results.clear();
        manager.recharge(from, order, listener);
        // Up to 300 rounds; the loop stops at the first heard result or once the status reaches
        // PAGE.
        for (int i = 0; i < 300 && results.isEmpty() && manager.getRechargeStatus().code != PAGE; i++) {
            idle();
        }
        // A heard result takes precedence. With nothing heard, the status is returned, which may
        // be PAGE or whatever state the flow stopped in.
        int code = results.isEmpty() ? manager.getRechargeStatus().code : (int) results.get(0)[0];
        // The channel is read before cancelRecharge, because cancelling clears the current order.
        channel = manager.getCurrentOrder() == null ? null : manager.getCurrentOrder().getChannelId();
        // Cancelling lets the next code() call start; a second recharge while a flow is open is
        // refused with code 5.
        manager.cancelRecharge();
        return code;
    }

    /** Runs a recharge until it opens the pay page. */
    private void toPage(Order order) throws InterruptedException {
        manager.recharge(game, order, listener);
        // Unlike code(), this does not cancel, so the caller can keep working with the open flow.
        for (int i = 0; i < 300 && manager.getRechargeStatus().code != PAGE; i++) {
            idle();
        }
    }

    private int code(Order order) throws InterruptedException {
        return code(game, order);
    }

    private String message() {
        return (String) results.get(0)[1];
    }

    /**
     * Builds marks and extras exactly at their length limits or one character past them.
     */
    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void performOpensThePayPageWithChannelAndCoupon() throws Exception {
        final List<Integer> answers = new ArrayList<>();
        OperateFacade.perform(OperateAction.RECHARGE, new ActionParams(new Order(30, "m1", "元宝礼包")),
                (c, m) -> answers.add(c));
        Intent page = null;
        for (int i = 0; i < 300 && page == null; i++) {
            idle();
            page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The page opens without the listener hearing anything. Channel 68 and coupon C5 are
        // chosen, 30 becomes payable as 25, and the balance reads 100.
        assertEquals(RechargeActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(answers.isEmpty());
        assertEquals(PAGE, manager.getRechargeStatus().code);
        assertEquals("68", manager.getCurrentOrder().getChannelId());
        assertEquals("C5", manager.getCurrentOrder().getCouponCode());
        assertEquals(25, manager.getCurrentOrder().getPayable());
        assertEquals("m1", server.lastParams("pay-order.html").get("mark"));
        assertEquals(100, manager.getBalance(), 0);
    }

    @Test
    public void validatorAnswersItsCodes() throws Exception {
        // A mark longer than Order.MARK_MAX_LENGTH, or one containing a space, fails with 5; the
        // message is the format string filled with the offending character.
        assertEquals(5, code(new Order(30, repeat('a', Order.MARK_MAX_LENGTH + 1), "")));
        assertEquals(5, code(new Order(30, "a b", "")));
        assertEquals(ResUtil.format(ResUtil.stringId("m4399_pay_error_mark_contains_illegal_char"), ' '), message());
        // These boundary orders reach the page: amount 1 with a mark of exactly the maximum length
        // and a 32-character extra, and amount 50000 with a null extra. Amounts 0 and 50001 and a
        // 33-character extra fail with 5.
        assertEquals(PAGE, code(new Order(1, repeat('a', Order.MARK_MAX_LENGTH), repeat('x', 32))));
        assertEquals(PAGE, code(new Order(50000, "m", null)));
        assertEquals(5, code(new Order(0, "m", "")));
        assertEquals(5, code(new Order(50001, "m", "")));
        assertEquals(ResUtil.getString(ResUtil.stringId("m4399_pay_error_money_exceed_limit")), message());
        assertEquals(5, code(new Order(30, "m", repeat('x', 33))));

        // A recharge started from an activity that has already been finished is refused with 5.
        Activity closed = Robolectric.buildActivity(Activity.class).setup().get();
        closed.finish();
        assertEquals(5, code(closed, new Order(30, "m", "")));

        // An empty state answers 7. After the state is restored, ready is set to false through
        // reflection to reach the not-inited message, and it is set back to true so the checks
        // that follow can pass.
        startAs("");
        assertEquals(7, code(new Order(30, "m", "")));
        startAs("state-u1");
        Field ready = OperateCore.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.set(OperateCore.getInstance(), false);
        assertEquals(5, code(new Order(30, "m", "")));
        assertEquals(ResUtil.getString(ResUtil.stringId("m4399_login_error_not_inited")), message());
        ready.set(OperateCore.getInstance(), true);

        // Emptying PayRoutes.channels and resetting the manager makes the next recharge fail with
        // 5 and the pay config error message.
        PayRoutes.channels.clear();
        manager.reset();
        assertEquals(5, code(new Order(30, "m", "")));
        assertEquals(ResUtil.getString(ResUtil.stringId("m4399_ope_init_pay_config_error")), message());
    }

    @Test
    public void repeatCallNullCallbackAndCancel() throws Exception {
        Order order = new Order(30, "m", "");
        // A null listener is accepted: the flow runs, and nothing reaches results.
        manager.recharge(game, order, null);
        idle();
        assertTrue(results.isEmpty());
        toPage(order);
        // A second recharge while the page is open is refused at once with 5 and the repeat-call
        // message, and the running flow keeps its PAGE status.
        manager.recharge(game, order, listener);
        assertEquals(5, results.get(0)[0]);
        assertEquals(ResUtil.getString(ResUtil.stringId("m4399_pay_error_repeat_call")), message());
        assertEquals(PAGE, manager.getRechargeStatus().code);

        // Cancelling tells the listener 1, sets the status to 9 and drops the current order.
        manager.cancelRecharge();
        assertEquals(1, results.get(1)[0]);
        assertEquals(9, manager.getRechargeStatus().code);
        assertNull(manager.getCurrentOrder());
    }

    @Test
    public void serverFailuresEndTheFlow() throws Exception {
        // A config reply with HTTP 500 ends the flow with 5 and the config failure text. An order
        // reply with API code 606 reaches the listener as that same code and message.
        PayRoutes.configCode = 500;
        assertEquals(5, code(new Order(30, "m", "")));
        assertEquals("支付配置加载失败", message());

        PayRoutes.configCode = 200;
        PayRoutes.orderCode = 606;
        PayRoutes.orderMessage = "登录已过期";
        assertEquals(606, code(new Order(30, "m", "")));
        assertEquals("登录已过期", message());
    }

    @Test
    public void channelIsThePreferenceOrTheFirstSupported() throws Exception {
        // A saved preference is used when the order can use it, so 77 and then 161 are chosen for
        // 30. For 15, 161 is not chosen and 68 is used instead. Removing the first three channels
        // leaves no available channel for 15, so the flow ends with 5.
        ChannelPrefs.save("77");
        assertEquals(PAGE, code(new Order(30, "m", "")));
        assertEquals("77", channel);
        ChannelPrefs.save("161");
        assertEquals(PAGE, code(new Order(30, "m", "")));
        assertEquals("161", channel);
        assertEquals(PAGE, code(new Order(15, "m", "")));
        assertEquals("68", channel);

        PayRoutes.channels.subList(0, 3).clear();
        manager.reset();
        assertEquals(5, code(new Order(15, "m", "")));
        assertEquals(ResUtil.getString(ResUtil.stringId("m4399_pay_error_no_available_channel")), message());
    }

    @Test
    public void bestCouponIsLargestThenBestRatioThenEarliest() throws Exception {
        // With these five coupons an order of 30 gets r3, not big or small, and channel 0 gets an
        // empty code. After the amount is raised to 60, channel 68 gets big.
        List<JSONObject> coupons = PayRoutes.coupons;
        coupons.clear();
        coupons.add(PayRoutes.coupon("big", 10, 50, 100));
        coupons.add(PayRoutes.coupon("small", 2, 0, 50));
        coupons.add(PayRoutes.coupon("r1", 5, 30, 100));
        coupons.add(PayRoutes.coupon("r2", 5, 10, 200));
        coupons.add(PayRoutes.coupon("r3", 5, 10, 150));
        toPage(new Order(30, "m", ""));
        assertEquals("r3", manager.getCurrentOrder().getCouponCode());
        assertEquals("", manager.getBestCouponCode("0"));
        manager.getCurrentOrder().setAmount(60);
        assertEquals("big", manager.getBestCouponCode("68"));
    }

    @Test
    public void finishWithCodeAndBrokenState() throws Exception {
        toPage(new Order(30, "m", ""));
        FragmentActivity page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A fresh FragmentActivity is not broken while a flow is open. finishWithCode then reports
        // 3 with the given string's text and finishes the page.
        assertFalse(manager.checkStateBroken(page));
        int text = ResUtil.stringId("m4399_pay_error_money_exceed_limit");
        manager.finishWithCode(page, text);
        assertEquals(3, results.get(0)[0]);
        assertEquals(ResUtil.getString(text), message());
        assertTrue(page.isFinishing());

        // After reset no flow is open, so the same check reports broken, sets status 5 and
        // finishes the page.
        manager.reset();
        page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(manager.checkStateBroken(page));
        assertEquals(5, manager.getRechargeStatus().code);
        assertTrue(page.isFinishing());
    }
}
