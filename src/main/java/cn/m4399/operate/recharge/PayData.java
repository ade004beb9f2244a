/*
 * Holds the recharge state that lives between recharges. load keeps the pay config only when the
 * request succeeds, and isReady depends on it. Balance.query stores the Youbi amount before
 * reporting it. deliver hands the registered listeners to the order history. clear resets the
 * config, balance and coupons, but keeps the history, its cache and the listeners.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.history.OrderHistoryCache;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the recharge flow keeps between recharges: the pay config, the Youbi balance, the coupons,
 * the order history and the listeners of delivered goods.
 */
class PayData {
    private static final String CONFIG_URL = "https://m.api.example/openapiv2/pay-config.html";
    private static final String BALANCE_URL = "https://m.api.example/openapiv2/pay-balance.html";

    /** Empty (not ready) until loaded. */
    PayConfig config = new PayConfig();
    /**
     * Not touched by clear, so it outlives a reset.
     */
    final OrderHistory orderHistory = new OrderHistory();
    final OrderHistoryCache historyCache = new OrderHistoryCache();
    /**
     * Listeners are never removed here. The list accepts duplicates, so each add is passed again
     * to every later deliver.
     */
    private final List<SingleGame.OnDeliveringGoodsListener> deliveringListeners = new ArrayList<>();
    private final Balance balance = new Balance();
    /**
     * clear replaces this manager, so a reference taken from getCoupons before clear still points
     * to the old one.
     */
    private CouponManager coupons = new CouponManager();

    /**
     * True from the first successful load until clear.
     */
    boolean isReady() {
        return !config.isEmpty();
    }

    void load(final ResultCallback<PayConfig> callback) {
        NetworkRequest.create().url(CONFIG_URL)
                .param("device", OperateCore.getInstance().getDeviceId())
                .enqueue(PayConfig.class, new ResultCallback<PayConfig>() {
                    @Override
                    public void onResult(Result<PayConfig> result) {
                        // A failed load leaves the previous config in place. The callback gets the
                        // result either way.
                        if (result.isSuccess()) {
                            config = result.getData();
                        }
                        callback.onResult(result);
                    }
                });
    }

    Balance getBalance() {
        return balance;
    }

    CouponManager getCoupons() {
        return coupons;
    }

    void addDeliveringListener(SingleGame.OnDeliveringGoodsListener listener) {
        deliveringListeners.add(listener);
    }

    /**
     * The delivery step of the flow: goods still owed by earlier orders are delivered first.
     */
    void deliver(ResultCallback<Void> callback) {
        // The order history does the delivery with all listeners registered so far.
        orderHistory.deliver(deliveringListeners, callback);
    }

    /** Forgets the config, balance and coupons, so the next recharge loads them again. */
    void clear() {
        config = new PayConfig();
        // Back to -1, the value meaning "not loaded".
        balance.amount = -1;
        coupons = new CouponManager();
    }

    /**
     * The player's Youbi balance, -1 until loaded.
     */
    static class Balance {
        /**
         * Volatile, so an amount written in the request callback is visible to reads on any
         * thread.
         */
        private volatile double amount = -1;

        double amount() {
            return amount;
        }

        void query(final ResultCallback<Double> callback) {
            UserInfo user = OperateCore.getInstance().getUser();
            NetworkRequest.create().url(BALANCE_URL)
                    .param("uid", user.uid)
                    .param("state", user.state)
                    .param("token", user.token)
                    .enqueue(BalanceModel.class, new ResultCallback<BalanceModel>() {
                        @Override
                        public void onResult(Result<BalanceModel> result) {
                            if (result.isSuccess()) {
                                // Stored before the callback runs, so amount() called inside the
                                // callback already returns the new value.
                                amount = result.getData().balance;
                                callback.onResult(new Result<>(Result.CODE_SUCCESS, amount));
                            } else {
                                // A failure keeps the old amount, which is -1 if it was never
                                // loaded, and reports a Double result built from the failed one
                                // with no data.
                                callback.onResult(new Result<Double>(result, null));
                            }
                        }
                    });
        }

        /** Loads the balance again, nobody waiting for it. */
        void refresh() {
            // The callback does nothing; only the stored amount changes.
            query(new ResultCallback<Double>() {
                @Override
                public void onResult(Result<Double> result) {
                }
            });
        }
    }

    public static class BalanceModel implements JsonModel {
        double balance;

        @Override
        public void parse(JSONObject json) {
            // A result object without a balance field parses as 0.
            balance = json.optJSONObject("result").optDouble("balance", 0);
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success needs code 200 and a result member.
            return new ResponseChecker().expect(200, "code").require("result").check(json);
        }
    }
}
