package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.SdkLog;

/**
 * Notes the orders of this session that were submitted but did not succeed.
 */
public class OrderHistoryCache {

    public void record(int money, String couponCode, String orderNo) {
        SdkLog.info("Unfinished order %s: %s, coupon %s", orderNo, money, couponCode);
    }
}
