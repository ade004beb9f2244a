/*
 * Follows a recharge past the pay page. Confirming a channel submits the order, and the server's
 * queued answers decide whether an inquiry, a status page, an AgaDialog or an OrderCaptcha
 * follows. The tests check what the game's listener hears and that it hears once, the order
 * signature, the saved history, and the texts of both inquiry kinds. confirm and click advance the
 * looper after each step, because each step waits on a network reply.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.HashUtil;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.aga.anti.AgaDialog;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.inquire.InquiryRuleFactory;
import cn.m4399.operate.recharge.inquire.InquiryTask;
import cn.m4399.operate.recharge.inquire.MiniStatInquiry;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.standin.PayRoutes;
import cn.m4399.operate.support.network.NetworkRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostFlowTest extends PayCase {

    @Test
    public void paidOrderEndsInSuccessReportedOnce() throws Exception {
        PayRoutes.channels.remove(0); // WeChat (77, with an inquiry rule) first
        RechargeActivity pay = confirm(openPayPage());
        assertTrue(shown(pay) instanceof InquiryFragment);
        String porder = server.lastOrder();
        // The expected sign is the md5 of the concatenated fields, with the name passed through
        // StringUtils.encode, cut to characters 8 to 23.
        String sign = HashUtil.md5("100177" + "6" + "m1" + "u1" + StringUtils.encode("玩家一") + "t1").substring(8, 24);
        assertEquals(sign, server.lastParams("sdk_pay_notify.php").get("sdk_sign"));

        server.markPaid(porder);
        until(() -> shown(pay) instanceof PayStatusFragment);
        assertEquals(0, RechargeManager.getInstance().getRechargeStatus().code);
        // Two back presses leave the status page and then the activity, and the listener must
        // still hold a single success entry.
        pay.onBackPressed();
        pay.onBackPressed();
        assertEquals(Arrays.asList("0 充值成功"), heard);
        assertTrue(pay.isFinishing());

        // The history page is shown even though the activity is finishing. The saved history's
        // first order is the one just paid, and the list shows exactly one row.
        pay.showFragment(new HistoryFragment(), false);
        until(() -> shown(pay) instanceof HistoryFragment);
        ListView list = pay.findViewById(ResUtil.viewId("m4399_pay_history_list"));
        assertEquals(porder, RechargeManager.getInstance().getOrderHistory().getOrders().get(0).payId);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void submissionAnswers() throws Exception {
        // queueStat sets the server's next submission answer, and each answer leads to its own
        // code, heard in order.
        server.queueStat("bz_success");
        RechargeActivity pay = confirm(openPayPage());
        assertTrue(shown(pay) instanceof PayStatusFragment);
        pay.onBackPressed();
        server.queueStat("mark_repeat");
        confirm(openPayPage()).onBackPressed();
        assertEquals(Arrays.asList("41 订单已提交，请等待到账", "3 订单号重复"), heard);

        server.queueStat("idcard_none");
        pay = confirm(openPayPage());
        Dialog aga = ShadowDialog.getLatestDialog();
        assertTrue(aga instanceof AgaDialog);
        // The status already reads 256 while the AgaDialog shows, before any button is pressed,
        // and 256 is the code heard after the positive button.
        assertEquals(256, RechargeManager.getInstance().getRechargeStatus().code);
        NetworkRequest.create().url(server.baseUrl() + "/aga_page.html?uid=u1").execute();
        click(aga, "m4399_id_tv_positive");
        until(() -> !aga.isShowing());
        assertEquals("256 未通过实名认证，充值失败", heard.get(2));
        assertTrue(pay.isFinishing());

        server.queueStat("request_unusual");
        pay = confirm(openPayPage());
        // The negative button on the captcha ends the flow with code 1, and the activity finishes
        // without the order being submitted.
        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_negative");
        assertEquals("1 已取消验证，订单未提交", heard.get(3));
        assertTrue(pay.isFinishing());

        server.queueStat("request_unusual");
        RechargeActivity resent = confirm(openPayPage());
        Dialog captcha = ShadowDialog.getLatestDialog();
        assertTrue(captcha instanceof OrderCaptcha);
        // The captcha dialog first requests its image with ac=captcha. The test waits for that
        // request and then idles before typing server.captcha() into the field.
        until(() -> server.lastParams("sdk_pay_notify.php").get("ac").equals("captcha"));
        idle(); // the image arrives
        ((TextView) captcha.findViewById(ResUtil.viewId("m4399_pay_captcha_edt"))).setText(server.captcha());
        click(captcha, "m4399_id_tv_positive");
        until(() -> server.lastOrder() != null);
        server.markPaid(server.lastOrder()); // Alipay (68) has no rule: MiniStatInquiry
        until(() -> shown(resent) instanceof PayStatusFragment);
        assertEquals(0, RechargeManager.getInstance().getRechargeStatus().code);
    }

    @Test
    public void inquiryFallsBackToTheRuleAndMiniStatReadsItsTexts() throws Exception {
        List<Result<Void>> fallback = new ArrayList<>();
        // This task polls an order that is never paid, so it ends with rule 39's timeout answer,
        // code 1.
        new InquiryTask(2, "https://pay.payments.example/inquiry.php?porder=" + newOrder(),
                InquiryRuleFactory.createRule("39"), fallback::add).poll();
        String[] orders = {newOrder(), newOrder(), newOrder()};
        server.markPaid(orders[1]);
        server.markCancelled(orders[2]);
        List<String> texts = new ArrayList<>();
        for (String porder : orders) {
            // Each MiniStatInquiry reads one state: unpaid gives 2, paid gives 0 and cancelled
            // gives 1. The texts may arrive in any order, which is why containsAll is used.
            new MiniStatInquiry(2, porder, r -> texts.add(text(r))).poll();
        }
        // Four results in all: one from the fallback task and three from the mini stat inquiries.
        until(() -> fallback.size() + texts.size() == 4);
        assertEquals("1 查询超时，请稍后在充值记录中查看结果", text(fallback.get(0)));
        assertTrue(texts.containsAll(Arrays.asList("2 充值处理中，请稍后查看结果", "0 充值成功", "1 充值已取消")));
    }

    private static String text(Result<?> r) {
        return r.code() + " " + r.message();
    }

    private static RechargeActivity confirm(RechargeActivity pay) throws Exception {
        pay.findViewById(ResUtil.viewId("m4399_pay_tv_confirm")).performClick();
        // The wait ends when the shown fragment is no longer the ChannelFragment, or when an
        // OrderCaptcha or AgaDialog is showing over the channel page.
        until(() -> !(shown(pay) instanceof cn.m4399.operate.recharge.channel.ChannelFragment)
                || ShadowDialog.getLatestDialog() instanceof OrderCaptcha && ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog() instanceof AgaDialog && ShadowDialog.getLatestDialog().isShowing());
        return pay;
    }

    private static void click(Dialog dialog, String id) throws Exception {
        dialog.findViewById(ResUtil.viewId(id)).performClick();
        // Idling after each click lets the click's network reply and any dismissal be handled
        // before the caller checks.
        idle();
    }
}
