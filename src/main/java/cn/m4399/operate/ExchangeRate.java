package cn.m4399.operate;

import org.json.JSONObject;

/**
 * How much game currency one yuan buys, and the currency's name.
 */
public class ExchangeRate {
    public final int ratio;
    public final String unit;

    ExchangeRate(JSONObject json) {
        ratio = json == null ? 1 : json.optInt("ratio", 1);
        unit = json == null ? "" : json.optString("unit");
    }
}
