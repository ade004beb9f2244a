/*
 * Shows a dialog that lists channel entries for the user to pick. Subclasses receive the choice
 * through onChannelSelected. ChannelHolder draws each row: unsupported rows are dimmed, and a
 * state badge is chosen from maintenance, coupon and hint rules. Taps on unsupported rows are
 * ignored. Tapping the Youbi row (leaf id "0") while the balance is still -1 first queries the
 * balance. A successful query rebuilds the list, and a failed one shows a captcha dialog instead.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.ResourceUtils.getDimenId;
import static cn.m4399.operate.ResourceUtils.getDrawableId;
import static cn.m4399.operate.ResourceUtils.getLayoutId;
import static cn.m4399.operate.ResourceUtils.getStringId;
import static cn.m4399.operate.ResourceUtils.getViewId;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ChannelUtils;
import cn.m4399.operate.Filter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SelectableAdapter;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

public abstract class ChannelSelector extends AbsDialog {
    private final List<ChannelRank> channels;

    public ChannelSelector(@NonNull Activity activity, List<ChannelRank> channels) {
        // The dialog is cancelable and uses the large dialog width. The owner activity is set so
        // that getOwnerActivity can host the captcha dialog later.
        super(activity, new Options().layout(getLayoutId("m4399_pay_channel_select_dialog"))
                .width(getDimenId("m4399_dialog_width_large"))
                .cancelable(true));
        setOwnerActivity(activity);
        this.channels = channels;
    }

    private static RechargeManager getRechargeManager() {
        return RechargeManager.getInstance();
    }

    protected abstract void onChannelSelected(ChannelRank channel);

    @Override
    protected void onViewCreated() {
    }

    @Override
    protected void initViews() {
        setNavigationClick(getViewId("m4399_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ListView list = (ListView) findViewById(getViewId("m4399_pay_channel_rank_list"));
        list.setAdapter(new SelectableAdapter<>(list, channels, ChannelHolder.class,
                getLayoutId("m4399_pay_channel_rank_item")));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Rows that are not supported do nothing when tapped.
                if (channels.get(position).isSupported()) {
                    // Youbi balance not loaded yet: query it first, then rebuild the list.
                    if (channels.get(position).getLeafId().equals("0")
                            && getRechargeManager().getBalance() == -1) {
                        // A successful query only rebuilds the list and does not deliver the
                        // selection. The user has to tap the row again.
                        getRechargeManager().queryBalance(new ResultCallback<Double>() {
                            @Override
                            public void onResult(Result<Double> result) {
                                if (result.isSuccess()) {
                                    initViews();
                                } else {
                                    // When the query fails, a captcha dialog is shown and its
                                    // result is ignored.
                                    new OrderCaptcha(getOwnerActivity()) {
                                        @Override
                                        protected void onCaptchaResult(int error) {
                                        }
                                    }.show();
                                }
                            }
                        });
                    } else {
                        onChannelSelected(channels.get(position));
                    }
                }
            }
        });
    }

    private static class ChannelHolder extends ItemViewHolder<ChannelRank> {
        TextView name;
        NetworkImageView icon;
        TextView state;

        private CharSequence buildYoubiLabel(String name) {
            // The balance is cast to int, so fractions are dropped; for example, 12.9 shows as 12.
            // A value of -1 means the balance is not loaded yet, and the label then uses the
            // refresh format.
            int balance = (int) getRechargeManager().getBalance();
            if (balance == -1) {
                return StringUtils.format(getStringId("m4399_pay_channel_youbi_name_fmt_refresh"), name);
            }
            return StringUtils.format(getStringId("m4399_pay_channel_youbi_name_fmt"), name, balance);
        }

        /**
         * This is true if any coupon fits the order's money, no matter which channel the coupon is
         * for.
         */
        private boolean hasApplicableCoupon() {
            return getRechargeManager().getCouponManager().filter(new Filter<Coupon>() {
                @Override
                public boolean test(Coupon coupon) {
                    return getRechargeManager().getCurrentOrder().isCouponApplicableForAmount(
                            getRechargeManager().getCurrentOrder().order.money(),
                            coupon);
                }
            }).size() > 0;
        }

        /**
         * This is true if the current order allows at least one coupon on this specific channel.
         */
        private boolean hasCouponFor(final String channelId) {
            return getRechargeManager().getCouponManager().filter(new Filter<Coupon>() {
                @Override
                public boolean test(Coupon coupon) {
                    return getRechargeManager().getCurrentOrder().canUseCoupon(
                            channelId, coupon);
                }
            }).size() > 0;
        }

        @Override
        protected void bind(int position, ChannelRank rank) {
            // Unsupported rows draw the icon, name and badge at half opacity.
            boolean supported = rank.isSupported();
            icon.setAlpha(supported ? 1f : .5f);
            name.setAlpha(supported ? 1f : .5f);
            state.setAlpha(supported ? 1f : .5f);

            icon.setImageUrl(rank.iconUrl);

            String channelId = rank.getLeafId();

            CharSequence nameTxt = channelId.equals("0")
                    ? buildYoubiLabel(rank.name)
                    : rank.name;
            name.setText(nameTxt);

            // The badge is made visible at the start of every bind, so the hide further down
            // applies only to the rank currently being bound.
            state.setVisibility(View.VISIBLE);
            boolean hasCoupon = hasCouponFor(channelId);
            // Maintenance takes priority. A maintained entry gets the maintained badge even when
            // it is supported.
            if (rank.maintained) {
                state.setText(getStringId("m4399_pay_channel_state_maintained"));
                state.setBackgroundResource(getDrawableId("m4399_ope_pay_shape_channel_state_invalid"));
            } else if (supported) {
                boolean hasState = false;
                boolean hasHint = StringUtils.isAllNotEmpty(rank.hint);
                boolean isCouponChannel = ChannelUtils.isCouponChannel(channelId);
                // With a coupon usable here, a coupon channel shows "coupon applicable", and any
                // other channel shows its hint if it has one. Without one, a coupon channel shows
                // "coupon inapplicable" if some coupon still fits the amount; otherwise the hint
                // is used.
                if (hasCoupon) {
                    if (!isCouponChannel) {
                        if (hasHint) {
                            state.setBackgroundResource(getDrawableId("m4399_ope_pay_shape_channel_state_discount"));
                            state.setText(rank.hint);
                            hasState = true;
                        }
                    } else {
                        state.setText(getStringId("m4399_pay_channel_state_coupon_applicable"));
                        state.setBackgroundResource(getDrawableId("m4399_ope_pay_shape_channel_state_available"));
                        hasState = true;
                    }
                } else {
                    if (isCouponChannel && hasApplicableCoupon()) {
                        state.setText(getStringId("m4399_pay_channel_state_coupon_inapplicable"));
                        state.setBackgroundResource(getDrawableId("m4399_ope_pay_shape_channel_state_available"));
                        hasState = true;
                    } else {
                        if (hasHint) {
                            state.setBackgroundResource(getDrawableId("m4399_ope_pay_shape_channel_state_discount"));
                            state.setText(rank.hint);
                            hasState = true;
                        }
                    }
                }

                // If no case chose a text, the badge is hidden so an empty badge is not drawn.
                if (!hasState) {
                    state.setVisibility(View.GONE);
                }
            } else {
                // Not supported
                state.setText(hasCoupon
                        ? getStringId("m4399_pay_channel_state_coupon_inapplicable")
                        : getStringId("m4399_pay_channel_state_money_inapplicable"));
                state.setBackgroundResource(getDrawableId("m4399_ope_pay_shape_channel_state_invalid"));
            }
        }

        @Override
        protected void initViews(View rootView) {
            icon = (NetworkImageView) rootView.findViewById(getViewId("m4399_pay_channel_ico"));
            name = (TextView) rootView.findViewById(getViewId("m4399_pay_channel_name"));
            state = (TextView) rootView.findViewById(getViewId("m4399_pay_channel_state"));
        }
    }
}
