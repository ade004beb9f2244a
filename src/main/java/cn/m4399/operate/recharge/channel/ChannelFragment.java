package cn.m4399.operate.recharge.channel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.ChannelPrefs;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.BaseOrderInflater;
import cn.m4399.operate.recharge.channel.inflate.CardOrderInflater;
import cn.m4399.operate.recharge.channel.inflate.CarrierCardInflater;
import cn.m4399.operate.recharge.channel.inflate.PayCouponInflater;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * The pay page: lays out the page of the order's channel through its inflater and hears channel
 * changes, laying the page out again when the new channel needs another kind of page.
 */
public class ChannelFragment extends AbsFullScreenFragment implements OnChannelSelectedListener {
    private BaseOrderInflater inflater;
    /** The order's channel as last heard. */
    private String channelId;
    /** The channel of the coupon page that a card page was opened from; back returns to it. */
    private String couponPageChannel;

    @Override
    protected int getLayoutId() {
        return ResUtil.layoutId("m4399_pay_channel_fragment");
    }

    @Override
    protected boolean initData() {
        return !RechargeManager.getInstance().checkStateBroken(getActivity());
    }

    @Override
    protected void initView() {
        showPage();
    }

    /**
     * Lays out the page of the order's current channel again.
     */
    public void showPage() {
        PayChannel channel = RechargeManager.getInstance().getCurrentOrder().getChannel();
        channelId = channel.id;
        inflater = inflaterOf(channel);
        boolean card = !(inflater instanceof PayCouponInflater);
        ViewGroup container = (ViewGroup) findView(ResUtil.viewId("m4399_pay_channel_page"));
        container.removeAllViews();
        View page = LayoutInflater.from(container.getContext()).inflate(
                ResUtil.layoutId(card ? "m4399_pay_card_page" : "m4399_pay_coupon_page"), container, false);
        container.addView(page);
        inflater.inflate((AbsActivity) getActivity(), page, this);
        page.findViewById(ResUtil.viewId("m4399_pay_tv_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });
    }

    /**
     * The carrier cards 161, 162 and 163 share a page with their carrier grid; other fixed-amount
     * channels are cards; the rest take the coupon page.
     */
    static BaseOrderInflater inflaterOf(PayChannel channel) {
        if (channel.id.matches("16[123]")) {
            return new CarrierCardInflater();
        }
        return channel.isFixedAmount() ? new CardOrderInflater() : new PayCouponInflater();
    }

    @Override
    public void onChannelSelected(String channelId) {
        ChannelPrefs.save(channelId);
        PayChannel channel = RechargeManager.getInstance().getCurrentOrder().getChannel();
        if (inflaterOf(channel).getClass() != inflater.getClass()) {
            if (inflater instanceof PayCouponInflater) {
                couponPageChannel = this.channelId;
            }
            showPage();
        }
        this.channelId = channelId;
    }

    @Override
    public boolean onBackPressed() {
        if (couponPageChannel == null || inflater instanceof PayCouponInflater) {
            return false;
        }
        RechargeManager manager = RechargeManager.getInstance();
        manager.getCurrentOrder().setChannelId(couponPageChannel);
        manager.getCurrentOrder().setCouponCode(manager.getBestCouponCode(couponPageChannel));
        couponPageChannel = null;
        showPage();
        return true;
    }

    private void submitOrder() {
        new cn.m4399.operate.recharge.order.post.OrderSubmission((AbsActivity) getActivity()).submit(getView());
    }
}
