package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.order.history.OrderHistoryCache;

import org.json.JSONObject;

/**
 * The game's order as the pay pages handle it: the chosen channel, amount and coupon, and the pay
 * order number once submitted.
 */
public class RechargeOrder {
    public final Order order;
    private int amount;
    private String channelId = "";
    private String couponCode = "";
    private boolean couponsEnabled = true;
    private String orderNo;

    private RechargeOrder(Order order) {
        this.order = order;
        this.amount = order.money();
    }

    public static RechargeOrder of(Order order) {
        return new RechargeOrder(order);
    }

    /**
     * Applies the pay config's settings: {@code coupon} 0 turns coupons off for the order.
     */
    public void applyConfig(JSONObject settings) {
        couponsEnabled = settings == null || settings.optInt("coupon", 1) == 1;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * The amount less the selected coupon; fixed-amount channels (cards) take the coupon as extra
     * currency instead.
     */
    public int getPayable() {
        if (hasDiscount() && !getChannel().isFixedAmount()) {
            return Math.max(0, amount - getSelectedCoupon().amount);
        }
        return amount;
    }

    public boolean hasDiscount() {
        return isCouponSelected();
    }

    public Commodity getCommodity() {
        return new Commodity(order, amount);
    }

    /** The pay type sent to the pay server. */
    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /** The channel of {@link #getChannelId()} in the pay config, or null. */
    public PayChannel getChannel() {
        return findChannel(channelId);
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode == null ? "" : couponCode;
    }

    /** The coupon of the stored code, whether or not the channel takes it; null if none. */
    public Coupon getCouponDetail() {
        if (TextUtils.isEmpty(couponCode)) {
            return null;
        }
        for (Coupon coupon : RechargeManager.getInstance().getCouponManager().getCoupons()) {
            if (couponCode.equals(coupon.code)) {
                return coupon;
            }
        }
        return null;
    }

    /** The coupon of the stored code if usable on the current channel and amount, else null. */
    public Coupon getSelectedCoupon() {
        Coupon coupon = getCouponDetail();
        return coupon != null && canUseCoupon(channelId, coupon) ? coupon : null;
    }

    public boolean isCouponSelected() {
        return getSelectedCoupon() != null;
    }

    /** The type of the selected coupon, 0 when none. */
    public int getCouponType() {
        Coupon coupon = getSelectedCoupon();
        return coupon == null ? 0 : coupon.type;
    }

    public boolean isCouponApplicableForAmount(int amount, Coupon coupon) {
        return amount >= coupon.minimum;
    }

    /**
     * A coupon is usable on a channel that offers coupons, for the order's amount; an excess coupon
     * (paid as extra currency) needs a channel that takes excess.
     */
    public boolean canUseCoupon(String channelId, Coupon coupon) {
        PayChannel channel = findChannel(channelId);
        return couponsEnabled && channel != null && ChannelUtils.isCouponChannel(channelId)
                && isCouponApplicableForAmount(amount, coupon)
                && (!coupon.isExcess() || channel.supportExcess());
    }

    /** The channel is in the config and takes the order's money (maintained or not). */
    public boolean isChannelAvailable(String channelId) {
        PayChannel channel = findChannel(channelId);
        return channel != null && channel.takes(order.money(), order.supportExcess());
    }

    /** The channel is available and not under maintenance. */
    public boolean supportsChannel(String channelId) {
        return isChannelAvailable(channelId) && !findChannel(channelId).maintained;
    }

    public boolean isSubmitted() {
        return orderNo != null;
    }

    /** Stores the pay order number; the order counts as submitted from then on. */
    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public OrderHistoryCache getTracker() {
        return RechargeManager.getInstance().getOrderHistoryCache();
    }

    private static PayChannel findChannel(String channelId) {
        PayConfig config = RechargeManager.getInstance().getPayConfig();
        for (PayChannel channel : config.getChannels()) {
            if (channel.id.equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "RechargeOrder{" + order + ", amount=" + amount + ", channel=" + channelId
                + ", coupon=" + couponCode + ", orderNo=" + orderNo + '}';
    }

    /**
     * What is bought: the game's commodity name, or the currency the amount buys.
     */
    public static class Commodity {
        private final String name;

        Commodity(Order order, int amount) {
            if (!TextUtils.isEmpty(order.commodity())) {
                name = order.commodity();
            } else {
                ExchangeRate rate = RechargeManager.getInstance().getPayConfig().exchangeRate;
                name = amount * rate.ratio + rate.unit;
            }
        }

        public String getName() {
            return name;
        }
    }
}
