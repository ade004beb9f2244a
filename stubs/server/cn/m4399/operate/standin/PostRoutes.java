// Stand-in server: the pay server's delivery and age-verification answers.
package cn.m4399.operate.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the delivery check of paid orders (pay-delivery.html) and the age verification
 * (aga-verify.html, and the verification page aga_page.html that the order answer idcard_* links
 * to: opening it verifies the account).
 */
class PostRoutes {
    static void register(final StandInServer s) {
        final Set<String> verified = Collections.synchronizedSet(new HashSet<String>());
        s.route("pay-delivery.html", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                // Paid orders are delivered; unpaid ones are processing, cancelled ones cancelled.
                JSONObject orders = new JSONObject();
                for (String porder : p.get("porders").split(",")) {
                    Integer status = s.orderStatus(porder);
                    if (status != null) {
                        boolean paid = status == StandInServer.PAID;
                        orders.put(porder, new JSONObject()
                                .put("status", paid ? 0 : status == StandInServer.CANCELLED ? 1 : 2)
                                .put("deliver", paid ? 0 : 2));
                    }
                }
                return StandInServer.Reply.api(200, "", new JSONObject().put("orders", orders));
            }
        });
        s.route("aga_page.html", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(Map<String, String> p, Map<String, String> h) {
                verified.add(p.get("uid"));
                return new StandInServer.Reply(200, "text/html; charset=utf-8",
                        "<html><body>实名认证已完成</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        });
        s.route("aga-verify.html", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                return StandInServer.Reply.api(200, "", new JSONObject().put("verified", verified.contains(p.get("uid"))));
            }
        });
    }
}
