package cn.m4399.operate;

/**
 * Rules on pay channel ids.
 */
public class ChannelUtils {

    /**
     * True for the channels on which coupons are offered: all but the Youbi balance ("0").
     */
    public static boolean isCouponChannel(String channelId) {
        return !"0".equals(channelId);
    }
}
