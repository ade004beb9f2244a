// Stand-in server: the game's account, game and pay servers, on 127.0.0.1 for tests and the example.
package cn.m4399.operate.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game's account, game and pay servers (the account and game APIs, the pay
 * server, the ministat endpoint): a JDK HttpServer on 127.0.0.1 at a free port that answers each
 * path the SDK calls from the request and its state in memory. Tests set the state through the
 * public methods. It is billing: an order stays unpaid until a test calls {@link #markPaid} or
 * {@link #markCancelled}. {@link #use()} points the SDK at it (system property operate.server).
 * Routes match the end of the request path; PayRoutes and PostRoutes add theirs.
 */
public class StandInServer {

    /**
     * Answers a request from its query parameters and its headers.
     */
    public interface Handler {
        Reply handle(Map<String, String> params, Map<String, String> headers) throws Exception;
    }

    /**
     * An answer: status, content type, body and headers.
     */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(JSONObject json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The API answer {"code", "message", "result"}, with the result's fields also at the top
         * level, where the SDK's models read them.
         */
        public static Reply api(int code, String message, JSONObject result) throws JSONException {
            JSONObject json = new JSONObject();
            if (result != null) {
                for (String key : keys(result)) {
                    json.put(key, result.get(key));
                }
                json.put("result", result);
            }
            return json(json.put("code", code).put("message", message));
        }

        /** The answer to a state that belongs to no signed-in user. */
        static Reply signedOut() throws JSONException {
            return api(401, "登录状态已失效，请重新登录", null);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Order states, as ministat answers them. */
    public static final int UNPAID = 0, PAID = 1, CANCELLED = 3;

    private static final String PAY_HOST = "https://pay.payments.example";

    private HttpServer server;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();

    private final Map<String, String> stateToUid = new HashMap<>();
    private final Set<String> boundPhones = new HashSet<>();
    private final Set<String> redDots = new HashSet<>();
    private final Map<String, JSONObject> entries = new HashMap<>();
    private final String captchaCode = String.valueOf(1000 + new Random().nextInt(9000));
    private final Map<String, String> captchaSessions = new HashMap<>();
    private final Queue<String> queuedStats = new ArrayDeque<>();
    private final Map<String, Integer> orders = new LinkedHashMap<>();
    private int sequence;
    private String lastOrder;

    public StandInServer() {
        route("game-reddot.html", new Handler() {
            @Override
            public Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                return Reply.json(new JSONObject().put("code", 200).put("message", "").put("result", redDots.contains(p.get("uid"))));
            }
        });
        route("enter-index.html", new Handler() {
            @Override
            public Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                JSONObject action = entries.get(p.get("key"));
                if (action == null) {
                    return Reply.api(404, "活动不存在", null);
                }
                return Reply.api(200, "", new JSONObject(action.toString()).put("key", p.get("key")));
            }
        });
        route("gbcoupon-conf.html", new Handler() {
            @Override
            public Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                if (uidOf(p.get("state")) == null) {
                    return Reply.signedOut();
                }
                return Reply.api(200, "", new JSONObject().put("btn_coupon",
                        new JSONObject().put("name", "领券").put("top_cid", "0").put("func", "coupon")));
            }
        });
        route("oauth-geturl.html", new Handler() {
            @Override
            public Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                String uid = uidOf(p.get("state"));
                if (uid == null) {
                    return Reply.signedOut();
                }
                if (boundPhones.contains(uid)) {
                    return Reply.api(201, "已绑定手机", null);
                }
                return Reply.api(200, "", new JSONObject().put("url", baseUrl() + "/bind-phone.html?uid=" + uid));
            }
        });
        route("bind-phone.html", new Handler() {
            @Override
            public Reply handle(Map<String, String> p, Map<String, String> h) {
                return new Reply(200, "text/html; charset=utf-8",
                        "<html><body>绑定手机</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        });
        route("oauth-userInfoCheck.html", new Handler() {
            @Override
            public Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                String uid = uidOf(p.get("state"));
                if (uid == null) {
                    return Reply.signedOut();
                }
                return Reply.api(200, "", new JSONObject().put("bind_phone", boundPhones.contains(uid) ? "1" : "0"));
            }
        });
        route("pay-virtualRecharge.html", new Handler() {
            @Override
            public Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                if (uidOf(p.get("state")) == null) {
                    return Reply.signedOut();
                }
                return Reply.api(200, "", new JSONObject().put("is_white", 0));
            }
        });
        route("sdk_pay_notify.php", new Handler() {
            @Override
            public Reply handle(Map<String, String> p, Map<String, String> h) throws Exception {
                return payNotify(p, h);
            }
        });
        route("inquiry.php", new Handler() {
            @Override
            public Reply handle(Map<String, String> p, Map<String, String> h) throws JSONException {
                Integer status = orderStatus(p.get("porder"));
                if (status == null) {
                    return Reply.json(new JSONObject().put("stat", "error").put("msg", "订单不存在"));
                }
                JSONObject json = new JSONObject().put("stat", "success").put("porder", p.get("porder"))
                        .put("order_stat", String.valueOf(status)).put("upstat", status == UNPAID ? 0 : 1);
                return Reply.json(status == CANCELLED ? json.put("msg", "订单已取消") : json);
            }
        });
        route("ministat", new Handler() {
            @Override
            public Reply handle(Map<String, String> p, Map<String, String> h) {
                Integer status = orderStatus(p.get("porder"));
                return status == null ? Reply.text(404, "") : Reply.text(200, String.valueOf(status));
            }
        });
        PayRoutes.register(this);
        PostRoutes.register(this);
    }

    // -------------------- server --------------------

    public StandInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Points the SDK's requests at this server.
     */
    public StandInServer use() {
        System.setProperty("operate.server", baseUrl());
        return this;
    }

    /**
     * Answers requests whose path ends with the suffix (a later route for a suffix replaces one).
     */
    public synchronized void route(String pathSuffix, Handler handler) {
        routes.put(pathSuffix, handler);
    }

    /**
     * The parameters of the last request to the route, or null.
     */
    public synchronized Map<String, String> lastParams(String pathSuffix) {
        return lastParams.get(pathSuffix);
    }

    /**
     * Each request is answered under the server's lock, so handlers read the state as tests set it.
     */
    private synchronized void serve(HttpExchange exchange) throws IOException {
        Reply reply = null;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            Map<String, String> headers = new HashMap<>();
            for (String name : exchange.getRequestHeaders().keySet()) {
                headers.put(name, exchange.getRequestHeaders().getFirst(name));
            }
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                if (path.endsWith(route.getKey())) {
                    lastParams.put(route.getKey(), params);
                    reply = route.getValue().handle(params, headers);
                }
            }
            if (reply == null) {
                reply = Reply.text(404, "no route for " + path);
            }
        } catch (Exception e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    // -------------------- state set by tests --------------------

    /**
     * A signed-in account: the account servers know it by its state.
     */
    public synchronized StandInServer addUser(String uid, String state) {
        stateToUid.put(state, uid);
        return this;
    }

    public synchronized StandInServer bindPhone(String uid) {
        boundPhones.add(uid);
        return this;
    }

    public synchronized StandInServer redDot(String uid, boolean shown) {
        if (shown) {
            redDots.add(uid);
        } else {
            redDots.remove(uid);
        }
        return this;
    }

    /**
     * The action of an operations entry key: JSON with action_type, action_args and optionally
     * fallback_type, fallback_args.
     */
    public synchronized StandInServer entry(String key, String actionJson) throws JSONException {
        entries.put(key, new JSONObject(actionJson));
        return this;
    }

    /**
     * The code that the captcha images show.
     */
    public synchronized String captcha() {
        return captchaCode;
    }

    /**
     * The pay server answers the next order submission with this stat (request_unusual,
     * idcard_none, idcard_less_8/16/18, mark_repeat, bz_success, ...) instead of creating the order.
     */
    public synchronized StandInServer queueStat(String stat) {
        queuedStats.add(stat);
        return this;
    }

    public synchronized void markPaid(String porder) {
        setStatus(porder, PAID);
    }

    public synchronized void markCancelled(String porder) {
        setStatus(porder, CANCELLED);
    }

    /**
     * UNPAID, PAID or CANCELLED, or null for an unknown order.
     */
    public synchronized Integer orderStatus(String porder) {
        return orders.get(porder);
    }

    /**
     * The pay order id of the last order created, or null.
     */
    public synchronized String lastOrder() {
        return lastOrder;
    }

    private void setStatus(String porder, int status) {
        if (!orders.containsKey(porder)) {
            throw new IllegalArgumentException("No order " + porder);
        }
        orders.put(porder, status);
    }

    private String uidOf(String state) {
        return stateToUid.get(state);
    }

    // -------------------- pay server --------------------

    private Reply payNotify(Map<String, String> p, Map<String, String> headers) throws Exception {
        String ac = String.valueOf(p.get("ac"));
        switch (ac) {
            case "captcha":
                String session = "s" + ++sequence;
                captchaSessions.put(session, captchaCode);
                return new Reply(200, "image/png", captchaImage(captchaCode))
                        .header("Set-Cookie", "captcha_session=" + session + "; Path=/");
            case "checkcap":
                String expected = captchaSessions.remove(cookie(headers.get("Cookie"), "captcha_session"));
                if (expected != null && expected.equalsIgnoreCase(p.get("captcha"))) {
                    return Reply.json(new JSONObject().put("stat", "success"));
                }
                return Reply.json(new JSONObject().put("stat", "error").put("msg", "验证码错误，请重新输入"));
            case "api":
            case "chinaums":
            case "department":
                String stat = queuedStats.poll();
                if (stat != null) {
                    return Reply.json(statAnswer(stat, p.get("uid")));
                }
                String porder = "P" + System.currentTimeMillis() + ++sequence;
                orders.put(porder, UNPAID);
                lastOrder = porder;
                return Reply.json(new JSONObject().put("stat", "success").put("porder", porder)
                        .put("inquiry_url", PAY_HOST + "/inquiry.php?porder=" + porder));
            default:
                return Reply.json(new JSONObject().put("stat", "error").put("msg", "未知请求"));
        }
    }

    private JSONObject statAnswer(String stat, String uid) throws JSONException {
        JSONObject json = new JSONObject().put("stat", stat);
        switch (stat) {
            case "request_unusual":
                return json.put("msg", "请求异常，请输入验证码");
            case "mark_repeat":
                return json.put("msg", "订单号重复");
            case "bz_success":
                return json.put("msg", "充值成功");
            default:
                if (stat.startsWith("idcard_")) {
                    return json.put("msg", "根据防沉迷规定，请先完成实名认证").put("aga", new JSONObject()
                            .put("title", "实名认证").put("content", "根据防沉迷规定，充值前请先完成实名认证")
                            .put("link_text", "去认证").put("url", baseUrl() + "/aga_page.html?uid=" + uid).put("code", 1));
                }
                return json.put("msg", "充值失败");
        }
    }

    /** Segments a-g of each digit, drawn as bars (no fonts needed). */
    private static final String[] DIGIT_SEGMENTS = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg",
            "abc", "abcdefg", "abcdfg"};

    private static byte[] captchaImage(String code) throws IOException {
        BufferedImage image = new BufferedImage(20 * code.length() + 10, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            String segments = Character.isDigit(c) ? DIGIT_SEGMENTS[c - '0'] : "adefg";
            int x = 8 + 20 * i;
            for (char s : segments.toCharArray()) {
                switch (s) {
                    case 'a': g.fillRect(x, 5, 12, 3); break;
                    case 'b': g.fillRect(x + 10, 5, 3, 15); break;
                    case 'c': g.fillRect(x + 10, 19, 3, 15); break;
                    case 'd': g.fillRect(x, 32, 12, 3); break;
                    case 'e': g.fillRect(x, 19, 3, 15); break;
                    case 'f': g.fillRect(x, 5, 3, 15); break;
                    default: g.fillRect(x, 18, 12, 3); break;
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // -------------------- helpers --------------------

    private static String cookie(String header, String name) {
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    static Iterable<String> keys(final JSONObject json) {
        return new Iterable<String>() {
            @Override
            public java.util.Iterator<String> iterator() {
                return json.keys();
            }
        };
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }
}
