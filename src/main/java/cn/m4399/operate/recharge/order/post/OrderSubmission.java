package cn.m4399.operate.recharge.order.post;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OrderArgs;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.inquire.InquiryRuleFactory;
import cn.m4399.operate.recharge.inquire.MiniStatInquiry;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONObject;

/**
 * What the pay page's confirm starts: the order goes to the pay server through OrderSubmitter,
 * then its result is inquired (InquiryFragment by the channel's InquiryRule, or MiniStatInquiry by
 * the pay order id for channels without a rule), and PayStatusFragment shows the status.
 */
public class OrderSubmission {

    private final AbsActivity activity;
    private final RechargeManager manager = RechargeManager.getInstance();

    public OrderSubmission(AbsActivity activity) {
        this.activity = activity;
    }

    /**
     * @param page the pay page; a card page gives its card serial and password
     */
    public void submit(View page) {
        final RechargeOrder order = manager.getCurrentOrder();
        OrderArgs args = new OrderArgs(order).listener(new OrderArgs.OnFinishedListener() {
            @Override
            public void onFinished(String mark, int money, String message) {
                // Verified after the order failed for the age: the flow ends with that status.
                manager.finishRecharge();
            }
        });
        View serial = page.findViewById(ResUtil.viewId("m4399_pay_card_serial"));
        View password = page.findViewById(ResUtil.viewId("m4399_pay_card_code"));
        if (serial != null && password != null) {
            args.param("card_sn", ((TextView) serial).getText().toString())
                    .param("card_pwd", ((TextView) password).getText().toString());
        }
        final ProgressDialog progress = ProgressDialog.open(activity, ResUtil.stringId("m4399_ope_loading"));
        new OrderSubmitter().submitPayment(activity, args, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                if (!AppUtils.isAlive(activity)) {
                    return;
                }
                progress.dismiss();
                if (result.isSuccess()) {
                    onSubmitted(order, result.getData().getJson());
                } else {
                    onFailed(result);
                }
            }
        });
    }

    private void onSubmitted(RechargeOrder order, JSONObject json) {
        String porder = json.optString("porder");
        order.setOrderNo(porder);
        manager.getRechargeStatus().inquiryUrl(json.optString("inquiry_url"));
        manager.getOrderHistory().add(order, porder);
        if (InquiryRuleFactory.createRule(order.getChannelId()) != null) {
            activity.showFragment(new InquiryFragment(), false);
            return;
        }
        final ProgressDialog progress = ProgressDialog.open(activity, ResUtil.stringId("m4399_pay_ministat_querying"));
        new MiniStatInquiry(order.getChannel().timeout, porder, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (AppUtils.isAlive(activity)) {
                    progress.dismiss();
                    showStatus(result);
                }
            }
        }).poll();
    }

    /**
     * Code 1 (the captcha was given up, nothing was sent) ends the flow at once; the others
     * (41 bz_success, 256 age verification, 3 and network errors) show the status page.
     */
    private void onFailed(Result<JsonResult> result) {
        if (result.code() == 1) {
            manager.getRechargeStatus().setStatus(1).setDetails(result.message());
            manager.finishRecharge();
            activity.finish();
        } else {
            showStatus(result);
        }
    }

    private void showStatus(Result<?> result) {
        manager.getRechargeStatus().setStatus(result.code()).setDetails(result.message());
        activity.showFragment(new PayStatusFragment(), false);
    }
}
