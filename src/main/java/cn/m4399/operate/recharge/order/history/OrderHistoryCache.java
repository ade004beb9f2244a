package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.SdkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The orders of this session that were submitted but did not succeed, kept in memory.
 */
public class OrderHistoryCache {

    private final List<String[]> records = new ArrayList<>();

    public synchronized void record(int money, String couponCode, String orderNo) {
        records.add(new String[]{String.valueOf(money), couponCode, orderNo});
        SdkLog.info("Unfinished order %s: %s, coupon %s", orderNo, money, couponCode);
    }
}
