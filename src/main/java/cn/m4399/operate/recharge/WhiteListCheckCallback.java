/*
 * Handles the white list result, the last step before channel selection. It reaches the manager,
 * dialog and activity through deliveryCallback.parent.orderCallback. On success it starts channel
 * recharge with the original activity; otherwise it ends the flow with code 5.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;

class WhiteListCheckCallback implements ResultCallback<Boolean> {
    final DeliveryCallback deliveryCallback;

    WhiteListCheckCallback(DeliveryCallback deliveryCallback) {
        this.deliveryCallback = deliveryCallback;
    }

    @Override
    public void onResult(Result<Boolean> result) {
        // Dismissed before branching, so the hint is gone both when channels are shown and when
        // the flow ends.
        deliveryCallback.parent.orderCallback.dialog.dismiss();
        if (result.isSuccess()) {
            // White list checked, go on choosing a channel
            deliveryCallback.parent.orderCallback.manager.startChannelRecharge(
                    deliveryCallback.parent.orderCallback.activity);
        } else {
            // White list check failed
            deliveryCallback.parent.orderCallback.manager.notifyResult(
                    new Result<Void>(5, false, result.message()));
        }
    }
}
