/*
 * Holds the game's pay configuration as read from a server response. parse takes everything from
 * the response's result object: the channels, in the order given, as PayChannel objects, then the
 * settings, exchange rate, service fields and virtual-recharge flag. isSuccess accepts only a
 * response whose code is 200 and whose result is present and not null, which is the object parse
 * reads from.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.JsonModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay config of the game (pay-config.html): channels in display order and the pay settings.
 */
public class PayConfig implements JsonModel {
    public final List<PayChannel> channels = new ArrayList<>();
    /** Settings applied to each order (RechargeOrder.applyConfig). */
    public JSONObject settings;
    public ExchangeRate exchangeRate;
    public String serviceTel, gameUnion, departmentUrl;
    /** Virtual (free) recharge is on for this game. */
    public boolean virtualEnabled;

    public List<PayChannel> getChannels() {
        return channels;
    }

    public boolean isEmpty() {
        return channels.isEmpty();
    }

    @Override
    public void parse(JSONObject json) {
        JSONObject result = json.optJSONObject("result");
        JSONArray list = result.optJSONArray("channels");
        // A missing channels array leaves the list empty, so isEmpty then reports true.
        for (int i = 0; list != null && i < list.length(); i++) {
            channels.add(new PayChannel(list.optJSONObject(i)));
        }
        settings = result.optJSONObject("settings");
        // ExchangeRate is built even when exchange_rate is absent, in which case it is given null.
        exchangeRate = new ExchangeRate(result.optJSONObject("exchange_rate"));
        serviceTel = result.optString("service_tel");
        gameUnion = result.optString("game_union");
        departmentUrl = result.optString("department_url");
        // Only the value 1 turns virtual recharge on; a missing field reads as 0.
        virtualEnabled = result.optInt("virtual") == 1;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new ResponseChecker().expect(200, "code").require("result").check(json);
    }
}
