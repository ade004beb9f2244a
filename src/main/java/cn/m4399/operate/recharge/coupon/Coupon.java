package cn.m4399.operate.recharge.coupon;

import org.json.JSONObject;

/**
 * One coupon of the player (pay-coupons.html).
 */
public class Coupon {
    public final String code;
    /** Yuan deducted from the payable amount. */
    public final int amount;
    /** Least amount (yuan) the coupon applies to. */
    public final int minimum;
    /** Expiry time, seconds since the epoch. */
    public final long expiry;
    /** Face value (yuan) shown on card pages, paid as extra currency. */
    public final int faceValue;
    /** Corner mark text; empty for none. */
    public final String label;
    /** 1 exclusive to this game; other values vip. */
    public final int type;
    public final int count;
    private final boolean excess;

    Coupon(JSONObject json) {
        code = json.optString("code");
        amount = json.optInt("amount");
        minimum = json.optInt("minimum");
        expiry = json.optLong("expiry");
        faceValue = json.optInt("face_value", amount);
        label = json.optString("label");
        type = json.optInt("type");
        count = json.optInt("count", 1);
        excess = json.optInt("excess") == 1;
    }

    /** True when the coupon pays out as extra currency, which needs a channel taking excess. */
    public boolean isExcess() {
        return excess;
    }
}
