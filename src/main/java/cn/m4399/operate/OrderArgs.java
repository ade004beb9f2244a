package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * What OrderSubmitter sends for one recharge order: the order, its channel and the extra
 * parameters of the channel's page (card serial and password).
 */
public class OrderArgs {

    /**
     * Hears that an order was given up after the age verification went through.
     */
    public interface OnFinishedListener {
        void onFinished(String mark, int money, String message);
    }

    public final Order order;
    public final Map<String, String> params = new HashMap<>();
    private final RechargeOrder rechargeOrder;
    private OnFinishedListener listener;

    public OrderArgs(RechargeOrder order) {
        this.rechargeOrder = order;
        this.order = order.order;
        if (StringUtils.isNotEmpty(order.getCouponCode())) {
            params.put("coupon_id", order.getCouponCode());
        }
    }

    public OrderArgs param(String key, String value) {
        params.put(key, value);
        return this;
    }

    public OrderArgs listener(OnFinishedListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean hasListener() {
        return listener != null;
    }

    public OnFinishedListener getListener() {
        return listener;
    }

    public RechargeOrder.Commodity getCommodity() {
        return rechargeOrder.getCommodity();
    }

    public String getPayType() {
        return rechargeOrder.getChannelId();
    }

    public String getMark() {
        return order.mark();
    }

    public int getMoney() {
        return rechargeOrder.getAmount();
    }

    /** The commodity, as the order's message to the listener. */
    public String getMessage() {
        return getCommodity().getName();
    }
}
