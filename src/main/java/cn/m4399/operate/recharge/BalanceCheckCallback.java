package cn.m4399.operate.recharge;

import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;

/**
 * The balance is known: the goods still owed by earlier orders are delivered next. A failed balance
 * query ends the flow with code 5.
 */
class BalanceCheckCallback implements ResultCallback<Double> {
    final OrderRechargeCallback orderCallback;

    BalanceCheckCallback(OrderRechargeCallback orderCallback) {
        this.orderCallback = orderCallback;
    }

    @Override
    public void onResult(Result<Double> result) {
        if (result.isSuccess()) {
            orderCallback.manager.payData.deliver(new DeliveryCallback(this));
        } else {
            orderCallback.dialog.dismiss();
            orderCallback.manager.notifyResult(new Result<Void>(5, false, result.message()));
        }
    }
}
