/*
 * Builds a full-screen payment help page: a navigation bar whose back button leaves the page and
 * whose extra tool opens the order history, a list of the configured payment channels with their
 * descriptions, a service phone line that opens the dialer when tapped, and a group number copied
 * to the clipboard on tap. Channel and phone data come from the pay config held by
 * RechargeManager, so that config has to be available before this fragment builds its view.
 */
package cn.m4399.operate.recharge.help;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.HolderAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.ResourceUtil;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.Toasts;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.app.NavigationBarBuilder;

import java.util.List;

public class HelpFragment extends AbsFullScreenFragment {

    @Override
    protected int getLayoutId() {
        // The layout is resolved by resource name through ResourceUtil, so the name has to match a
        // layout packaged with the app; every view lookup below works the same way.
        return ResourceUtil.layoutId("m4399_pay_help_fragment");
    }

    @Override
    protected void initView() {
        //导航栏
        new NavigationBarBuilder(findView(ResourceUtil.viewId("m4399_navigation_bar")))
                .setTitle(ResourceUtil.stringId("m4399_pay_help_fragment_title"))
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                })
                .addTool(ResourceUtil.layoutId("m4399_pay_status_fragment_abnormal_tools"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFragment(new HistoryFragment(), true);
                    }
                });

        // 支付通道.
        List<PayChannel> channels = RechargeManager.getInstance().getPayConfig().getChannels();
        // Each channel becomes one row: HolderAdapter is given the holder class and the item
        // layout, and ChannelViewHolder fills that row from its PayChannel.
        ListView listView = (ListView) findView(ResourceUtil.viewId("m4399_pay_help_channel_list"));
        listView.setAdapter(new HolderAdapter<PayChannel>(listView, channels, ChannelViewHolder.class,
                ResourceUtil.layoutId("m4399_pay_help_channel_item")));
        // 客服电话
        ((TextView) findView(ResourceUtil.viewId("m4399_pay_help_tel"))).setText(HelpPhone.getHelpPhone());
        // The tap handler dials the raw configured number, not the display text set just above, in
        // which commas have already been replaced.
        setOnClick(ResourceUtil.viewId("m4399_pay_help_tel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpPhone.dialHelpPhone(getActivity());
            }
        });
        //客服Q群
        final TextView qqView = (TextView) findView(ResourceUtil.viewId("m4399_pay_help_qq"));
        // Copies the text the view shows at tap time; the layout gives it the QQ group number.
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.copyToClipboard(qqView.getText().toString());
                Toasts.show(ResourceUtil.stringId("m4399_ope_copy_qq_success"));
            }
        });
    }

    /**
     * 支付列表 ViewHolder
     */
    private static class ChannelViewHolder extends ItemViewHolder<PayChannel> {

        /**
         * 名称
         */
        TextView nameView;

        /**
         * 描述
         */
        TextView contentView;

        @Override
        protected void bind(int position, PayChannel data) {
            // Called for each row with that row's PayChannel; it only copies the channel name and
            // description into the two views found in initViews.
            nameView.setText(data.name);
            contentView.setText(data.description);
        }

        @Override
        protected void initViews(View contentView) {
            nameView = (TextView) contentView.findViewById(ResourceUtil.viewId("m4399_pay_help_item_name"));
            // The parameter named contentView hides the field of the same name, so
            // this.contentView is needed to store the description view in the field instead of
            // reassigning the parameter.
            this.contentView = (TextView) contentView.findViewById(ResourceUtil.viewId("m4399_rec_help_item_content"));
        }
    }
}
