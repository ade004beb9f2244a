package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.recharge.channel.ChannelFragment;

import java.util.List;

/**
 * The channels beyond the fixed chips. A pick selects the channel on the page; when the page stays
 * a coupon page it is laid out again, so the picked channel shows as a chip after the fixed ones.
 */
class ChipMoreDialog extends ChannelSelector {
    private final PayCouponInflater inflater;
    private final Activity activity;

    ChipMoreDialog(PayCouponInflater inflater, Activity activity, List<ChannelRank> channels) {
        super(activity, channels);
        this.inflater = inflater;
        this.activity = activity;
    }

    @Override
    protected void onChannelSelected(ChannelRank channel) {
        ChannelFragment page = null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof ChannelFragment) {
                page = (ChannelFragment) f;
            }
        }
        // The coupon page itself, so that answers arriving after a card page replaced it still
        // find their views; it stays in its container while the page remains a coupon page.
        View content = ((ViewGroup) activity.findViewById(ResUtil.viewId("m4399_pay_channel_page"))).getChildAt(0);
        inflater.onChipSelected(activity, content, channel, page);
        if (content.getParent() != null) {
            page.showPage();
        }
        dismiss();
    }
}
