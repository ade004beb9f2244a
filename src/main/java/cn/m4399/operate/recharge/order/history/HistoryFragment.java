/*
 * Shows the signed-in user's stored recharge orders in a list, under a navigation bar whose back
 * arrow calls goBack. initView reads OrderHistory once and hands the rows to a HolderAdapter using
 * OrderHolder, with an empty view when there are no orders. statusText turns each row's status and
 * delivery state into a localized label.
 */
package cn.m4399.operate.recharge.order.history;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.HolderAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.NavigationBarBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The user's recharge orders, newest first; opened from the help page's toolbar.
 */
public class HistoryFragment extends AbsFullScreenFragment {

    @Override
    protected int getLayoutId() {
        return ResUtil.layoutId("m4399_pay_history_fragment");
    }

    @Override
    protected void initView() {
        new NavigationBarBuilder(findView(ResUtil.viewId("m4399_navigation_bar")))
                .setTitle(ResUtil.stringId("m4399_pay_history_title"))
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });
        // Read once when the view is built; orders settled later appear only when the page is
        // opened again.
        List<OrderDbModel> orders = RechargeManager.getInstance().getOrderHistory().getOrders();
        ListView list = (ListView) findView(ResUtil.viewId("m4399_pay_history_list"));
        list.setEmptyView(findView(ResUtil.viewId("m4399_pay_history_empty")));
        list.setAdapter(new HolderAdapter<OrderDbModel>(list, orders, OrderHolder.class,
                ResUtil.layoutId("m4399_pay_history_item")));
    }

    static String statusText(OrderDbModel m) {
        String name;
        // Mapping: status 0 splits on deliverState (0 delivered, 2 processing, anything else
        // undelivered), status 2 is processing, 1 is cancelled and any other status is failed. For
        // example, status 0 with deliverState 1 looks up m4399_pay_history_status_undelivered.
        if (m.status == OrderDbModel.STATUS_SUCCESS) {
            name = m.deliverState == OrderDbModel.DELIVER_DONE ? "delivered"
                    : m.deliverState == OrderDbModel.DELIVER_PENDING ? "processing" : "undelivered";
        } else if (m.status == OrderDbModel.STATUS_PROCESSING) {
            name = "processing";
        } else {
            name = m.status == 1 ? "cancelled" : "failed";
        }
        // The name is joined to a resource prefix, so each of the five names needs a matching
        // string resource.
        return ResUtil.getString(ResUtil.stringId("m4399_pay_history_status_" + name));
    }

    public static class OrderHolder extends ItemViewHolder<OrderDbModel> {
        private TextView commodity;
        private TextView money;
        private TextView time;
        private TextView status;

        @Override
        protected void initViews(View view) {
            commodity = (TextView) view.findViewById(ResUtil.viewId("m4399_pay_history_item_commodity"));
            money = (TextView) view.findViewById(ResUtil.viewId("m4399_pay_history_item_money"));
            time = (TextView) view.findViewById(ResUtil.viewId("m4399_pay_history_item_time"));
            status = (TextView) view.findViewById(ResUtil.viewId("m4399_pay_history_item_status"));
        }

        @Override
        protected void bind(int position, OrderDbModel data) {
            commodity.setText(data.commodity);
            money.setText(ResUtil.format(ResUtil.stringId("m4399_pay_history_money_fmt"), data.payable));
            // createAt holds epoch milliseconds as text, as OrderHistory.add writes it;
            // Long.parseLong throws on any other text.
            long millis = Long.parseLong(data.createAt);
            // Locale.CHINA fixes the digits and symbols, while the time zone stays the device
            // default that SimpleDateFormat uses.
            time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis)));
            status.setText(statusText(data));
        }
    }
}
