/*
 * Serves as the base for the objects that fill a recharge order page from the current recharge
 * state. Subclasses implement inflate and use the helpers here to bind views, which are looked up
 * by resource name inside the given container. The order, pay config, coupon manager and user are
 * read from the RechargeManager and OperateCore singletons on every call and are never cached.
 * Calling a bind method again after the order changes therefore shows the new values.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.ResourceUtils.getStringId;
import static cn.m4399.operate.ResourceUtils.getViewId;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.PayConfig;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.OnChannelSelectedListener;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBarBuilder;

public abstract class BaseOrderInflater {
    public abstract void inflate(final AbsActivity activity,
                                 final View container,
                                 OnChannelSelectedListener listener);

    protected final PayConfig getPaymentInfo() {
        return RechargeManager.getInstance().getPayConfig();
    }

    protected final CouponManager getCouponManager() {
        return RechargeManager.getInstance().getCouponManager();
    }

    /**
     * The back arrow calls the activity's own back handling. The builder is returned so subclasses
     * can chain calls such as setTitle.
     */
    protected NavigationBarBuilder createTitleBar(final AbsActivity activity, View container) {
        return new NavigationBarBuilder(container)
                .setBackClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });
    }

    /**
     * The container must hold all three views, because setText on a missing view would throw. This
     * version also shows the original amount when a discount applies.
     */
    protected void bindOrderInfo(View container) {
        RechargeOrder order = getOrder();

        // Fee
        TextView payable = (TextView) container.findViewById(getViewId("tv_payable_value"));
        payable.setText(String.valueOf(order.getPayable()));
        // Show origin fee if discounted
        TextView originFee = (TextView) container.findViewById(getViewId("tv_origin_fee"));
        // The original amount is struck through only when the order is discounted and the
        // channel's amount is not fixed. In every other case the text is cleared, so an earlier
        // struck value does not stay on screen after rebinding.
        if (order.hasDiscount() && !order.getChannel().isFixedAmount()) {
            int fmt = getStringId("m4399_pay_order_origin_money");
            originFee.setText(ResourceUtils.formatString(fmt, order.getAmount()));
            originFee.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            originFee.setText("");
        }

        TextView commodity = (TextView) container.findViewById(getViewId("m4399_pay_status_order_commodity"));
        commodity.setText(order.getCommodity().getName());
    }

    protected void bindUserName(View container) {
        TextView user = (TextView) container.findViewById(getViewId("tv_user_name"));
        user.setText(getUserInfo().name);
    }

    protected final RechargeOrder getOrder() {
        return RechargeManager.getInstance().getCurrentOrder();
    }

    protected final UserInfo getUserInfo() {
        return OperateCore.getInstance().getUser();
    }

    /**
     * A missing view is skipped without error, so layouts that lack the id still work. The view is
     * made clickable and focusable so it can take taps even if its layout did not enable them.
     */
    protected final void bindClick(View container, int id, View.OnClickListener listener) {
        View view = container.findViewById(id);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }

}
