/*
 * Checks a recharge request before an order is created. validate runs the checks in a fixed order
 * and stops at the first failure, which reports once through RechargeManager.notifyResult.
 * Failures report code 5, except an invalid user, which reports 7. doRecharge sets isRunning
 * before calling validate, so these reports reach the caller's listener.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.OperateCore;

class RechargeOrderValidator {
    /**
     * Money must lie between MIN_MONEY and MAX_MONEY inclusive, so 1 and 50000 pass while 0 and
     * 50001 fail.
     */
    private static final int MIN_MONEY = 1;
    private static final int MAX_MONEY = 50000;

    private void reportErrorCode(int stringId) {
        RechargeManager.getInstance().notifyResult(
                new Result<Void>(5, false, stringId));
    }

    private void reportError(String errMessage) {
        RechargeManager.getInstance().notifyResult(
                new Result<Void>(5, false, errMessage));
    }

    private boolean checkLoggedIn() {
        if (!OperateCore.getInstance().isReady()) {
            reportErrorCode(ResUtils.stringId("m4399_login_error_not_inited"));

            return false;
        }

        return true;
    }

    private boolean checkActivity(Activity activity) {
        if (!AppUtils.isAlive(activity)) {
            reportError("Activity invalid, ignore recharge call this time");

            return false;
        }

        return true;
    }

    /**
     * The mark is checked first for length, then character by character, and the message names the
     * first character not found in MARK_CHARSETS.
     */
    private boolean checkOrder(Order order) {
        // Check mark contains illegal char?
        String mark = order.mark();
        // Check length
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            reportError(ResUtils.getString(ResUtils.stringId("m4399_pay_error_mark_length_exceed")));

            return false;
        }
        for (int i = 0; i < mark.length(); i++) {
            if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) == -1) {
                reportError(ResUtils.format(
                        ResUtils.stringId("m4399_pay_error_mark_contains_illegal_char"),
                        mark.charAt(i)));
                return false;
            }
        }

        // Money out of range?
        int money = order.money();
        if (money < MIN_MONEY || money > MAX_MONEY) {
            reportErrorCode(ResUtils.stringId("m4399_pay_error_money_exceed_limit"));

            return false;
        }

        // Recharge item too long?
        String commodity = order.commodity();
        // A null or empty commodity is allowed. Doubling the length caps it at 32 characters: 32
        // gives 64 and passes, while 33 gives 66 and fails.
        if (!TextUtils.isEmpty(commodity) && commodity.length() * 2 > 64) {
            reportErrorCode(ResUtils.stringId("m4399_pay_error_commodity_length_exceed"));

            return false;
        }

        return true;
    }

    private boolean checkPayConfig(PayConfig config) {
        // A null config and an empty one both report the same init-config error.
        if (config == null || config.isEmpty()) {
            reportErrorCode(ResUtils.stringId("m4399_ope_init_pay_config_error"));

            return false;
        }

        return true;
    }

    private boolean checkUser() {
        boolean isUserValid = OperateCore.getInstance().getUser().isValid();
        if (!isUserValid) {
            // Uses code 7 rather than 5, so callers can tell an invalid user apart from other
            // validation failures.
            RechargeManager.getInstance().notifyResult(
                    new Result<Void>(7,
                            false, ResUtils.stringId("m4399_ope_user_invalid")));
        }

        return isUserValid;
    }

    boolean validate(Order order, PayConfig config, Activity activity) {
        // Short-circuit evaluation means only the first failing check calls notifyResult, and
        // later checks never run.
        return checkActivity(activity) && checkPayConfig(config)
                && checkUser() && checkOrder(order) && checkLoggedIn();
    }
}
