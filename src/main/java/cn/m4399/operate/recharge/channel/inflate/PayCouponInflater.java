/*
 * Builds the payment page: a title bar with a help action, order info, user name, channel chips,
 * the coupon entry and a link for obtaining coupons. Every step reads or writes the one order
 * returned by getOrder(). ChipSet groups the payment info's channels into chips, and bindChips
 * shows them. A chip click goes to onChipSelected, which sets the channel and its best coupon code
 * on the order and then redraws. refreshCoupon turns free-recharge mode, coupon availability and
 * the order state into one of five styles for applyCouponStyle. Closing the coupon list dialog
 * reloads coupons and picks the best code again, which repeats the same redraw cycle.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.CouponLoader;
import cn.m4399.operate.Filter;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.Res;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.StatReporter;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.OnChannelSelectedListener;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.recharge.help.HelpFragment;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class PayCouponInflater extends BaseOrderInflater {
    @Override
    public void inflate(final AbsActivity activity, final View view, final OnChannelSelectedListener listener) {
        createTitleBar(activity, view).setTitle(Res.getStringId("m4399_pay_action")).addAction(Res.getResId("m4399_pay_entry_fragment_tools"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showFragment(new HelpFragment(), true);
                    }
                });
        bindOrderInfo(view);
        bindUserName(view);
        bindChips(activity, view, listener);
        refreshCoupon(activity, view);
        requestCoupons(activity, view);
    }

    // Styles 1-5 set the enabled state, text colour, arrow and corner mark of the coupon entry.
    private void applyCouponStyle(int style, View content, String text) {
        View container = content.findViewById(Res.getId("m4399_pay_coupon_content"));
        TextView corner = (TextView) content.findViewById(Res.getId("m4399_ope_coupon_corner_mark"));
        TextView couponName = (TextView) content.findViewById(Res.getId("m4399_pay_coupon_name"));
        ImageView itemArrow = (ImageView) content.findViewById(Res.getId("m4399_pay_coupon_arrow"));

        couponName.setText(text);

        // Any other style value falls to default, so only the text changes and the previous
        // colours, arrow and visibility stay as they were.
        switch (style) {
            case 1:
                container.setEnabled(true);
                couponName.setTextColor(Res.getColor(Res.getColorId("m4399_ope_color_ff5b45")));
                itemArrow.setImageResource(Res.getDrawableId("m4399_ope_pay_coupon_arrow_red"));

                itemArrow.setVisibility(View.VISIBLE);
                // Style 1 is the only one that shows the corner mark. refreshCoupon fills in its
                // text and background after this call.
                corner.setVisibility(View.VISIBLE);
                break;
            case 2:
                container.setEnabled(true);
                couponName.setTextColor(Res.getColor(Res.getColorId("m4399_ope_color_ff5b45")));
                itemArrow.setImageResource(Res.getDrawableId("m4399_ope_pay_coupon_arrow_red"));

                itemArrow.setVisibility(View.VISIBLE);
                corner.setVisibility(View.GONE);
                break;
            case 3:
                container.setEnabled(true);
                couponName.setTextColor(Res.getColor(Res.getColorId("m4399_rec_color_blue_33bdfc")));
                itemArrow.setImageResource(Res.getDrawableId("m4399_ope_pay_coupon_arrow_blue"));

                itemArrow.setVisibility(View.VISIBLE);
                corner.setVisibility(View.GONE);
                break;
            case 4:
                container.setEnabled(true);
                couponName.setTextColor(Res.getColor(Res.getColorId("m4399_rec_color_disabled")));
                itemArrow.setImageResource(Res.getDrawableId("m4399_ope_pay_coupon_arrow_grey"));

                itemArrow.setVisibility(View.VISIBLE);
                corner.setVisibility(View.GONE);
                break;
            case 5:
                // A disabled container ignores taps, so in style 5 the click listener that
                // refreshCoupon attaches has no effect.
                container.setEnabled(false);
                couponName.setTextColor(Res.getColor(Res.getColorId("m4399_rec_color_disabled")));
                itemArrow.setImageResource(Res.getDrawableId("m4399_ope_pay_coupon_arrow_grey"));

                itemArrow.setVisibility(View.GONE);
                corner.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private View.OnClickListener createCouponClickListener(Activity activity, View content) {
        // A new listener is made on every refresh and bound to this inflater, so the selector can
        // write the chosen code back into the same order.
        return new CouponClickListener(this, activity, content);
    }

    void refreshCoupon(Activity activity, View content) {
        final RechargeOrder order = getOrder();

        // In free-recharge mode the early return also skips attaching the click listener at the
        // end, so the entry gets no new listener.
        if (RechargeManager.getInstance().isFreeRechargeAllowed()) {
            applyCouponStyle(5,
                    content,
                    Res.getString(Res.getStringId("m4399_pay_coupon_disabled_bz_mode")));
            return;
        } else {
            int style = 4;
            String text = Res.getString(Res.getStringId("m4399_pay_coupon_none_available"));

            // Coupon rules: contains coupons or not.
            if (!getCouponManager().hasCoupons()) {
                applyCouponStyle(style, content, text);
            } else {
                if (order.isCouponSelected()) {
                    Coupon coupon = order.getSelectedCoupon();
                    // Style 1 when the selected coupon has a label, so the corner mark can show
                    // it; style 2 when the label is empty. The text is formatted with the coupon's
                    // count.
                    style = !TextUtils.isEmpty(coupon.label) ? 1 : 2;
                    text = Res.format(Res.getStringId("m4399_pay_coupon_selected"), coupon.count);

                    // Show the label of the selected coupon in the corner mark.
                    applyCouponStyle(style, content, text);
                    TextView label = (TextView) content.findViewById(Res.getId("m4399_ope_coupon_corner_mark"));
                    label.setText(coupon.label);
                    // Coupon type 1 gets the exclusive badge background and every other type gets
                    // the vip one.
                    label.setBackgroundResource(Res.getDrawableId(coupon.type == 1 ? "m4399_ope_coupon_shape_icon_available_exclusive" : "m4399_ope_coupon_shape_icon_available_vip"));
                } else {
                    // Counts the coupons usable on the order's current channel. For example, three
                    // matches give style 3 and the available text formatted with 3, while zero
                    // matches keep style 4.
                    List<Coupon> enableCoupons = getCouponManager().filter(new Filter<Coupon>() {
                        @Override
                        public boolean test(Coupon coupon) {
                            return order.canUseCoupon(order.getChannelId(), coupon);
                        }
                    });
                    boolean hasEnabled = false;
                    if (enableCoupons.size() > 0) {
                        hasEnabled = true;
                        style = 3;
                    }
                    text = hasEnabled ? Res.format(Res.getStringId("m4399_pay_coupon_available_fmt"), enableCoupons.size())
                            : Res.getString(Res.getStringId("m4399_pay_coupon_none_available"));

                    // The excess branch overrides the availability result only when the channel
                    // does not support excess. Otherwise the style 3 or 4 choice above stands.
                    if (order.getCouponDetail() != null && order.getCouponDetail().isExcess()) {
                        if (!order.getChannel().supportExcess()) {
                            List<Coupon> disableCoupons = getCouponManager().filter(new Filter<Coupon>() {
                                @Override
                                public boolean test(Coupon coupon) {
                                    return order.isCouponApplicableForAmount(order.getAmount(), coupon);
                                }
                            });
                            boolean hasDisabled = false;
                            if (disableCoupons.size() > 0) {
                                hasDisabled = true;
                            }

                            // Here the count comes from coupons applicable to the order amount.
                            // For example, two matches give style 5 with the money-unavailable
                            // text, and zero matches give style 4 with the none-available text.
                            style = hasDisabled ? 5 : 4;
                            text = Res.getString(hasDisabled ? Res.getStringId("m4399_pay_coupon_money_unavailable") : Res.getStringId("m4399_pay_coupon_none_available"));
                        }
                    }
                    applyCouponStyle(style, content, text);
                }
            }
        }
        // Runs after every non-free refresh and replaces any listener set earlier.
        content.findViewById(Res.getId("m4399_pay_coupon_content")).setOnClickListener(createCouponClickListener(activity, content));
    }

    /**
     * When the dialog closes, the coupon manager is refreshed for the order amount. Only a
     * successful refresh that leaves at least one coupon sets the best code for the current
     * channel and reruns bindOrderInfo, refreshCoupon and requestCoupons. A failure or an empty
     * list leaves the page as it was.
     */
    private void bindDismissListener(final Activity activity, final View view, CouponListDialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //Default the best coupon.
                final CouponManager couponManager = RechargeManager.getInstance().getCouponManager();
                couponManager.refresh(getOrder().getAmount(),
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                                if (result.isSuccess()) {
                                    if (couponManager.getCoupons().size() > 0) {
                                        if (getOrder() != null) {
                                            String code = RechargeManager.getInstance().getBestCouponCode(getOrder().getChannelId());
                                            getOrder().setCouponCode(code);

                                            bindOrderInfo(view);
                                            refreshCoupon(activity, view);
                                            requestCoupons(activity, view);
                                        }
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * The old coupon type is read before the channel and code change, because those two setters
     * are what may change it. Coupons are requested again only when the type differs. The outer
     * listener is told the leaf id last, after the order and view are updated.
     */
    final void onChipSelected(Activity activity, View view, ChannelRank chip, OnChannelSelectedListener listener) {
        int old = getOrder().getCouponType();  // Remember the old coupon type to detect a change.
        getOrder().setChannelId(chip.getLeafId());
        String code = RechargeManager.getInstance().getBestCouponCode(chip.getLeafId());
        getOrder().setCouponCode(code);

        bindOrderInfo(view);
        refreshCoupon(activity, view);
        if (old != getOrder().getCouponType()) {
            // Reload the coupon info when the coupon type changed.
            requestCoupons(activity, view);
        }
        listener.onChannelSelected(chip.getLeafId());
    }

    final void requestCoupons(final Activity activity, final View view) {
        // On failure nothing is touched. On success the obtain link shows only when isCoupon is
        // set, and its click listener is replaced each time.
        CouponLoader.load(activity, new ResultCallback<CouponLoader.CouponInfo>() {
            @Override
            public void onResult(final Result<CouponLoader.CouponInfo> result) {
                if (result.isSuccess()) {
                    TextView obtain = (TextView) view.findViewById(Res.getId("m4399_pay_coupon_obtain"));
                    obtain.setText(result.getData().name);
                    obtain.setVisibility(result.getData().isCoupon ? View.VISIBLE : View.GONE);
                    obtain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StatReporter.report(41);

                            // The dialog gets the current user's uid and the loaded topCid.
                            CouponListDialog dialog = new CouponListDialog(activity, OperateCore.getInstance().getUser().uid, result.getData().topCid);
                            dialog.show();
                            // The dismiss listener is attached just after show, and it still runs
                            // when the dialog later closes.
                            bindDismissListener(activity, view, dialog);
                        }
                    });
                }
            }
        });
    }

    /**
     * Groups the payment info's channels into chips. A leaf joins the current chip only while its
     * rank equals that chip's rank, so only consecutive runs merge, and a repeated rank after a
     * different one starts a new chip. Up to MAX_FIXED supported chips become fixed, and every
     * other chip goes to moreChips.
     */
    class ChipSet {
        private static final int MAX_FIXED = 2;
        final List<ChannelRank> fixedChips = new ArrayList<>();
        final List<ChannelRank> moreChips = new ArrayList<>();
        ChannelRank selectedChip;
        /**
         * -1 means no fixed chip holds the selected channel. getDisplayChips overwrites it
         * whenever selectedChip is set.
         */
        int selectedIndex = -1;

        ChipSet(String selected) {
            List<PayChannel> leaves = getPaymentInfo().getChannels();
            ChannelRank chip = null;
            for (int i = 0; i < leaves.size(); i++) {
                PayChannel leaf = leaves.get(i);
                // Add the leaf to the chip if it has same level with its sibling; otherwise, add it to a new-created node.
                if (chip == null || leaf.rank != chip.rank) {
                    chip = new ChannelRank(leaf, selected);
                    // An unsupported chip goes to moreChips even when the fixed list still has
                    // room.
                    if (fixedChips.size() < MAX_FIXED && chip.isSupported()) {
                        fixedChips.add(chip);
                        if (chip.containsLeaf(selected)) {
                            // The chip was just appended, so this index is the last position in
                            // fixedChips.
                            selectedIndex = fixedChips.indexOf(chip);
                        }
                    } else {
                        moreChips.add(chip);
                    }
                } else {
                    chip.addLeaf(leaf);
                }
            }

            // Find the selected chip from the [moreChips]
            if (!TextUtils.isEmpty(selected)) {
                for (ChannelRank rank : moreChips) {
                    if (rank.containsLeaf(selected)) {
                        selectedChip = rank;
                        break;
                    }
                }
            }
        }

        List<ChannelRank> getMoreChips() {
            return moreChips;
        }

        boolean selectChip(ChannelRank which) {
            // A change counts when nothing is selected yet or the ranks differ. A chip with the
            // same rank leaves the current one in place and returns false.
            boolean changed = selectedChip == null || which.rank != selectedChip.rank;
            if (changed) {
                selectedChip = which;
            }
            return changed;
        }

        int getItemCount() {
            // Always two more than the fixed chips, whether or not a selected extra chip is shown.
            return fixedChips.size() + 2;
        }

        List<ChannelRank> getDisplayChips() {
            List<ChannelRank> display;
            if (selectedChip != null) {
                // With a selected extra chip, a new list is built and the chip sits last. For
                // example, with two fixed chips selectedIndex becomes 2.
                display = new ArrayList<>(fixedChips);
                display.add(selectedChip);

                selectedIndex = display.size() - 1;
            } else {
                // With no extra chip, the fixedChips list itself is returned, not a copy.
                display = fixedChips;
            }

            return display;
        }
    }

    private void bindChips(final Activity activity, final View view, final OnChannelSelectedListener listener) {
        final ChipSet chipSet = new ChipSet(getOrder().getChannelId());
        ChipGroup group = (ChipGroup) view.findViewById(Res.getId("m4399_pay_chip_group"));
        // Java evaluates arguments left to right, so getDisplayChips updates selectedIndex before
        // it is read here.
        group.setChips(chipSet.getDisplayChips(), chipSet.selectedIndex, chipSet.getItemCount());
        group.setItemClickListener(new ChipGroup.OnChipClickListener() {
            @Override
            public void onChipClick(ChipGroup parent, View item, int position) {
                // The entry item opens the dialog listing the more chips and returns before any
                // position lookup.
                if (item.getId() == Res.getId("m4399_pay_chip_select_entry")) {
                    new ChipMoreDialog(PayCouponInflater.this, activity, chipSet.getMoreChips()).show();
                    return;
                }

                // The display list is rebuilt on each click, so the position follows any
                // selectedChip changed since the chips were bound.
                ChannelRank clicked = chipSet.getDisplayChips().get(position);
                onChipSelected(activity, view, clicked, listener);
            }
        });
    }
}
