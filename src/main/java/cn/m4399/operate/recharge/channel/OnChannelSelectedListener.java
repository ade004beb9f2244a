package cn.m4399.operate.recharge.channel;

/**
 * Hears the pay channel that the user picks on the pay page.
 */
public interface OnChannelSelectedListener {
    void onChannelSelected(String channelId);
}
