package cn.m4399.operate;

/**
 * What an action needs: the order of RECHARGE, the key of ENTRY; the other actions need none.
 */
public class ActionParams {
    public final Order order;
    public final String key;

    public ActionParams(Order order) {
        this(order, null);
    }

    public ActionParams(String key) {
        this(null, key);
    }

    private ActionParams(Order order, String key) {
        this.order = order;
        this.key = key;
    }
}
