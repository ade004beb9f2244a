/*
 * Handles the delivery result in the recharge chain. On success it starts the white list check and
 * passes itself along, so later steps can reach the dialog, manager and activity through
 * parent.orderCallback. On failure it hides the dialog and ends the flow with code 5 and the
 * delivery message.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;

class DeliveryCallback implements ResultCallback<Void> {
    final BalanceCheckCallback parent;

    DeliveryCallback(BalanceCheckCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
            // Check the white list next
            parent.orderCallback.manager.whiteListChecker.checkWhiteList(new WhiteListCheckCallback(DeliveryCallback.this));
        } else {
            // Failed, end the recharge flow.
            parent.orderCallback.dialog.dismiss();
            parent.orderCallback.manager.notifyResult(
                    new Result<Void>(5, false, result.message()));
        }
    }
}
