package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Filter;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkLog;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.Toasts;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.status.PayStatusController;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The controller of a pay flow.
 * <p>
 * Flow sketch map:
 * <p>
 * <ul>
 * <li>Rely on check up (to see if now can do a pay)</li>
 * <li>Rely on pay configurations</li>
 * <li>Create order</li>
 * <li>Select the default channel and coupon</li>
 * </ul>
 */
public class RechargeManager {
    /**
     * Status code for a flow still in progress. It is set just before ChannelFragment is shown.
     */
    public static final int STATUS_PROCESSING = -1;

    private static final RechargeManager INSTANCE = new RechargeManager();

    /**
     * True from doRecharge until a result is reported, and a second recharge call is rejected with
     * code 5 while it holds.
     */
    private boolean isRunning;
    private OperateCore.OnRechargeFinishedListener rechargeListener;

    // Current recharge order info. {@code null} if nothing set in.
    private RechargeOrder currentOrder;
    private PayStatusController status;

    final PayData payData = new PayData();
    final WhiteListChecker whiteListChecker = new WhiteListChecker();

    private RechargeManager() {
    }

    /**
     * Runs after the white list step. With no supported channel the flow ends with code 5;
     * otherwise the channel and its best coupon are stored on the order before the fragment opens.
     */
    void startChannelRecharge(Activity fromActivity) {
        String channel = selectPayChannel();
        if (channel == null) {
            status = new PayStatusController(5).details(
                    ResUtils.stringId("m4399_pay_error_no_available_channel"));
            finishRecharge();
        } else {
            currentOrder.setChannelId(channel);
            currentOrder.setCouponCode(getBestCouponCode(channel));

            // Set the recharge status before showing the ChannelFragment.
            status = new PayStatusController(STATUS_PROCESSING)
                    .details(ResUtils.stringId("m4399_pay_status_processing_details"))
                    .tips(ResUtils.stringId("m4399_pay_status_processing_tips"));

            showRechargeChannelFragment(fromActivity);
        }
    }

    private void showRechargeChannelFragment(Activity fromActivity) {
        AbsActivity.with(fromActivity, RechargeActivity.class)
                .fragment(ChannelFragment.class).start();
    }

    /**
     * Picks the coupon with maximum benefit usable for the channel.
     *
     * @return Maximum benefit coupon code, or empty if there is none
     */
    public String getBestCouponCode(final String channel) {
        String couponCode = "";
        // When free recharge is allowed, no coupon is chosen and "" is returned.
        if (isFreeRechargeAllowed()) {
            return couponCode;
        }

        List<Coupon> list = getCouponManager().filter(
                new Filter<Coupon>() {
                    @Override
                    public boolean test(Coupon bean) {
                        return currentOrder.canUseCoupon(channel, bean);
                    }
                });
        // Order: usable coupons first, then larger amount, then larger amount-to-minimum ratio,
        // then earlier expiry. Usability here is checked against the order's stored channel.
        Collections.sort(list, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon leftItem, Coupon rightItem) {
                RechargeOrder order = RechargeManager.getInstance().getCurrentOrder();
                boolean isLeftUsable = order.canUseCoupon(order.getChannelId(), leftItem);
                boolean isRightUsable = order.canUseCoupon(order.getChannelId(), rightItem);

                if (isLeftUsable ^ isRightUsable) {
                    // !isLeftUsable && isRightUsable
                    if (!isLeftUsable) {
                        return 1;
                    }

                    // isLeftUsable && !isRightUsable
                    return -1;
                }

                if (!isLeftUsable) {
                    return 0;
                }

                // More deduction more selected.
                int base = leftItem.amount - rightItem.amount;
                if (base != 0) {
                    return -base;
                }

                // More deduction with minimum order amount, more selected.
                double objective = rightItem.amount / (double) rightItem.minimum
                        - leftItem.amount / (double) leftItem.minimum;
                if (objective == 0) {
                    // With equal ratios, the coupon that expires earlier sorts first.
                    long rightDate = rightItem.expiry - leftItem.expiry;
                    return rightDate == 0 ? 0 : (rightDate < 0 ? 1 : -1);
                }

                return objective < 0 ? -1 : 1;
            }
        });

        // An empty list leaves the result as "".
        if (list.size() > 0) {
            couponCode = list.get(0).code;
        }

        return couponCode;
    }

    /**
     * Expects at least one channel, because the first channel's id is the fallback for the stored
     * preference. A preference is used only if the order supports it; otherwise the first
     * supported channel in config order is used, or null if there is none.
     */
    private String selectPayChannel() {
        List<PayChannel> channels = getPayConfig().getChannels();

        // Get default or the first
        String toSelect = ChannelPrefs.getDefault(channels.get(0).id);
        if (StringUtils.isNotEmpty(toSelect) && currentOrder.supportsChannel(toSelect)) {
            return toSelect;
        }

        // Select the first suitable channel
        for (PayChannel channel : channels) {
            if (currentOrder.supportsChannel(channel.id)) {
                return channel.id;
            }
        }

        return null;
    }

    /**
     * Entrance method of recharge, start a pay flow.
     *
     * @param activity Current activity
     */
    public void recharge(final Activity activity,
                         final Order order,
                         OperateCore.OnRechargeFinishedListener callback) {
        SdkLog.debug("*****************: %s, %s", isRunning, order);
        // A null callback is only logged and nothing is reported. A repeat call gets code 5 and
        // leaves the running flow untouched.
        if (callback == null) {
            SdkLog.error("Example Operate SDK: recharge callback CANNOT be null!");
            return;
        }

        if (isRunning) {
            callback.onRechargeFinished(false, 5, ResUtils.getString(ResUtils.stringId("m4399_pay_error_repeat_call")));
            return;
        }

        // Give a progress hint.
        final ProgressDialog dialog = ProgressDialog.open(
                activity, ResUtils.stringId("m4399_ope_loading"));

        // Checks sync
        if (payData.isReady()) {
            doRecharge(activity, dialog, order, callback);
            return;
        }

        // Otherwise, obtains the pay configuration async
        payData.load(new ResultCallback<PayConfig>() {
            @Override
            public void onResult(Result<PayConfig> result) {
                if (result.isSuccess()) {
                    doRecharge(activity, dialog, order, callback);
                } else {
                    dialog.dismiss();
                    callback.onRechargeFinished(false, 5, result.message());
                }
            }
        });
    }

    /**
     * Order, listener and running flag are set before validation so that a failure reported by the
     * validator through notifyResult reaches this callback. On success the chain is order
     * creation, balance, delivery, white list and then channel selection.
     */
    public void doRecharge(final Activity activity,
                           final ProgressDialog dialog,
                           final Order order,
                           OperateCore.OnRechargeFinishedListener callback) {
        this.currentOrder = RechargeOrder.of(order);
        this.rechargeListener = callback;
        this.isRunning = true;

        if (new RechargeOrderValidator().validate(order, getPayConfig(), activity)) {
            // Config settings are applied to the order before it is created.
            currentOrder.applyConfig(getPayConfig().settings);

            // Create order
            new OrderCreator().create(order,
                    new OrderRechargeCallback(this, order, dialog, activity));

        } else {
            // The validator has already reported the failure, so only the dialog is closed here.
            dialog.dismiss();
        }
    }

    /**
     * Tell the recharge manager to end the current recharge with the specific code.
     *
     * @param activity The current recharge pay related activity
     * @param messageId The string resource id of the error message
     */
    public void finishWithCode(FragmentActivity activity, int messageId) {
        Toasts.show(messageId);
        // Reports code 3, using messageId as the message resource.
        notifyResult(new Result<Void>(3, false, messageId));

        // Finish activity
        if (AppUtils.isAlive(activity)) {
            activity.finish();
        }
    }

    /**
     * Adds the listener for delivering goods.
     *
     * @param listener Delivering goods listener
     */
    public void addDeliveringListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        payData.addDeliveringListener(listener);
    }

    /**
     * Query user's balance.
     *
     * @param listener Balance callback
     */
    public void queryBalance(ResultCallback<Double> listener) {
        payData.getBalance().query(listener);
    }

    /**
     * Tell the result to user. Notify any pay status once and only once!
     */
    synchronized void notifyResult(Result<Void> result) {
        SdkLog.debug("+++++++++++++++++>>>>>: %s, %s, %s", isRunning, currentOrder, result,
                rechargeListener == null);
        // Delivers at most once: the listener is cleared and the flag reset, so later calls do
        // nothing. Unlike finishRecharge, it reports the given result rather than status, and it
        // records nothing on the tracker.
        if (isRunning) {
            if (rechargeListener != null) {
                // Notify to outer code
                rechargeListener.onRechargeFinished(
                        result.isSuccess(), result.code(), result.message());

                rechargeListener = null;
            }
            isRunning = false;
        }
    }

    public boolean checkStateBroken(FragmentActivity fromActivity) {
        // On a broken state this stores a code 5 status with the message, finishes the activity
        // and returns true. Without an app context a fixed English text is used.
        if (isStateBroken()) {
            Context context = AppContext.get();
            String msg = "Example Operate sdk: state broken";
            if (context != null) {
                msg = context.getString(ResUtils.stringId("m4399_error_broken_state"));
            }
            Toasts.show(msg);

            // Set state for return
            status = new PayStatusController(5)
                    .detailsText(msg);

            if (AppUtils.isAlive(fromActivity)) {
                fromActivity.finish();
            }
            return true;
        }
        return false;
    }

    public PayConfig getPayConfig() {
        return payData.config;
    }

    public cn.m4399.operate.recharge.coupon.CouponManager getCouponManager() {
        return payData.getCoupons();
    }

    public cn.m4399.operate.recharge.order.history.OrderHistory getOrderHistory() {
        return payData.orderHistory;
    }

    /**
     * Cancel the running recharge flow.
     */
    public void cancelRecharge() {
        // The cancelled status (code 1) is set first so that finishRecharge reports it. Status and
        // order are cleared afterwards, so getRechargeStatus then returns the code 9 default.
        if (isRunning) {
            status = new PayStatusController(1)
                    .details(ResUtils.stringId("m4399_pay_status_cancelled_details"));

            finishRecharge();
            isRunning = false;
            status = null;
            currentOrder = null;
        }
    }

    public double getBalance() {
        return payData.getBalance().amount();
    }

    public cn.m4399.operate.recharge.order.history.OrderHistoryCache getOrderHistoryCache() {
        // Operation order history need exclusive access.
        synchronized (payData) {
            return payData.historyCache;
        }
    }

    public void reset() {
        payData.clear();
    }

    public boolean isFreeRechargeAllowed() {
        return getPayConfig().virtualEnabled && OrderCreator.isAvailable();
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Check whether the current state has been destroyed.
     *
     * @return true, the current state is abnormal.
     */
    public boolean isStateBroken() {
        OperateCore core = OperateCore.getInstance();

        // Broken if the SDK is not inited, there is no order, the user is invalid or the pay data
        // is not ready.
        return !(core.isReady()
                && currentOrder != null
                && currentOrder.order != null
                && core.getUser().isValid()
                && payData.isReady());
    }

    /**
     * Notify pay result after a pay flow has just been finished.
     */
    public synchronized void finishRecharge() {
        SdkLog.debug("*****************>>>>>: %s, %s, %s, %s", isRunning, currentOrder, status,
                rechargeListener == null);
        // While running, status must be non-null because it is dereferenced below.
        if (!isRunning) {
            return;
        }

        // Order submitted but not succeeded.
        if (!status.isSuccess() && currentOrder.isSubmitted()) {
            getCurrentOrder().getTracker().record(
                    currentOrder.getAmount(),
                    currentOrder.getCouponCode(),
                    currentOrder.getOrderNo());
        }

        // Call back
        if (rechargeListener != null) {
            rechargeListener.onRechargeFinished(status.isSuccess(), status.code, status.message);
            rechargeListener = null;
        }

        isRunning = false;
    }

    public RechargeOrder getCurrentOrder() {
        return currentOrder;
    }

    public void refreshBalance() {
        payData.getBalance().refresh();
    }

    public PayStatusController getRechargeStatus() {
        // A null status yields a new code 9 controller on every call.
        return status == null ? new PayStatusController(9)
                .details(ResUtils.stringId("m4399_pay_status_failed_details_null")) : status;
    }
}
