/*
 * Registers an order with the player's uid, state, token and the device id. A reply with code 200
 * refreshes the coupon manager for the order's money and then reports Result.POSITIVE. Any other
 * reply reports a failure carrying the server's code.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Order;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkLog;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * Registers the game's order with the pay server (pay-order.html), then loads the coupons for its
 * money. The result's code is 0 when created, else the server's code.
 */
class OrderCreator {
    private static final String ORDER_URL = "https://m.api.example/openapiv2/pay-order.html";

    /**
     * Free (virtual) orders are open to the players on the white list.
     */
    static boolean isAvailable() {
        // Compares the current user's uid with WhiteListChecker's set of white-listed users.
        return WhiteListChecker.whiteListedUsers.contains(OperateCore.getInstance().getUser().uid);
    }

    void create(final Order order, final ResultCallback<Void> callback) {
        OperateCore core = OperateCore.getInstance();
        UserInfo user = core.getUser();
        NetworkRequest.create().url(ORDER_URL)
                .param("uid", user.uid)
                .param("state", user.state)
                .param("token", user.token)
                .param("device", core.getDeviceId())
                .param("money", String.valueOf(order.money()))
                .param("mark", order.mark())
                .param("commodity", order.commodity())
                .enqueue(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Both a successful result and code 200 are needed before the coupons are
                        // loaded.
                        if (result.isSuccess() && result.code() == 200) {
                            loadCoupons(order, callback);
                        } else {
                            // A failure whose code equals CODE_SUCCESS is reported as 1 instead,
                            // so callers never see a failed result with the success code; any
                            // other code passes through unchanged.
                            int code = result.code() == Result.CODE_SUCCESS ? 1 : result.code();
                            callback.onResult(new Result<Void>(code, false, result.message()));
                        }
                    }
                });
    }

    private void loadCoupons(Order order, final ResultCallback<Void> callback) {
        RechargeManager.getInstance().getCouponManager().refresh(order.money(), new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                // A coupon load failure is only logged. The order is already created, so the
                // callback still gets Result.POSITIVE.
                if (!result.isSuccess()) {
                    SdkLog.warn("Coupons not loaded: %s", result);
                }
                callback.onResult(Result.POSITIVE);
            }
        });
    }
}
