/*
 * Adds a carrier picker to the card order page. After the parent has built the page, a grid lists
 * every configured pay channel whose rank equals the current channel's rank. Tapping a cell
 * switches the order's channel id. Cells are labelled through a fixed map from channel id to a
 * string resource, and the highlight follows the order's channel id.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.ResourceUtils.getLayoutId;
import static cn.m4399.operate.ResourceUtils.getStringId;
import static cn.m4399.operate.ResourceUtils.getViewId;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.Filter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.MapBuilder;
import cn.m4399.operate.SelectableAdapter;
import cn.m4399.operate.recharge.channel.OnChannelSelectedListener;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class CarrierCardInflater extends CardOrderInflater {
    /**
     * This maps ids "161", "162" and "163" to their carrier name strings. The map is built once,
     * when the class is loaded.
     */
    private static final MapBuilder<String, Integer> CARRIER_NAME_MAP = new MapBuilder<String, Integer>()
            .put("161", getStringId("m4399_pay_card_YiDong"))
            .put("162", getStringId("m4399_pay_card_LianTong"))
            .put("163", getStringId("m4399_pay_card_DianXin"));

    /**
     * Ids are collected in pay-config order. The current channel is always included, because it
     * matches its own rank.
     */
    private List<String> listAvailableCards() {
        int rank = getOrder().getChannel().rank;
        List<String> carrierChannels = new ArrayList<>();
        for (PayChannel channel : getPaymentInfo().getChannels()) {
            if (channel.rank == rank) {
                carrierChannels.add(channel.id);
            }
        }

        return carrierChannels;
    }

    private void bindCardGrid(View container) {
        GridView grid = (GridView) container.findViewById(getViewId("m4399_pay_card_grid"));

        final List<String> channelIds = listAvailableCards();
        final SelectableAdapter<CarrierHolder, String> adapter = new SelectableAdapter<>(grid,
                channelIds,
                CarrierHolder.class,
                getLayoutId("m4399_pay_card_item"));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position);

                // Only the channel id changes here. The amount, the coupon and the order info are
                // not rebound after a carrier switch.
                getOrder().setChannelId(channelIds.get(position));
            }
        });
        adapter.setSelectedFilter(new Filter<String>() {
            @Override
            public boolean test(String item) {
                return TextUtils.equals(item, CarrierCardInflater.this.getOrder().getChannelId());
            }
        });
    }

    @Override
    public void inflate(AbsActivity activity, View container, OnChannelSelectedListener listener) {
        // The parent runs first, so the whole card page is bound before the carrier grid is added.
        super.inflate(activity, container, listener);

        bindCardGrid(container);
    }

    static class CarrierHolder extends ItemViewHolder<String> {
        TextView item;

        @Override
        protected void bind(int position, String channelId) {
            // Ids missing from the map fall back to the DianXin string.
            int carrier = CARRIER_NAME_MAP.getOrDefault(channelId,
                    getStringId("m4399_pay_card_DianXin"));
            item.setText(carrier);
        }

        @Override
        protected void initViews(View rootView) {
            item = (TextView) rootView.findViewById(getViewId("m4399_pay_card_name"));
        }
    }
}
