/*
 * Opens a coupon chooser when the coupon entry is tapped; it reads the order from the inflater at
 * click time, so the amount, channel and current coupon code reflect any change made after the
 * listener was attached.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.RechargeOrder;

/**
 * Opens the coupon selector of the order's amount and channel from the coupon entry.
 */
class CouponClickListener implements View.OnClickListener {
    final PayCouponInflater inflater;
    final Activity activity;
    final View view;

    CouponClickListener(PayCouponInflater inflater, Activity activity, View view) {
        this.inflater = inflater;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        RechargeOrder order = inflater.getOrder();
        new ChipCouponSelector(this, activity, order.getAmount(), order.getChannelId(),
                order.getCouponCode()).show();
    }
}
