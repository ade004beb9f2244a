/*
 * Exercises the recharge pay page end to end under Robolectric against a local StandInServer.
 * Before each test the server starts with user u1 and the SDK is started as that user. open()
 * performs a RECHARGE through OperateFacade, waits for the RechargeActivity intent the SDK starts,
 * builds that activity and returns its channel page, whose views the tests find by resource name,
 * click and read. Unless a test edits PayRoutes.channels first, the page shows the server's
 * defaults: Alipay rank 1, WeChat rank 2, Youbi rank 3, three cards at rank 9, and one 5-yuan
 * coupon for orders of 30 yuan or more. After each test the RechargeManager singleton is cancelled
 * and reset and the server stopped.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ActionParams;
import cn.m4399.operate.OperateAction;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.Order;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.StartConfig;
import cn.m4399.operate.StartOptions;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.standin.PayRoutes;
import cn.m4399.operate.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayPageTest {
    private StandInServer server;
    private RechargeActivity page;

    @Before
    public void startSdk() throws Exception {
        // The server must be running and pointed at by use() before OperateFacade.start, since
        // use() writes its base URL to operate.server; addUser maps the state to uid u1, and
        // routes such as gbcoupon-conf answer 401 for a state no user owns.
        server = new StandInServer().start().use().addUser("u1", "state-u1");
        UserInfo user = new UserInfo();
        user.uid = "u1";
        user.name = "玩家一";
        // This must equal the state given to addUser, or the signed-in routes answer as if the
        // player were signed out.
        user.state = "state-u1";
        // The callbacks ignore their results; the tests check the screen instead.
        OperateFacade.start(Robolectric.buildActivity(Activity.class).setup().get(), new StartConfig("测试游戏", 0),
                (c, m) -> { }, new StartOptions(user));
    }

    @After
    public void stop() throws Exception {
        idle(); // requests still running end in this test
        // RechargeManager is reached through getInstance(), so it lives across tests; cancelling
        // its recharge and resetting it here hands the next test an idle manager.
        RechargeManager.getInstance().cancelRecharge();
        RechargeManager.getInstance().reset();
        // Stopping the server and clearing operate.server come last, after the looper is drained
        // and the recharge ended.
        server.stop();
        System.clearProperty("operate.server");
    }

    /**
     * Each of the ten rounds sleeps 10 ms and then runs everything queued on the main looper,
     * about 100 ms in all, so answers that background requests post to the main thread still run
     * when they arrive after the first round.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Recharges the money through the facade and shows the pay page it opens. */
    private View open(int money) throws Exception {
        return open(new Order(money, "m1", "元宝"));
    }

    /**
     * The activity start follows the server's answers, so the main looper is drained for up to 30
     * idle() rounds, at least 3 s of sleeps, until Robolectric has recorded a started activity.
     */
    private View open(Order order) throws Exception {
        OperateFacade.perform(OperateAction.RECHARGE, new ActionParams(order), (c, m) -> { });
        Intent intent = null;
        for (int i = 0; i < 30 && intent == null; i++) {
            idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Robolectric only records startActivity, so the RechargeActivity is built and set up from
        // the captured intent here; idle() afterwards lets the page's own requests, such as the
        // coupon button from gbcoupon-conf, fill it.
        page = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
        idle();
        return view();
    }

    private View view() {
        // The page is looked up on every call because its views change: after a card channel is
        // picked, the chip group is no longer found.
        return page.findViewById(ResUtil.viewId("m4399_pay_channel_page"));
    }

    private String text(String id) {
        // The id must name a TextView on the current page; otherwise the lookup or the cast fails
        // and the test errors.
        return ((TextView) view().findViewById(ResUtil.viewId(id))).getText().toString();
    }

    private boolean shown(String id) {
        // GONE and INVISIBLE both count as not shown.
        return view().findViewById(ResUtil.viewId(id)).getVisibility() == View.VISIBLE;
    }

    private ChipGroup chips() {
        return (ChipGroup) view().findViewById(ResUtil.viewId("m4399_pay_chip_group"));
    }

    @Test
    public void rechargeOpensPayPageWithChannelsAmountCouponAndUser() throws Exception {
        // At 50 yuan, coupon C5 (5 off orders from 30) is selected, so the payable is 50 − 5 = 45
        // while the original fee reads 50.
        open(50);
        assertNotNull(page.getSupportFragmentManager().getFragments().get(0));
        ChipGroup group = chips();
        // Two fixed chips, Alipay (rank 1) and WeChat (rank 2), plus the more-channels entry as
        // the last child; Youbi and the rank-9 cards stay behind the entry.
        assertEquals(3, group.getChildCount());
        assertEquals("支付宝", ((TextView) group.getChildAt(0).findViewById(ResUtil.viewId("chip_name"))).getText());
        assertTrue(group.getChildAt(0).isSelected());
        assertEquals("45", text("tv_payable_value"));
        assertEquals("原价：50元", text("tv_origin_fee"));
        assertEquals("元宝", text("m4399_pay_status_order_commodity"));
        // "专属" is C5's label; "领券" is the coupon button name that gbcoupon-conf returns.
        assertEquals("已选1张", text("m4399_pay_coupon_name"));
        assertEquals("专属", text("m4399_ope_coupon_corner_mark"));
        assertEquals("玩家一", text("tv_user_name"));
        assertEquals("领券", text("m4399_pay_coupon_obtain"));
    }

    @Test
    public void couponEntryStyles() throws Exception {
        open(50);
        assertTrue(shown("m4399_ope_coupon_corner_mark"));
        // No coupon: the usable ones are counted in blue, no corner mark.
        view().findViewById(ResUtil.viewId("m4399_pay_coupon_content")).performClick();
        // The dialog's action button leaves the page with no coupon here, so the payable returns
        // to the full 50.
        ShadowDialog.getLatestDialog().findViewById(ResUtil.viewId("m4399_pay_coupon_dialog_action")).performClick();
        assertEquals("1张可用", text("m4399_pay_coupon_name"));
        assertFalse(shown("m4399_ope_coupon_corner_mark"));
        assertEquals(ResUtil.getColor(ResUtil.colorId("m4399_rec_color_blue_33bdfc")),
                ((TextView) view().findViewById(ResUtil.viewId("m4399_pay_coupon_name"))).getCurrentTextColor());
        assertEquals("50", text("tv_payable_value"));
        // Picking it again selects it.
        view().findViewById(ResUtil.viewId("m4399_pay_coupon_content")).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(ResUtil.viewId("m4399_pay_coupon_list"));
        // Item 0 is C5, the only coupon, which brings the payable back to 45.
        shadowOf(list).performItemClick(0);
        assertEquals("已选1张", text("m4399_pay_coupon_name"));
        assertEquals("45", text("tv_payable_value"));
        // Closing the coupon list of the obtain button keeps the best coupon of the channel.
        view().findViewById(ResUtil.viewId("m4399_pay_coupon_obtain")).performClick();
        ShadowDialog.getLatestDialog().findViewById(ResUtil.viewId("m4399_pay_coupon_dialog_action")).performClick();
        idle();
        assertEquals("已选1张", text("m4399_pay_coupon_name"));

        // The page is finished and the recharge cancelled before a second RECHARGE; 10 yuan is
        // under C5's minimum of 30, so no coupon is usable, yet the entry stays clickable with its
        // arrow.
        page.finish();
        RechargeManager.getInstance().cancelRecharge();
        open(10);
        assertEquals("暂无可用代金券", text("m4399_pay_coupon_name"));
        assertTrue(shown("m4399_pay_coupon_arrow"));
        assertTrue(view().findViewById(ResUtil.viewId("m4399_pay_coupon_content")).isEnabled());
    }

    @Test
    public void carrierCardFromMoreChannelsShowsCardPage() throws Exception {
        open(50);
        // The rank list holds two rows, Youbi and the three rank-9 cards grouped as one, so
        // pickMore(1) picks the cards.
        assertEquals(2, pickMore(1).getAdapter().getCount());
        idle();

        // The card channels are 161, 162 and 163; the card page replaces the chip group, and its
        // grid has one cell per card channel.
        assertTrue(RechargeManager.getInstance().getCurrentOrder().getChannelId().startsWith("16"));
        assertNull(view().findViewById(ResUtil.viewId("m4399_pay_chip_group")));
        assertEquals(3, ((GridView) view().findViewById(ResUtil.viewId("m4399_pay_card_grid"))).getAdapter().getCount());
        View confirm = view().findViewById(ResUtil.viewId("m4399_pay_tv_confirm"));
        // Confirm stays disabled until both the serial and the code hold text; clearing either
        // one, here the serial, disables it again.
        assertFalse(confirm.isEnabled());
        assertEquals("50", text("tv_payable_value"));
        EditText serial = view().findViewById(ResUtil.viewId("m4399_pay_card_serial"));
        serial.setText("1234");
        ((EditText) view().findViewById(ResUtil.viewId("m4399_pay_card_code"))).setText("5678");
        assertTrue(confirm.isEnabled());
        serial.setText("");
        assertFalse(confirm.isEnabled());
    }

    @Test
    public void cardAmountThatTakesACouponShowsTheCouponEntry() throws Exception {
        // Ten yuan is under C5's minimum of 30, so after the card group is picked the coupon entry
        // is hidden.
        open(new Order(10, "m1", "元宝", true));
        pickMore(1);
        idle();
        assertFalse(shown("m4399_pay_coupon_entry"));
        GridView amounts = view().findViewById(ResUtil.viewId("m4399_pay_handy_money_grid"));
        // The card amounts are 10, 20, 30, 50 and 100, so position 2 is 30 yuan, which meets the
        // minimum.
        amounts.performItemClick(null, 2, 2); // 30 yuan: the coupon for 30 and more applies
        assertTrue(shown("m4399_pay_coupon_entry"));
    }

    @Test
    public void moreChannelPickedShowsAsChipAfterTheFixedOnes() throws Exception {
        open(50);
        // pickMore(0) picks Youbi, channel "0"; its chip is inserted at index 2, after Alipay and
        // WeChat and before the entry, giving four children, and is selected.
        pickMore(0);
        idle();
        assertEquals("0", RechargeManager.getInstance().getCurrentOrder().getChannelId());
        assertEquals(4, chips().getChildCount());
        assertTrue(chips().getChildAt(2).isSelected());
        assertEquals("游币", ((TextView) chips().getChildAt(2).findViewById(ResUtil.viewId("chip_name"))).getText());
    }

    @Test
    public void cardPickedWhileTheCouponPageStillLoadsShowsTheCardPage() throws Exception {
        open(50);
        pickMore(0); // Youbi: the coupon page asks for its coupon button again
        // The two picks run with no idling between them, so this checks that the card page, picked
        // last, remains after the pending coupon answer arrives.
        pickMore(1); // a card before that answer arrives
        idle();
        assertTrue(RechargeManager.getInstance().getCurrentOrder().getChannelId().startsWith("16"));
        assertNotNull(view().findViewById(ResUtil.viewId("m4399_pay_card_grid")));
    }

    /** Opens the more-channels entry (the chip group's last child) and picks a channel rank. */
    private ListView pickMore(int position) {
        chips().getChildAt(chips().getChildCount() - 1).performClick();
        ListView ranks = (ListView) ShadowDialog.getLatestDialog().findViewById(ResUtil.viewId("m4399_pay_channel_rank_list"));
        shadowOf(ranks).performItemClick(position);
        return ranks;
    }

    @Test
    public void chipSetGroupsAdjacentRanks() throws Exception {
        // The defaults set when the server was made are replaced before open(50), so the
        // pay-config answer carries these five channels, ids and ranks 11/1, 12/1, 21/2, 31/3,
        // 13/1.
        PayRoutes.channels.clear();
        for (String[] c : new String[][]{{"11", "1"}, {"12", "1"}, {"21", "2"}, {"31", "3"}, {"13", "1"}}) {
            PayRoutes.channels.add(PayRoutes.channel(c[0], "c" + c[0], Integer.parseInt(c[1])));
        }
        open(50);
        // Adjacent equal ranks form one chip: [11,12] rank 1, [21] rank 2, [31] rank 3, [13] rank
        // 1, with 13 kept apart from 11 and 12 because 31 lies between. The first two groups are
        // fixed chips and the rest more chips, ranks 3 then 1; with 11 chosen, the display list is
        // the fixed list itself and index 0 is selected.
        PayCouponInflater.ChipSet set = new PayCouponInflater().new ChipSet("11");
        assertEquals(2, set.fixedChips.size());
        assertTrue(set.fixedChips.get(0).containsLeaf("12"));
        assertEquals(2, set.fixedChips.get(1).rank);
        assertEquals(Arrays.asList(3, 1), Arrays.asList(set.moreChips.get(0).rank, set.moreChips.get(1).rank));
        assertSame(set.fixedChips, set.getDisplayChips());
        assertEquals(0, set.selectedIndex);

        // Channel 13 sits in the second more chip, so the display list becomes the two fixed chips
        // plus that chip at index 2, which is selected.
        set = new PayCouponInflater().new ChipSet("13");
        assertEquals(3, set.getDisplayChips().size());
        assertSame(set.moreChips.get(1), set.getDisplayChips().get(2));
        assertEquals(2, set.selectedIndex);
    }

    @Test
    public void chipGroupNeverSelectsTheEntryAndKeepsMaxChildren() throws Exception {
        open(50);
        ChipGroup group = chips();
        final List<Integer> clicks = new ArrayList<>();
        // The listener records every clicked index, the entry's included.
        group.setItemClickListener((parent, v, index) -> clicks.add(index));
        List<ChipItem> items = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            items.add(new ChipItem() {
                @Override
                protected void bindView(View chipRoot) {
                }
            });
        }
        // Two chips with index 1 selected and at most four children; the entry follows them at
        // index 2.
        group.setChips(items.subList(0, 2), 1, 4);
        // Clicking the entry reports index 2 to the listener but leaves the selection on chip 1.
        group.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), clicks);
        assertFalse(group.getChildAt(2).isSelected());
        assertTrue(group.getChildAt(1).isSelected());

        // A third chip goes before the entry, at index 2, and is selected, giving four children.
        group.addChip(items.get(2));
        assertEquals(4, group.getChildCount());
        assertTrue(group.getChildAt(2).isSelected());
        // Item 0 is already in the group, which is also at its four-child maximum; the count stays
        // 4, the selection stays on index 2 and the entry stays last.
        group.addChip(items.get(0));
        assertEquals(4, group.getChildCount());
        assertTrue(group.getChildAt(2).isSelected());
        assertEquals(ResUtil.viewId("m4399_pay_chip_select_entry"), group.getChildAt(3).getId());

        group.setChips(items, 0, 6); // the fourth chip is inserted before the entry
        // Clicks on index 3 (the fourth chip) and index 4 (the entry) append 3 and 4 after the
        // earlier 2.
        group.getChildAt(3).performClick();
        group.getChildAt(4).performClick();
        assertEquals(Arrays.asList(2, 3, 4), clicks);
    }
}
