package cn.m4399.operate;

import android.text.TextUtils;

/**
 * Rules on pay channel ids.
 */
public class ChannelUtils {
    /** The Youbi balance channel. */
    static final String YOUBI = "0";

    /**
     * True for the channels on which coupons are offered: all but the Youbi balance.
     */
    public static boolean isCouponChannel(String channelId) {
        return !TextUtils.isEmpty(channelId) && !YOUBI.equals(channelId);
    }
}
