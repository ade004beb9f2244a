/*
 * Handles the order-creation result, the first step of the recharge chain. On success it queries
 * the balance with a BalanceCheckCallback that holds this object, so later steps share its dialog,
 * manager, order and activity. On failure it hides the dialog, lets AccountErrors act on the code
 * and ends the flow.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.Order;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.account.AccountErrors;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * Handles the result of creating the current order.
 */
class OrderRechargeCallback implements ResultCallback<Void> {
    /**
     * Owned by the chain: whichever step ends it or reaches channel selection dismisses it.
     */
    final ProgressDialog dialog;
    final RechargeManager manager;
    final Order order;
    final Activity activity;

    OrderRechargeCallback(RechargeManager manager, Order order, ProgressDialog dialog,
                          Activity activity) {
        this.manager = manager;
        this.order = order;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.code() == Result.CODE_SUCCESS) {
            // Order created, query the balance next.
            manager.payData.getBalance().query(new BalanceCheckCallback(this));
        } else {
            dialog.dismiss();
            AccountErrors.handle(activity, result.code(), result.message());

            // The failed result is passed on unchanged, so the caller sees the server's own code
            // and message.
            manager.notifyResult(result);
        }
    }
}
