package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

/**
 * One chip of a {@link ChipGroup}: it binds its data to a chip view.
 */
public abstract class ChipItem {
    protected abstract void bindView(View chipRoot);
}
