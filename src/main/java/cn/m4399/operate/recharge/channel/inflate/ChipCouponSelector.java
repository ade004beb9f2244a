/*
 * Takes the coupon code picked in the coupon selector, stores it on the order held by the click
 * listener's inflater, then redraws that inflater's coupon entry and order info.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.StatReporter;
import cn.m4399.operate.recharge.coupon.CouponSelector;

class ChipCouponSelector extends CouponSelector {

    final CouponClickListener listener;
    final String previousCode;

    ChipCouponSelector(CouponClickListener listener,
                       Activity activity,
                       int amount,
                       String channelId,
                       String previousCode) {
        super(activity, amount, channelId);
        this.listener = listener;
        this.previousCode = previousCode;
    }

    @Override
    public void onSelected(String code) {
        // Stat 53 is reported only when a previous code exists and the same code is picked again.
        // The emptiness check keeps a null previousCode away from equals.
        if (!TextUtils.isEmpty(previousCode)
                && previousCode.equals(code)) {
            StatReporter.report(53);
        }

        listener.inflater.getOrder().setCouponCode(code);
        listener.inflater.refreshCoupon(listener.activity, listener.view);

        listener.inflater.bindOrderInfo(listener.view);
    }
}
