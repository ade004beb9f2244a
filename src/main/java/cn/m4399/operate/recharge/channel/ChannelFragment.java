package cn.m4399.operate.recharge.channel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OrderArgs;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.ChannelPrefs;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.BaseOrderInflater;
import cn.m4399.operate.recharge.channel.inflate.CardOrderInflater;
import cn.m4399.operate.recharge.channel.inflate.CarrierCardInflater;
import cn.m4399.operate.recharge.channel.inflate.PayCouponInflater;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.inquire.InquiryRuleFactory;
import cn.m4399.operate.recharge.inquire.MiniStatInquiry;
import cn.m4399.operate.recharge.order.post.OrderSubmitter;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONObject;

/**
 * The pay page: lays out the page of the order's channel through its inflater and hears channel
 * changes, laying the page out again when the new channel needs another kind of page.
 */
public class ChannelFragment extends AbsFullScreenFragment implements OnChannelSelectedListener {
    private final RechargeManager manager = RechargeManager.getInstance();
    private BaseOrderInflater inflater;

    @Override
    protected int getLayoutId() {
        return ResUtil.layoutId("m4399_pay_channel_fragment");
    }

    @Override
    protected boolean initData() {
        return !manager.checkStateBroken(getActivity());
    }

    @Override
    protected void initView() {
        showPage();
    }

    /**
     * Lays out the page of the order's current channel again.
     */
    public void showPage() {
        inflater = inflaterOf(manager.getCurrentOrder().getChannel());
        ViewGroup container = (ViewGroup) findView(ResUtil.viewId("m4399_pay_channel_page"));
        container.removeAllViews();
        View page = LayoutInflater.from(container.getContext()).inflate(
                ResUtil.layoutId(inflater instanceof PayCouponInflater ? "m4399_pay_coupon_page" : "m4399_pay_card_page"),
                container, false);
        container.addView(page);
        inflater.inflate((AbsActivity) getActivity(), page, this);
        page.findViewById(ResUtil.viewId("m4399_pay_tv_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });
    }

    /**
     * The carrier cards 161, 162 and 163 share a page with their carrier grid; other fixed-amount
     * channels are cards; the rest take the coupon page.
     */
    static BaseOrderInflater inflaterOf(PayChannel channel) {
        if (channel.id.matches("16[123]")) {
            return new CarrierCardInflater();
        }
        return channel.isFixedAmount() ? new CardOrderInflater() : new PayCouponInflater();
    }

    @Override
    public void onChannelSelected(String channelId) {
        ChannelPrefs.save(channelId);
        if (inflaterOf(manager.getCurrentOrder().getChannel()).getClass() != inflater.getClass()) {
            showPage();
        }
    }

    /**
     * The order goes to the pay server through OrderSubmitter, then its result is inquired
     * (InquiryFragment by the channel's InquiryRule, or MiniStatInquiry by the pay order id for
     * channels without a rule), and PayStatusFragment shows the status. A card page gives its card
     * serial and password.
     */
    private void submitOrder() {
        final AbsActivity activity = (AbsActivity) getActivity();
        View page = getView();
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
        final Activity activity = getActivity();
        String porder = json.optString("porder");
        order.setOrderNo(porder);
        manager.getRechargeStatus().inquiryUrl(json.optString("inquiry_url"));
        manager.getOrderHistory().add(order, porder);
        if (InquiryRuleFactory.createRule(order.getChannelId()) != null) {
            showFragment(new InquiryFragment(), false);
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
            close();
        } else {
            showStatus(result);
        }
    }

    private void showStatus(Result<?> result) {
        manager.getRechargeStatus().setStatus(result.code()).setDetails(result.message());
        showFragment(new PayStatusFragment(), false);
    }
}
