/*
 * Holds the coupons the pay server last returned for an amount and hands out filtered copies of
 * them. refresh sends the user's uid and state with the amount, and only a successful answer
 * replaces the list. CouponList parses that answer's result.coupons array. Callers read the list
 * through getCoupons, hasCoupons or filter, so they see whatever the latest successful refresh
 * stored.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.Filter;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's coupons for the current amount.
 */
public class CouponManager {
    public static final String COUPONS_URL = "https://m.api.example/openapiv2/pay-coupons.html";

    private List<Coupon> coupons = new ArrayList<>();

    public List<Coupon> getCoupons() {
        // Returns the stored list itself, not a copy; the reference changes after each successful
        // refresh.
        return coupons;
    }

    public boolean hasCoupons() {
        return !coupons.isEmpty();
    }

    /** The coupons that pass the filter, in a new list. */
    public List<Coupon> filter(Filter<Coupon> filter) {
        // A fresh list, so callers may change it without touching the stored coupons; an empty
        // store gives an empty list.
        List<Coupon> list = new ArrayList<>();
        for (Coupon coupon : coupons) {
            if (filter.test(coupon)) {
                list.add(coupon);
            }
        }
        return list;
    }

    /**
     * Loads the coupons for an amount; the list is kept as it was when the load fails.
     */
    public void refresh(int amount, final ResultCallback<Void> callback) {
        UserInfo user = OperateCore.getInstance().getUser();
        NetworkRequest.create().url(COUPONS_URL)
                .param("uid", user.uid)
                .param("state", user.state)
                .param("money", String.valueOf(amount))
                .enqueue(CouponList.class, new ResultCallback<CouponList>() {
                    @Override
                    public void onResult(Result<CouponList> result) {
                        if (result.isSuccess()) {
                            // Replaces rather than merges, so coupons for the previous amount are
                            // gone, and an empty answer leaves hasCoupons false.
                            coupons = result.getData().coupons;
                            callback.onResult(Result.POSITIVE);
                        } else {
                            callback.onResult(new Result<Void>(result, null));
                        }
                    }
                });
    }

    public static class CouponList implements JsonModel {
        public final List<Coupon> coupons = new ArrayList<>();

        @Override
        public void parse(JSONObject json) {
            JSONArray list = json.optJSONObject("result").optJSONArray("coupons");
            // A missing coupons array ends the loop at once and leaves the list empty.
            for (int i = 0; list != null && i < list.length(); i++) {
                coupons.add(new Coupon(list.optJSONObject(i)));
            }
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return new ResponseChecker().expect(200, "code").require("result").check(json);
        }
    }
}
