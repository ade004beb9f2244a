/*
 * Builds the card-payment order page. inflate sets the title from the channel, then binds the
 * order info, user name, card inputs, amount grid and coupon entry in that order. The amount grid
 * drives the page. Tapping an amount stores it in the current order, picks the best coupon again
 * for the order's channel, and rebinds the coupon entry and order info so the shown payable
 * follows. The confirm button stays disabled until both card fields hold text.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.ResourceUtils.getLayoutId;
import static cn.m4399.operate.ResourceUtils.getString;
import static cn.m4399.operate.ResourceUtils.getStringId;
import static cn.m4399.operate.ResourceUtils.getViewId;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.ExchangeRate;
import cn.m4399.operate.Filter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.Order;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.SelectableAdapter;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.OnChannelSelectedListener;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.component.ExpandedGridView;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates the card order page: order info, card inputs, amount grid and coupon entry.
 */
public class CardOrderInflater extends BaseOrderInflater {

    /**
     * Unlike the base version, this never shows the struck-through original amount. Only the
     * payable and the commodity name are written.
     */
    @Override
    protected void bindOrderInfo(View container) {
        RechargeOrder order = getOrder();

        TextView payable = (TextView) container.findViewById(getViewId("tv_payable_value"));
        payable.setText(String.valueOf(order.getPayable()));

        TextView commodity = (TextView) container.findViewById(getViewId("m4399_pay_status_order_commodity"));
        commodity.setText(order.getCommodity().getName());
    }

    @Override
    public void inflate(AbsActivity activity, View container, OnChannelSelectedListener listener) {
        createTitleBar(activity, container).setTitle(getOrder().getChannel().title);

        bindOrderInfo(container);
        bindUserName(container);
        bindCardInputs(container);
        bindHandyMoneyGrid(container);
        bindCouponEntry(container);
    }

    /**
     * Both fields share one watcher, so a change in either one checks both fields again.
     */
    protected final void bindCardInputs(final View container) {
        final TextView confirm = (TextView) container.findViewById(getViewId("m4399_pay_tv_confirm"));
        // Starts disabled. The watcher below enables it while both serial and password are
        // non-empty.
        confirm.setEnabled(false);

        final EditText serial = (EditText) container.findViewById(getViewId("m4399_pay_card_serial"));
        final EditText password = (EditText) container.findViewById(getViewId("m4399_pay_card_code"));
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirm.setEnabled(StringUtils.isAllNotEmpty(serial.getText(), password.getText()));
            }
        };

        serial.addTextChangedListener(watcher);
        password.addTextChangedListener(watcher);
    }

    /**
     * The entry is visible only while the order has a discount. In that case this reads the
     * selected coupon, which must then be non-null. The label gets the face value, the face value
     * times the exchange ratio, and the unit. For example, face value 5 with ratio 10 gives 5, 50
     * and the unit.
     */
    protected final void bindCouponEntry(View container) {
        View entry = container.findViewById(getViewId("m4399_pay_coupon_entry"));

        TextView name = (TextView) entry.findViewById(getViewId("m4399_pay_coupon_name"));
        if (getOrder().hasDiscount()) {
            entry.setVisibility(View.VISIBLE);
            Coupon coupon = getOrder().getSelectedCoupon();
            ExchangeRate rate = getPaymentInfo().exchangeRate;
            int fmt = getStringId("m4399_pay_coupon_equal_currency");
            name.setText(ResourceUtils.formatString(fmt, coupon.faceValue,
                    coupon.faceValue * rate.ratio, rate.unit));
        } else {
            entry.setVisibility(View.GONE);
        }
    }

    protected final void bindHandyMoneyGrid(final View container) {
        final Order order = getOrder().order;

        // When the order allows paying more than its price, the grid offers the channel's preset
        // amounts. Otherwise it offers exactly one item, the order's own money.
        final List<Integer> items;
        if (order.supportExcess()) {
            items = getOrder().getChannel().getAmounts();
        } else {
            items = new ArrayList<>();
            items.add(order.money());
        }

        ExpandedGridView grid = (ExpandedGridView) container.findViewById(
                getViewId("m4399_pay_handy_money_grid"));

        final SelectableAdapter<HandyMoneyHolder, Integer> adapter = new SelectableAdapter<>(
                grid,
                items,
                HandyMoneyHolder.class,
                getLayoutId("m4399_pay_handy_money_item")
        );
        // Amounts below the order's money are disabled. For example, with order money 30 and
        // presets 10, 30 and 50, only 10 is greyed out.
        adapter.setEnabledFilter(new Filter<Integer>() {
            @Override
            public boolean test(Integer money) {
                return money >= order.money();
            }
        });
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter highlights the tapped cell before the order is updated.
                adapter.setSelected(position);

                RechargeOrder order = getOrder();
                // The new amount is stored before the coupon is picked again. The coupon entry is
                // then rebound before the order info, so both show the values from this tap.
                order.setAmount(items.get(position));
                // Re-pick the coupon for the current channel.
                String channelId = order.getChannelId();
                order.setCouponCode(RechargeManager.getInstance().getBestCouponCode(channelId));

                bindCouponEntry(container);
                bindOrderInfo(container);
            }
        });

        // The highlight is derived from the order's current amount rather than from the last tap.
        // A cell therefore shows as selected whenever the order already holds that amount.
        adapter.setSelectedFilter(new Filter<Integer>() {
            @Override
            public boolean test(Integer item) {
                return getOrder().getAmount() == item;
            }
        });
    }

    /**
     * Each grid cell shows the amount followed by a currency suffix string. For example, item 50
     * is shown as "50" plus that suffix.
     */
    static class HandyMoneyHolder extends ItemViewHolder<Integer> {
        TextView item;

        @Override
        protected void bind(int position, Integer item) {
            String s = item + getString(getStringId("m4399_ope_yuan"));
            this.item.setText(s);
        }

        @Override
        protected void initViews(View rootView) {
            item = (TextView) rootView.findViewById(
                    getViewId("m4399_item_view_container"));
        }
    }
}
