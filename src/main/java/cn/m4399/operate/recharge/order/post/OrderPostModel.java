package cn.m4399.operate.recharge.order.post;

import org.json.JSONObject;

/**
 * The age-verification part of an order answer (stat idcard_*): the texts AgaDialog shows and the
 * link to the verification page.
 */
public class OrderPostModel {

    public String title;
    public String content;
    public String linkText;
    public String url;
    public int code;

    public void parse(JSONObject json) {
        JSONObject aga = json.optJSONObject("aga");
        title = aga.optString("title");
        content = aga.optString("content");
        linkText = aga.optString("link_text");
        url = aga.optString("url");
        code = aga.optInt("code");
    }
}
