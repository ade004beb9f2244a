/*
 * Shows a cancelable dialog that lists the player's coupons fitting a given amount and channel,
 * with the current order's coupon marked as selected. initViews runs CouponManager's stored list
 * through the order's two coupon checks and binds the result through CouponHolder. An item click
 * and the action button both go through select, which reports the code to the subclass and then
 * dismisses the dialog. The list is built once, when the dialog is created, so a later coupon
 * refresh does not show up in an open dialog.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.Filter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.SelectableAdapter;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

/**
 * Lists the coupons usable for an amount on a channel, the order's coupon selected; a pick (or
 * "no coupon", an empty code) goes to {@link #onSelected(String)} and closes the dialog.
 */
public abstract class CouponSelector extends AbsDialog {
    private final int amount;
    private final String channelId;

    public CouponSelector(Activity activity, int amount, String channelId) {
        super(activity, new Options().layout(ResUtil.layoutId("m4399_pay_coupon_select_dialog"))
                .width(ResUtil.dimenId("m4399_dialog_width_large"))
                .cancelable(true));
        this.amount = amount;
        this.channelId = channelId;
    }

    public abstract void onSelected(String code);

    @Override
    protected void onViewCreated() {
        ((TextView) findViewById(ResUtil.viewId("m4399_pay_coupon_dialog_title")))
                .setText(ResUtil.stringId("m4399_pay_coupon_select_title"));
        ((TextView) findViewById(ResUtil.viewId("m4399_pay_coupon_dialog_action")))
                .setText(ResUtil.stringId("m4399_pay_coupon_not_use"));
    }

    @Override
    protected void initViews() {
        // The amount and channel come from the constructor, not from this order; the order only
        // supplies the coupon checks and the code to mark.
        final RechargeOrder order = RechargeManager.getInstance().getCurrentOrder();
        final List<Coupon> coupons = RechargeManager.getInstance().getCouponManager().filter(new Filter<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                return order.isCouponApplicableForAmount(amount, coupon) && order.canUseCoupon(channelId, coupon);
            }
        });
        // The empty-state view is shown only when no coupon passes both checks.
        setViewVisible(ResUtil.viewId("m4399_pay_coupon_empty"), coupons.isEmpty());

        ListView list = (ListView) findViewById(ResUtil.viewId("m4399_pay_coupon_list"));
        SelectableAdapter<CouponHolder, Coupon> adapter = new SelectableAdapter<>(list, coupons,
                CouponHolder.class, ResUtil.layoutId("m4399_pay_coupon_select_item"));
        adapter.setSelectedFilter(new Filter<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                // TextUtils.equals also treats two nulls as equal; a coupon is marked only when
                // its code matches the order's current code.
                return TextUtils.equals(coupon.code, order.getCouponCode());
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as an index into the same filtered list the adapter was
                // given.
                select(coupons.get(position).code);
            }
        });
        setOnClick(ResUtil.viewId("m4399_pay_coupon_dialog_action"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code means no coupon; the subclass receives it the same way as a picked
                // code.
                select("");
            }
        });
    }

    private void select(String code) {
        // The subclass hears the choice before the dialog closes.
        onSelected(code);
        dismiss();
    }

    public static class CouponHolder extends ItemViewHolder<Coupon> {
        TextView amount;
        TextView rule;
        TextView label;

        @Override
        protected void initViews(View itemView) {
            amount = (TextView) itemView.findViewById(ResUtil.viewId("m4399_pay_coupon_item_amount"));
            rule = (TextView) itemView.findViewById(ResUtil.viewId("m4399_pay_coupon_item_rule"));
            label = (TextView) itemView.findViewById(ResUtil.viewId("m4399_pay_coupon_item_label"));
        }

        @Override
        protected void bind(int position, Coupon coupon) {
            // Both lines use format strings from resources, filled with the coupon's amount and
            // its minimum in yuan.
            amount.setText(ResUtil.format(ResUtil.stringId("m4399_pay_coupon_item_amount"), coupon.amount));
            rule.setText(ResUtil.format(ResUtil.stringId("m4399_pay_coupon_item_rule"), coupon.minimum));
            label.setText(coupon.label);
        }
    }
}
