// Stand-in server: the pay server's config, balance, order and coupon answers.
package cn.m4399.operate.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the pay server's configuration, balance, order and coupon APIs (pay-config.html,
 * pay-balance.html, pay-order.html, pay-coupons.html). Its state is static, reset each time a
 * StandInServer is made; tests change it before the SDK asks.
 */
public class PayRoutes {
    /** Channels of the pay config, in display order. */
    public static final List<JSONObject> channels = new CopyOnWriteArrayList<>();
    /** The player's coupons. */
    public static final List<JSONObject> coupons = new CopyOnWriteArrayList<>();
    /** Code of pay-config; another than 200 makes the load fail. */
    public static volatile int configCode;
    /** Code and message of pay-order; another code than 200 refuses the order. */
    public static volatile int orderCode;
    public static volatile String orderMessage;

    /** Resets the state: Alipay, WeChat, Youbi and three carrier cards; one coupon; balance 100. */
    static void register(StandInServer s) {
        try {
            channels.clear();
            channels.add(channel("68", "支付宝", 1));
            channels.add(channel("77", "微信", 2));
            channels.add(channel("0", "游币", 3));
            for (String id : new String[]{"161", "162", "163"}) {
                channels.add(channel(id, "充值卡", 9, 10, 20, 30, 50, 100).put("excess", 1).put("timeout", 120));
            }
            coupons.clear();
            coupons.add(coupon("C5", 5, 30, 1900000000L).put("label", "专属").put("type", 1));
            configCode = 200;
            orderCode = 200;
            orderMessage = "";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.route("pay-config.html", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                if (configCode != 200) {
                    return StandInServer.Reply.api(configCode, "支付配置加载失败", null);
                }
                return StandInServer.Reply.api(200, "", new JSONObject()
                        .put("channels", new JSONArray(channels))
                        .put("exchange_rate", new JSONObject().put("ratio", 10).put("unit", "元宝"))
                        .put("service_tel", "400-000-0000,8").put("game_union", "1001")
                        .put("department_url", "https://pay.payments.example/sdk_pay_notify.php")
                        .put("virtual", 0));
            }
        });
        s.route("pay-balance.html", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                return StandInServer.Reply.api(200, "", new JSONObject().put("balance", 100));
            }
        });
        s.route("pay-order.html", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                return StandInServer.Reply.api(orderCode, orderMessage, null);
            }
        });
        s.route("pay-coupons.html", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                return StandInServer.Reply.api(200, "", new JSONObject().put("coupons", new JSONArray(coupons)));
            }
        });
    }

    /** A channel; amounts make it a fixed-amount (card) channel. */
    public static JSONObject channel(String id, String name, int rank, int... amounts) throws JSONException {
        JSONArray list = new JSONArray();
        for (int amount : amounts) {
            list.put(amount);
        }
        return new JSONObject().put("id", id).put("name", name).put("title", name).put("rank", rank)
                .put("desc", name + "支付").put("icon", "").put("hint", "").put("amounts", list);
    }

    /** A coupon taking amount yuan off orders of at least minimum yuan, expiring at expiry (seconds). */
    public static JSONObject coupon(String code, int amount, int minimum, long expiry) throws JSONException {
        return new JSONObject().put("code", code).put("amount", amount).put("minimum", minimum)
                .put("expiry", expiry).put("face_value", amount).put("label", "").put("type", 2);
    }
}
